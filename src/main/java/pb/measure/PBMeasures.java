/*
 * JAXB-bound collection of repeated PBMeasure elements, each read as a PBMeasureType in document
 * order.
 */
package pb.measure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PBMeasures", propOrder = {
    "pbMeasure"
})
public class PBMeasures {

    @XmlElement(name = "PBMeasure")
    protected List<PBMeasureType> pbMeasure;

    // Creates the list on first use, so it is never null; callers add to it directly.
    public List<PBMeasureType> getPBMeasure() {
        if (pbMeasure == null) {
            pbMeasure = new ArrayList<PBMeasureType>();
        }
        return this.pbMeasure;
    }

}
