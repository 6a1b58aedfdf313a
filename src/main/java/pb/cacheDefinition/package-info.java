/**
 * JAXB binds this package's classes through their fields, not their getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package pb.cacheDefinition;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
