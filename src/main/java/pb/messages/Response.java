/*
 * Root element response wrapping one ResponseEntity; it is the reply counterpart of Request.
 */
package pb.messages;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "", propOrder = {
    "response"
})
@XmlRootElement(name = "response")
public class Response {

    protected ResponseEntity response;

    public ResponseEntity getResponse() {
        return response;
    }

    public void setResponse(ResponseEntity value) {
        this.response = value;
    }

}
