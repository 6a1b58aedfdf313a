/*
 * One filter condition in a query: an entity name, a field name, a list of values and an int
 * operator, bound by JAXB in propOrder. CriteriaGroupEntity collects these in its criteriaSet.
 */
package pb.messages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "criteriaEntity", propOrder = {
    "entityName",
    "fieldName",
    "fieldValueSet",
    "operator"
})
public class CriteriaEntity {

    protected String entityName;
    protected String fieldName;
    // nillable lets null entries in the list be written as nil elements instead of being dropped.
    @XmlElement(nillable = true)
    protected List<String> fieldValueSet;
    // Stored as a primitive, so an absent element leaves 0; the annotation tells JAXB to treat it
    // as Integer.
    @XmlElement(type = Integer.class)
    protected int operator;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String value) {
        this.entityName = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String value) {
        this.fieldName = value;
    }

    
    // Created lazily and never null. There is no setter, so values are added through this list.
    public List<String> getFieldValueSet() {
        if (fieldValueSet == null) {
            fieldValueSet = new ArrayList<String>();
        }
        return this.fieldValueSet;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int value) {
        this.operator = value;
    }

}
