/*
 * Names a data adapter and carries its PropsEntity, bound by JAXB as name then props.
 * RequestEntity holds one as dataAdapter, and both fields stay null until set.
 */
package pb.messages;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "dataAdapterEntity", propOrder = {
    "name",
    "props"
})
public class DataAdapterEntity {

    protected String name;
    protected PropsEntity props;


    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

     public PropsEntity getProps() {
        return props;
    }

    public void setProps(PropsEntity value) {
        this.props = value;
    }

}
