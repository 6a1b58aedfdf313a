/*
 * Root element request wrapping one RequestEntity; it is the top of the message tree for request
 * XML.
 */
package pb.messages;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "", propOrder = {
    "request"
})
@XmlRootElement(name = "request")
public class Request {

    protected RequestEntity request;


    public RequestEntity getRequest() {
        return request;
    }

    public void setRequest(RequestEntity value) {
        this.request = value;
    }

}
