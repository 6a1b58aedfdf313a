/*
 * Empty JAXB-mapped type with XML type name CosumerGatewayHubID and no fields.
 */
package pb.gatewaystats;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CosumerGatewayHubID")
public class CosumerGatewayHubID {

}
