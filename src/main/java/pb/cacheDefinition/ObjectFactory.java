/*
 * JAXB registry that creates the CacheDefinition and PBFieldType objects when a definition file is
 * unmarshalled.
 */
package pb.cacheDefinition;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public CacheDefinition createCacheDefinition() {
        return new CacheDefinition();
    }

    public PBFieldType createPBFieldType() {
        return new PBFieldType();
    }
}
