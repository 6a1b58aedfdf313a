/*
 * Feeds a FetchProcess for a purge: it puts one map holding the valuation context's id, then the
 * empty map that ends FetchProcess's input, and exits; the purge map serves only to size the log
 * line.
 */
package pb.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import com.citi.rds.model.risk.RDSValuationContext;
import com.gemstone.gemfire.cache.Region;

/**
 * Starts a purge pipeline: hands FetchProcess the valuation context whose rows the purge map
 * names, to fetch them again, then ends its input.
 */
public class PurgeInitialFetchProcess implements Runnable {

	static Logger log = Logger.getLogger(PurgeInitialFetchProcess.class.getName());

	private final ArrayBlockingQueue<HashMap<Long, Region>> prodBuf;
	private final RDSValuationContext valCtx;
	private final HashMap<Long, HashMap<Long, ArrayList<Long>>> purgeMap;

	public PurgeInitialFetchProcess(ArrayBlockingQueue<HashMap<Long, Region>> prodBuf, RDSValuationContext valCtx,
			HashMap<Long, HashMap<Long, ArrayList<Long>>> purgeMap) {
		this.prodBuf = prodBuf;
		this.valCtx = valCtx;
		this.purgeMap = purgeMap;
	}

	public void run() {
		try {
			HashMap<Long, Region> contexts = new HashMap<Long, Region>();
			// The region is null because FetchProcess reads only the key of each entry.
			contexts.put(valCtx.getRDSI(), null);
			log.info("Refetching context " + valCtx.getRDSI() + " for " + purgeMap.size() + " purged entries");
			prodBuf.put(contexts);
			// Without this empty map FetchProcess would wait on take forever and never emit its
			// own end marker.
			prodBuf.put(new HashMap<Long, Region>());
		} catch (InterruptedException e) {
			log.error("Purge fetch interrupted", e);
		}
	}
}
