package pb.client.listener;

import pb.client.adapter.CacheJob;

/** Told of each new job a JobListener sees. */
public interface JobAvailableEvent {

	/**
	 * Called with each new job; the job holds one cached valuation context.
	 */
	void newJobAvailable(CacheJob job);
}
