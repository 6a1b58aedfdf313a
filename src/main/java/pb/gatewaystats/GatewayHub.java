/*
 * JAXB-bound holder for a list of CacheLoader elements, each read as a GatewayHubID. The list is
 * created lazily, so callers add to it directly.
 */
package pb.gatewaystats;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GatewayHub", propOrder = {
    "cacheLoader"
})
public class GatewayHub {
    @XmlElement(name = "CacheLoader")
    protected List<GatewayHubID> cacheLoader;

    // Returns the live list, never null; changes to it are what gets marshalled.
    public List<GatewayHubID> getCacheLoader() {
        if (cacheLoader == null) {
            cacheLoader = new ArrayList<GatewayHubID>();
        }
        return this.cacheLoader;
    }
}
