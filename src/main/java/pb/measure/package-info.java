/**
 * Sets field access as the JAXB binding for every class here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package pb.measure;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
