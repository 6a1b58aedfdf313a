/*
 * JAXB registry for this package. Each method returns a new empty instance of one bound type,
 * which lets a JAXBContext discover CosumerGatewayHubID, GatewayHub, GatewayHubID and GatewayStat.
 */
package pb.gatewaystats;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    public ObjectFactory() {
    }

    public CosumerGatewayHubID createCosumerGatewayHubID() {
        return new CosumerGatewayHubID();
    }

    public GatewayHub createGatewayHub() {
        return new GatewayHub();
    }

    public GatewayHubID createGatewayHubID() {
        return new GatewayHubID();
    }

    public GatewayStat createGatewayStat() {
        return new GatewayStat();
    }

}
