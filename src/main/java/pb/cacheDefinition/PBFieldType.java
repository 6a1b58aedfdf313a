package pb.cacheDefinition;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/** A field "Entity:Field" of a cache definition, its type (string, int, long, double) and roles. */
@XmlType(name = "PBFieldType", propOrder = {
    "name",
    "type"
})
public class PBFieldType {

    protected String name;
    protected String type;
    // The roles are XML attributes and an absent one leaves false; name and type are child
    // elements.
    @XmlAttribute
    protected boolean key;
    @XmlAttribute
    protected boolean aggregate;
    @XmlAttribute
    protected boolean naturalKey;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isKey() {
        return key;
    }

    public boolean isAggregate() {
        return aggregate;
    }

    public boolean isNaturalKey() {
        return naturalKey;
    }
}
