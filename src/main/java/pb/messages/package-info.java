/**
 * Field access is the JAXB binding for this package's message classes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package pb.messages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
