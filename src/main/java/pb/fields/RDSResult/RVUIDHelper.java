/*
 * Field adapter that supplies no real identifier: both getValue forms ignore their input and
 * return -1, and the remaining methods return fixed empty or null values.
 */
package pb.fields.RDSResult;

import java.util.HashMap;

import pb.entities.FieldInterface;

public class RVUIDHelper implements FieldInterface {

	public RVUIDHelper() {
	}

	@Override
	public Object getValue(Object data) {
		return -1;
	}

	@Override
	public Object getValue(Object data, HashMap<String, Object> additionalData) {
		return -1;
	}

	@Override
	public int getFieldId() {
		return 121;
	}
	
	@Override
	public String getRegionPath() {
		return "";
	}

	@Override
	public String getQueryFieldId() {
		return "";
	}

	@Override
	public HashMap<String, String> getDistinctValues() {
		return null;
	}
	
}
