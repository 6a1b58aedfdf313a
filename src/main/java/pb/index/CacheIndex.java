/*
 * Root element cacheIndex, holding a repeated INDEX element that is read into IndexEntity objects
 * in document order.
 */
package pb.index;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "", propOrder = {
    "index"
})
@XmlRootElement(name = "cacheIndex")
public class CacheIndex {
    @XmlElement(name = "INDEX")
    protected List<IndexEntity> index;
   
	// Creates the list on first call, so it is never null; additions to the returned list are
	// marshalled.
	public List<IndexEntity> getINDEX() {
        if (index == null) {
            index = new ArrayList<IndexEntity>();
        }
        return this.index;
    }

}
