/*
 * Root JAXB element GatewayStat, holding a single GatewayHub child. It is the entry point when
 * unmarshalling a gateway statistics document into GatewayHub and GatewayHubID objects.
 */
package pb.gatewaystats;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "", propOrder = {
    "gatewayHub"
})
@XmlRootElement(name = "GatewayStat")
public class GatewayStat {

    @XmlElement(name = "GatewayHub")
    protected GatewayHub gatewayHub;

    public GatewayHub getGatewayHub() {
        return gatewayHub;
    }

    public void setGatewayHub(GatewayHub value) {
        this.gatewayHub = value;
    }

}
