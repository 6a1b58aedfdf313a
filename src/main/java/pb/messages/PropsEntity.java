/*
 * JAXB-bound holder of arbitrary XML elements. Lax binding turns known elements into objects and
 * leaves the others as DOM, all in a list created on first use.
 */
package pb.messages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "propsEntity", propOrder = {
    "any"
})
public class PropsEntity {

    @XmlAnyElement(lax = true)
    protected List<Object> any;

    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

}
