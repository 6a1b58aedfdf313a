/*
 * JAXB-bound record of one CacheLoader entry, holding a loader element, a PublisherGatewayHub
 * string and a CosumerGatewayHub child object. They are written in the order fixed by propOrder.
 * Accessors only copy values in and out, so unset fields stay null.
 */
package pb.gatewaystats;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GatewayHubID", propOrder = {
    "loader", 
    "publisherGatewayHub", 
    "cosumerGatewayHub"
})
public class GatewayHubID {
    // Has no XmlElement annotation, so the element name is taken from the field name, loader.
    protected String loader;
    @XmlElement(name = "PublisherGatewayHub")
    protected String publisherGatewayHub;
    @XmlElement(name = "CosumerGatewayHub")
    protected CosumerGatewayHubID cosumerGatewayHub;

    public String getLoader() {
        return loader;
    }

    public void setLoader(String value) {
        this.loader = value;
    }

    public String getPublisherGatewayHub() {
        return publisherGatewayHub;
    }

    public void setPublisherGatewayHub(String value) {
        this.publisherGatewayHub = value;
    }

    public CosumerGatewayHubID getCosumerGatewayHub() {
        return cosumerGatewayHub;
    }

    public void setCosumerGatewayHub(CosumerGatewayHubID value) {
        this.cosumerGatewayHub = value;
    }

}
