/*
 * Carries a whole request: portfolio group and detail region names, a portfolio name, a
 * QueryEntity, a ContextEntity, id and type strings, and a DataAdapterEntity. The propOrder list
 * fixes element order, and every name in it must match a property here or JAXB rejects the class.
 * Accessors do no validation, so unset fields are null.
 */
package pb.messages;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "requestEntity", propOrder = {
    "portfolioGroupRegion",
    "portfolioName",
    "query",
    "requestContext",
    "requestId",
    "requestType",
    "dataAdapter",
    "portfolioDetailRegion"
})

public class RequestEntity {

    protected String portfolioGroupRegion;
    protected String portfolioName;
    // The query, context and data adapter are nested objects, so each one's own propOrder governs
    // how its children appear inside this element.
    protected QueryEntity query;
    protected ContextEntity requestContext;
    protected String requestId;
    protected String requestType;
    protected DataAdapterEntity dataAdapter;
    protected String portfolioDetailRegion;


    public String getPortfolioGroupRegion() {
        return portfolioGroupRegion;
    }

    public void setPortfolioGroupRegion(String value) {
        this.portfolioGroupRegion = value;
    }

    public String getPortfolioName() {
        return portfolioName;
    }


    public void setPortfolioName(String value) {
        this.portfolioName = value;
    }

     public QueryEntity getQuery() {
        return query;
    }

    public void setQuery(QueryEntity value) {
        this.query = value;
    }



    public ContextEntity getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(ContextEntity value) {
        this.requestContext = value;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String value) {
        this.requestId = value;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String value) {
        this.requestType = value;
    }

       public DataAdapterEntity getDataAdapter() {
        return dataAdapter;
    }

    public void setDataAdapter(DataAdapterEntity value) {
        this.dataAdapter = value;
    }

    public String getPortfolioDetailRegion() {
        return portfolioDetailRegion;
    }

    public void setPortfolioDetailRegion(String value) {
        this.portfolioDetailRegion = value;
    }
}
