/**
 * JAXB binds classes in this package by field rather than by property.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package pb.index;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
