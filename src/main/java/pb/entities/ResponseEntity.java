/*
 * Response returned for a request: an id, a status and a message, plus a list of column keys and a
 * set of result rows. It is serialized with GemFire's DataSerializable protocol under Instantiator
 * id 10206, and toData and fromData use the same field order. print logs the header, then the
 * columns, then each row.
 */
package pb.entities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Logger;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.Instantiator;

public class ResponseEntity implements DataSerializable {

	private static final long serialVersionUID = 1L;

	static Logger log = Logger.getLogger(ResponseEntity.class.getName());

	static {
		Instantiator.register(new Instantiator(ResponseEntity.class, 10206) {
			public DataSerializable newInstance() {
				return new ResponseEntity();
			}
		});
	}

	private String responseId;
	private String status;
	private String message;
	/**
	 * Both collections start empty, so a response built without results serializes as empty
	 * collections; the setters can still replace them with null.
	 */
	private ArrayList resultsKey = new ArrayList();
	private HashSet results = new HashSet();

	public String getResponseId() {
		return responseId;
	}

	public void setResponseId(String responseId) {
		this.responseId = responseId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ArrayList getResultsKey() {
		return resultsKey;
	}

	public void setResultsKey(ArrayList resultsKey) {
		this.resultsKey = resultsKey;
	}

	public HashSet getResults() {
		return results;
	}

	public void setResults(HashSet results) {
		this.results = results;
	}

	public void print() {
		log.info("Response [" + responseId + "] status [" + status + "] message [" + message + "]");
		log.info("Columns " + resultsKey);
		// results is a HashSet, so rows are logged in no fixed order and equal rows appear only
		// once.
		for (Object row : results) {
			log.info(row);
		}
	}

	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(responseId, out);
		DataSerializer.writeString(status, out);
		DataSerializer.writeString(message, out);
		DataSerializer.writeArrayList(resultsKey, out);
		DataSerializer.writeHashSet(results, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		responseId = DataSerializer.readString(in);
		status = DataSerializer.readString(in);
		message = DataSerializer.readString(in);
		resultsKey = DataSerializer.readArrayList(in);
		results = DataSerializer.readHashSet(in);
	}
}
