/*
 * JAXB-bound description of one index with six string elements: name, type, region, key, subregion
 * and server endpoint. They are written in the propOrder sequence. Accessors only copy values, so
 * nothing is validated and missing elements stay null.
 */
package pb.index;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "indexEntity", propOrder = {
    "indexname",
    "indextype",
    "indexregion",
    "indexkey",
    "indexsubregion",
    "serverendpoint"
})

public class IndexEntity {
    // The XML uses upper-case element names such as INDEX_NAME while the Java fields are
    // lower-case. The annotations map between the two, and propOrder refers to the Java field
    // names.
    @XmlElement(name = "INDEX_NAME")
    protected String indexname;
    @XmlElement(name = "INDEX_TYPE")
    protected String indextype;
    @XmlElement(name = "INDEX_REGION")
    protected String indexregion;
    @XmlElement(name = "INDEX_KEY")
    protected String indexkey;
    @XmlElement(name = "INDEX_SUBREGION")
    protected String indexsubregion;
    @XmlElement(name = "SERVER_ENDPOINT")
    protected String serverendpoint;

    // Accessor names use the upper-case form without underscores. For example, getINDEXNAME reads
    // the field bound to INDEX_NAME.
    public String getINDEXNAME() {
        return indexname;
    }

    public void setINDEXNAME(String value) {
        this.indexname = value;
    }

    public String getINDEXTYPE() {
        return indextype;
    }

    public void setINDEXTYPE(String value) {
        this.indextype = value;
    }

    public String getINDEXREGION() {
        return indexregion;
    }

    public void setINDEXREGION(String value) {
        this.indexregion = value;
    }

    public String getINDEXKEY() {
        return indexkey;
    }

    public void setINDEXKEY(String value) {
        this.indexkey = value;
    }

    public String getINDEXSUBREGION() {
        return indexsubregion;
    }

    public void setINDEXSUBREGION(String value) {
        this.indexsubregion = value;
    }

    
    // Follows the same pattern: getSERVERENDPOINT reads the field bound to element
    // SERVER_ENDPOINT.
    public String getSERVERENDPOINT() {
        return serverendpoint;
    }

    public void setSERVERENDPOINT(String value) {
        this.serverendpoint = value;
    }

}
