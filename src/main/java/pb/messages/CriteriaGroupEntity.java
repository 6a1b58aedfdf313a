/*
 * Groups CriteriaEntity conditions with an int criteriaSetType, bound by JAXB. QueryEntity holds
 * one of these as its criteriaGroup.
 */
package pb.messages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "criteriaGroupEntity", propOrder = {
    "criteriaSet",
    "criteriaSetType"
})
public class CriteriaGroupEntity {

    // Null entries are written as nil elements. Conditions can only be added through the getter's
    // list, since there is no setter.
    @XmlElement(nillable = true)
    protected List<CriteriaEntity> criteriaSet;
    // A primitive, so it reads as 0 when the element is absent from the XML.
    @XmlElement(type = Integer.class)
    protected int criteriaSetType;

    
    public List<CriteriaEntity> getCriteriaSet() {
        if (criteriaSet == null) {
            criteriaSet = new ArrayList<CriteriaEntity>();
        }
        return this.criteriaSet;
    }

    public int getCriteriaSetType() {
        return criteriaSetType;
    }

    public void setCriteriaSetType(int value) {
        this.criteriaSetType = value;
    }

}
