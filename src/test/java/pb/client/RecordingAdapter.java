/*
 * An IDataAdapter that writes nothing: generateData keeps the result set it is handed in the
 * static lastResults, so tests can compare it with the response. validateAdapter accepts any
 * props.
 */
package pb.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import pb.client.adapter.IDataAdapter;

/** Test adapter named in request files: keeps the rows it is handed. */
public class RecordingAdapter implements IDataAdapter {

	static HashSet<Object> lastResults;
	private HashMap<String, String> props;

	public void generateData(ArrayList<String> resultsKey, HashSet<Object> resultsSet, ArrayList<String> sourceKeys,
			String cookie) {
		lastResults = resultsSet;
	}

	public boolean validateAdapter() {
		return true;
	}

	public void setAdapterProps(HashMap<String, String> props) {
		this.props = props;
	}

	public Map<String, String> getAdapterProps() {
		return props;
	}
}
