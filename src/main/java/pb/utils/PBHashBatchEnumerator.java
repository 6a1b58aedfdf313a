package pb.utils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/** Hands out a map in consecutive sub-maps of at most batchSize entries. */
public class PBHashBatchEnumerator implements Enumeration<HashMap> {

	private final Map map;
	private final PBArrayBatchEnumerator keys;

	public PBHashBatchEnumerator(Map map, int batchSize) {
		this.map = map;
		// The keys are captured now: entries added later are never handed out, and keys removed
		// later come out with null values.
		this.keys = new PBArrayBatchEnumerator(new ArrayList(map.keySet()), batchSize);
	}

	public boolean hasMoreElements() {
		return keys.hasMoreElements();
	}

	public HashMap nextElement() {
		HashMap batch = new HashMap();
		for (Object key : keys.nextElement()) {
			// Values are read when the batch is handed out, not at construction.
			batch.put(key, map.get(key));
		}
		return batch;
	}

	/** The number of entries handed out so far. */
	public int getCurrentCount() {
		return keys.getCurrentCount();
	}
}
