package pb.entities;

import java.util.HashMap;

/**
 * A field that is computed from RDS objects instead of read by its getter:
 * the pb.fields.&lt;Entity&gt;.&lt;Field&gt;Helper classes and the measures of Measures.xml.
 */
public interface FieldInterface {

	Object getValue(Object data);

	/**
	 * The map carries extra inputs by name beside data; each implementation picks the keys it
	 * reads.
	 */
	Object getValue(Object data, HashMap<String, Object> additionalData);

	int getFieldId();

	String getRegionPath();

	String getQueryFieldId();

	HashMap<String, String> getDistinctValues();
}
