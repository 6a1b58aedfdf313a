package pb.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.risk.RDSValuationContext;
import com.gemstone.gemfire.cache.Region;

import pb.entities.AllDataEntity;
import pb.utils.DSPClientWrapper;
import pb.utils.JoinHelper;
import pb.utils.RVRefDataCache;

/**
 * Fetches from RDS, for each valuation context id it is handed (with the region its rows go to), the
 * context's results and the entities the definition's fields join to, keyed as JoinHelper joins
 * them, and hands them on as one AllDataEntity. An empty map ends the input; an AllDataEntity
 * without data ends the output, also after a failed fetch, which isFailed then tells.
 */
public class FetchProcess implements Runnable {

	static Logger log = Logger.getLogger(FetchProcess.class.getName());

	private final ArrayBlockingQueue<HashMap<Long, Region>> consBuf;
	private final ArrayBlockingQueue<AllDataEntity> prodBuf;
	/** The entities the definition's fields read. */
	private final java.util.Set<String> entities;
	/** Set when a fetch failed: the rows that reach the region are then not the whole context. */
	private volatile boolean failed;

	public FetchProcess(ArrayBlockingQueue<HashMap<Long, Region>> consBuf, ArrayBlockingQueue<AllDataEntity> prodBuf,
			Properties props) {
		this.consBuf = consBuf;
		this.prodBuf = prodBuf;
		// Only the entity names, the keys of JoinHelper's map, are kept.
		this.entities = JoinHelper.getInstance().getEntityList(props.getProperty("objFields").split(",")).keySet();
	}

	/**
	 * Any exception, interruption included, stops reading further contexts and marks the fetch
	 * failed. The end marker is still sent, so the later stages can finish.
	 */
	public void run() {
		try {
			while (true) {
				HashMap<Long, Region> contexts = consBuf.take();
				if (contexts.isEmpty()) {
					break;
				}
				for (Map.Entry<Long, Region> context : contexts.entrySet()) {
					fetch(context.getKey());
				}
			}
		} catch (Exception e) {
			log.error("Fetch failed", e);
			failed = true;
		}
		try {
			// Null data and a null context mark the end for LocalUpdateProcess.
			prodBuf.put(new AllDataEntity(null, null));
		} catch (InterruptedException e) {
			log.error("Fetch interrupted", e);
		}
	}

	/**
	 * Gathers each entity's rows, keyed by JoinHelper.getKeyMap. RDSResult comes first, because
	 * the other entities are looked up through the objects gathered so far.
	 */
	private void fetch(long contextId) throws InterruptedException {
		long start = System.currentTimeMillis();
		RVRefDataCache rdc = RVRefDataCache.getInstance();
		JoinHelper join = JoinHelper.getInstance();
		RDSValuationContext ctx = (RDSValuationContext) DSPClientWrapper.getInstance().RDSGet(contextId,
				rdc.getRegionName("RDSValuationContext"));
		ArrayList results = DSPClientWrapper.getInstance().executeRDSFullQuery("SELECT * FROM "
				+ rdc.getRegionName("RDSResult") + " WHERE ValuationContextId = " + contextId + "L");
		HashMap<String, HashMap<String, Object>> objects = new HashMap<String, HashMap<String, Object>>();
		// A context with no results still hands on a non-null, empty map with its context, so it
		// is not taken for the end marker.
		if (!results.isEmpty()) {
			objects.put("RDSResult", join.getKeyMap(results, "RDSResult"));
		}
		// the joins are chosen by the asset class of a batch, so each asset class is fetched apart
		HashMap<Long, ArrayList<Object>> byAssetClass = new HashMap<Long, ArrayList<Object>>();
		for (Object result : results) {
			long assetClass = ((RDSResult) result).getAssetClassId();
			if (!byAssetClass.containsKey(assetClass)) {
				byAssetClass.put(assetClass, new ArrayList<Object>());
			}
			byAssetClass.get(assetClass).add(result);
		}
		for (ArrayList<Object> batch : byAssetClass.values()) {
			for (String entity : entities) {
				// RDSResult is already in objects.
				if (entity.equals("RDSResult")) {
					continue;
				}
				ArrayList found = join.getEntityBulk(batch, entity, objects, ctx.getAsOfD(), ctx.getValidD());
				// A null or empty lookup adds nothing, so an entity found in no batch has no entry
				// at all.
				if (found != null && !found.isEmpty()) {
					// An entity found in several asset classes is merged into one map; a key seen
					// again keeps the later value.
					if (!objects.containsKey(entity)) {
						objects.put(entity, new HashMap<String, Object>());
					}
					objects.get(entity).putAll(join.getKeyMap(found, entity));
				}
			}
		}
		log.info("[FETCH][" + contextId + "][" + results.size() + " results][" + (System.currentTimeMillis() - start) + "ms]");
		prodBuf.put(new AllDataEntity(objects, ctx));
	}

	public boolean isFailed() {
		return failed;
	}
}
