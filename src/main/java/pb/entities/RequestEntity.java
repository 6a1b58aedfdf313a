/*
 * Request carried inside a command task and serialized with GemFire's DataSerializable protocol.
 * The static block registers a factory under Instantiator id 10201, so the receiving side can
 * create an empty instance and then call fromData to fill it. The id must not clash with another
 * registered Instantiator, and both ends must use the same one. toData and fromData handle the
 * seven fields in the same order, and that order is the wire format.
 */
package pb.entities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.Instantiator;

public class RequestEntity implements DataSerializable {

	private static final long serialVersionUID = 1L;

	static {
		// Registration runs when the class is loaded, so the class must be loaded, as
		// PBCacheEntityRegisterHelper does, before a serialized instance arrives.
		Instantiator.register(new Instantiator(RequestEntity.class, 10201) {
			public DataSerializable newInstance() {
				return new RequestEntity();
			}
		});
	}

	private String portfolioGroupRegion;
	private String portfolioDetailRegion;
	private String portfolioName;
	private QueryEntity query;
	private ContextEntity requestContext;
	private String requestId;
	private String requestType;

	public String getPortfolioGroupRegion() {
		return portfolioGroupRegion;
	}

	public void setPortfolioGroupRegion(String portfolioGroupRegion) {
		this.portfolioGroupRegion = portfolioGroupRegion;
	}

	public String getPortfolioDetailRegion() {
		return portfolioDetailRegion;
	}

	public void setPortfolioDetailRegion(String portfolioDetailRegion) {
		this.portfolioDetailRegion = portfolioDetailRegion;
	}

	public String getPortfolioName() {
		return portfolioName;
	}

	public void setPortfolioName(String portfolioName) {
		this.portfolioName = portfolioName;
	}

	public QueryEntity getQuery() {
		return query;
	}

	public void setQuery(QueryEntity query) {
		this.query = query;
	}

	public ContextEntity getRequestContext() {
		return requestContext;
	}

	public void setRequestContext(ContextEntity requestContext) {
		this.requestContext = requestContext;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(portfolioGroupRegion, out);
		DataSerializer.writeString(portfolioDetailRegion, out);
		DataSerializer.writeString(portfolioName, out);
		// query and requestContext go through writeObject, so they are written with their own
		// class identity and may be null; fromData reads them back with readObject at the same
		// position.
		DataSerializer.writeObject(query, out);
		DataSerializer.writeObject(requestContext, out);
		DataSerializer.writeString(requestId, out);
		DataSerializer.writeString(requestType, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		portfolioGroupRegion = DataSerializer.readString(in);
		portfolioDetailRegion = DataSerializer.readString(in);
		portfolioName = DataSerializer.readString(in);
		query = DataSerializer.readObject(in);
		requestContext = DataSerializer.readObject(in);
		requestId = DataSerializer.readString(in);
		requestType = DataSerializer.readString(in);
	}
}
