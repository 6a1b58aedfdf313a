/*
 * Holds one JAXB-bound measure definition: a name, a GfMeasureNames wrapper holding a repeated
 * gfMeasureName list, dimType and dimValue strings, and a defaultCrcy string, in propOrder
 * sequence. No field carries an XmlElement annotation, so each element name is the field name.
 */
package pb.measure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PBMeasureType", propOrder = {
    "name",
    "gfMeasureNames",
    "dimType",
    "dimValue",
    "defaultCrcy"
})
public class PBMeasureType {
    protected String name;
    // This is a wrapper object rather than a list. The XML therefore has a gfMeasureNames element
    // containing repeated gfMeasureName elements. The field is null until set.
    protected GfMeasureNames gfMeasureNames;
    protected String dimType;
    protected String dimValue;
    protected String defaultCrcy;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public GfMeasureNames getGfMeasureNames() {
        return gfMeasureNames;
    }

    public void setGfMeasureNames(GfMeasureNames value) {
        this.gfMeasureNames = value;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String value) {
        this.dimType = value;
    }

    public String getDimValue() {
        return dimValue;
    }

    public void setDimValue(String value) {
        this.dimValue = value;
    }

    public String getDefaultCrcy() {
        return defaultCrcy;
    }

    public void setDefaultCrcy(String value) {
        this.defaultCrcy = value;
    }

    // The empty XmlType name makes this an anonymous type, so it exists only as the content of
    // gfMeasureNames.
    @XmlType(name = "", propOrder = {
        "gfMeasureName"
    })
    public static class GfMeasureNames {

        protected List<String> gfMeasureName;

        
        // Created lazily and never null; callers add names to the returned list.
        public List<String> getGfMeasureName() {
            if (gfMeasureName == null) {
                gfMeasureName = new ArrayList<String>();
            }
            return this.gfMeasureName;
        }

    }

}
