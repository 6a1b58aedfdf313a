/*
 * Describes a query: a CriteriaGroupEntity filter, a list of field ids and an int queryType, bound
 * by JAXB in propOrder. RequestEntity carries it as its query.
 */
package pb.messages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "queryEntity", propOrder = {
    "criteriaGroup",
    "fieldIdSet",
    "queryType"
})
public class QueryEntity {
    protected CriteriaGroupEntity criteriaGroup;
    // Null ids are written as nil elements. The lazy getter keeps the list non-null, and there is
    // no setter.
    @XmlElement(nillable = true)
    protected List<String> fieldIdSet;
    // A primitive int, so it is 0 when the element is absent.
    @XmlElement(type = Integer.class)
    protected int queryType;


    public CriteriaGroupEntity getCriteriaGroup() {
        return criteriaGroup;
    }

    public void setCriteriaGroup(CriteriaGroupEntity value) {
        this.criteriaGroup = value;
    }

    public List<String> getFieldIdSet() {
        if (fieldIdSet == null) {
            fieldIdSet = new ArrayList<String>();
        }
        return this.fieldIdSet;
    }

    public int getQueryType() {
        return queryType;
    }

    public void setQueryType(int value) {
        this.queryType = value;
    }

}
