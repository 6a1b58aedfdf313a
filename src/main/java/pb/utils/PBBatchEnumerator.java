package pb.utils;

import java.util.ArrayList;

/** The batch enumerator under the name the field helpers use. */
public class PBBatchEnumerator extends PBArrayBatchEnumerator {

	/**
	 * Batches exactly like PBArrayBatchEnumerator, but takes only an ArrayList.
	 */
	public PBBatchEnumerator(ArrayList list, int batchSize) {
		super(list, batchSize);
	}
}
