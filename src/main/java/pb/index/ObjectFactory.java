/*
 * JAXB registry for this package, returning new empty CacheIndex and IndexEntity instances.
 */
package pb.index;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    public ObjectFactory() {
    }
    public CacheIndex createCacheIndex() {
        return new CacheIndex();
    }

    public IndexEntity createIndexEntity() {
        return new IndexEntity();
    }
}
