/*
 * JAXB registry for the request and response message types. Each method returns a new empty
 * instance, which lets a JAXBContext built on this package find every bound class, including the
 * nested ContextEntity.Context and its Entry.
 */
package pb.messages;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public ContextEntity createContextEntity() {
        return new ContextEntity();
    }

    public DataAdapterEntity createDataAdapterEntity() {
        return new DataAdapterEntity();
    }

    public Request createRequest() {
        return new Request();
    }

    /**
     * Nested types are created by their qualified names: Entry lives inside Context, which lives
     * inside ContextEntity.
     */
    public ContextEntity.Context.Entry createContextEntityContextEntry() {
        return new ContextEntity.Context.Entry();
    }

    public ContextEntity.Context createContextEntityContext() {
        return new ContextEntity.Context();
    }

    public ResponseEntity createResponseEntity() {
        return new ResponseEntity();
    }

    public PropsEntity createPropsEntity() {
        return new PropsEntity();
    }

    public CriteriaEntity createCriteriaEntity() {
        return new CriteriaEntity();
    }

    public QueryEntity createQueryEntity() {
        return new QueryEntity();
    }

    public RequestEntity createRequestEntity() {
        return new RequestEntity();
    }

    public ExceptionEntity createExceptionEntity() {
        return new ExceptionEntity();
    }

    public Response createResponse() {
        return new Response();
    }

    public CriteriaGroupEntity createCriteriaGroupEntity() {
        return new CriteriaGroupEntity();
    }

}
