package pb.utils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** Hands out a list in consecutive sub-lists of at most batchSize elements. */
public class PBArrayBatchEnumerator implements Enumeration<ArrayList> {

	private final List list;
	private final int batchSize;
	private int currentCount = 0;

	public PBArrayBatchEnumerator(List list, int batchSize) {
		this.list = list;
		this.batchSize = batchSize;
	}

	public boolean hasMoreElements() {
		return currentCount < list.size();
	}

	public ArrayList nextElement() {
		// For 10 elements with batchSize 4 the batches are 4, 4 and 2; batchSize must be positive,
		// or currentCount never advances.
		int end = Math.min(currentCount + batchSize, list.size());
		// A copy, so each batch is independent of the source list.
		ArrayList batch = new ArrayList(list.subList(currentCount, end));
		currentCount = end;
		return batch;
	}

	/** The number of elements handed out so far. */
	public int getCurrentCount() {
		return currentCount;
	}
}
