package pb.cacheDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A cache definition file: the region, the client cache.xml of its loader, and its
 * fields in row order, each with its type and its roles (key, aggregate, natural key).
 */
@XmlType(name = "CacheDefinition", propOrder = {
    "region",
    "cacheXmlFile",
    "cacheFields"
})
public class CacheDefinition {

    // JAXB binds these fields straight to elements of the same names, in propOrder order.
    protected String region;
    protected String cacheXmlFile;
    protected CacheFields cacheFields;

    public String getRegion() {
        return region;
    }

    public String getCacheXmlFile() {
        return cacheXmlFile;
    }

    public CacheFields getCacheFields() {
        return cacheFields;
    }

    @XmlType(name = "", propOrder = {
        "pbField"
    })
    public static class CacheFields {

        @XmlElement(name = "PBField")
        protected List<PBFieldType> pbField;

        // Created on first read so callers can add to it; the list returned is the field itself.
        public List<PBFieldType> getPBField() {
            if (pbField == null) {
                pbField = new ArrayList<PBFieldType>();
            }
            return this.pbField;
        }
    }
}
