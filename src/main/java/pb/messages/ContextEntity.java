/*
 * JAXB-bound message holding a named, typed context whose contents are a list of key/value
 * entries. The XML elements appear in the propOrder given on each type, and JAXB reads the fields
 * directly, as this package's annotation sets.
 */
package pb.messages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "contextEntity", propOrder = {
    "context",
    "contextName",
    "contextType"
})
public class ContextEntity {

    protected Context context;
    protected String contextName;
    @XmlElement(type = Integer.class)
    protected int contextType;

    public Context getContext() {
        return context;
    }

    public void setContext(Context value) {
        this.context = value;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String value) {
        this.contextName = value;
    }

    public int getContextType() {
        return contextType;
    }

    public void setContextType(int value) {
        this.contextType = value;
    }

    @XmlType(name = "", propOrder = {
        "entry"
    })
    public static class Context {

        protected List<Entry> entry;

        // Creates the list on first use and returns the live list, so callers add entries to it
        // directly; there is no setter.
        public List<Entry> getEntry() {
            if (entry == null) {
                entry = new ArrayList<Entry>();
            }
            return this.entry;
        }

        @XmlType(name = "", propOrder = {
            "key",
            "value"
        })
        public static class Entry {

            // Typed as Object, so any value JAXB can bind may appear as the key or the value.
            protected Object key;
            protected Object value;

            public Object getKey() {
                return key;
            }

            public void setKey(Object value) {
                this.key = value;
            }

            public Object getValue() {
                return value;
            }

            public void setValue(Object value) {
                this.value = value;
            }

        }

    }

}
