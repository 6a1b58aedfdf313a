/*
 * Holds a reply: an ExceptionEntity, a message, a context, an id, an int type, results and
 * resultsKey lists, and a status string, bound by JAXB in propOrder. The lists are typed as
 * Object, so their XML form depends on the runtime types placed in them and on the classes known
 * to the JAXBContext.
 */
package pb.messages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "responseEntity", propOrder = {
    "exception",
    "message",
    "responseContext",
    "responseId",
    "responseType",
    "results",
    "resultsKey",
    "status"
})
public class ResponseEntity {

    protected ExceptionEntity exception;
    protected String message;
    protected ContextEntity responseContext;
    protected String responseId;
    // A primitive int, so it is 0 when the element is absent.
    @XmlElement(type = Integer.class)
    protected int responseType;
    // Null entries are written as nil elements. Both lists are created lazily and have no setters,
    // so callers fill them through the getters.
    @XmlElement(nillable = true)
    protected List<Object> results;
    @XmlElement(nillable = true)
    protected List<Object> resultsKey;
    protected String status;

    public ExceptionEntity getException() {
        return exception;
    }

    public void setException(ExceptionEntity value) {
        this.exception = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public ContextEntity getResponseContext() {
        return responseContext;
    }

    public void setResponseContext(ContextEntity value) {
        this.responseContext = value;
    }


    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String value) {
        this.responseId = value;
    }

    public int getResponseType() {
        return responseType;
    }

    public void setResponseType(int value) {
        this.responseType = value;
    }


    // Never null; returns the live list that gets marshalled.
    public List<Object> getResults() {
        if (results == null) {
            results = new ArrayList<Object>();
        }
        return this.results;
    }


    // Follows the same lazy pattern as results, giving a separate list of its own.
    public List<Object> getResultsKey() {
        if (resultsKey == null) {
            resultsKey = new ArrayList<Object>();
        }
        return this.resultsKey;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

}
