/**
 * Makes JAXB bind this package's classes through their fields, not getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package pb.gatewaystats;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
