/*
 * Loads the rows of a cache definition into its region from RDS, one valuation context at a time,
 * and records which contexts are done. The constructor writes the definition's field lists into
 * the region's DEFINITION subregion and opens JOB_DETAILS. run walks the jobs and their contexts,
 * and for each context still due it starts three threads joined by blocking queues: FetchProcess
 * reads, LocalUpdateProcess builds rows and RemoteUpdateProcess writes them. A context counts as
 * done only when the writer reported a count and the fetch did not fail. Instances built from a
 * template path then rewrite the region's rows as AggregatedEntity values.
 */
package pb.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import com.citi.rds.model.risk.RDSValuationContext;
import com.citi.rds.model.risk.RDSValuationJob;
import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;

import pb.entities.AggregatedEntity;
import pb.entities.AllDataEntity;
import pb.entities.RegionDataEntity;
import pb.utils.DSPClientWrapper;
import pb.utils.PBHelper;
import pb.utils.RVRefDataCache;

/**
 * Caches the trade level of a definition from RDS: for each valuation context of the jobs to cache
 * (system property JOBNAME, a job's ValuationJobExtId, else every job) that its region has not
 * cached yet, or a later run of a COB it has, fetches (FetchProcess), builds (LocalUpdateProcess)
 * and writes (RemoteUpdateProcess) its rows, then records the context in JOB_DETAILS under the job's
 * name and COB (23:59:59 GMT of its ValidD). Made from a template path (a report's), its rows end
 * up as AggregatedEntity values holding each field as text.
 */
public class AggregateCacheBulkPC implements Runnable {

	static Logger log = Logger.getLogger(AggregateCacheBulkPC.class.getName());

	private final Properties props;
	private Region jobDetails;
	private boolean asEntities;

	public AggregateCacheBulkPC(String templatePath) {
		this(PBHelper.getCacheDefinitionProps(templatePath, false));
		// Set after the delegating constructor has written the definition, so only instances made
		// from a template path convert their rows at the end of run.
		asEntities = true;
	}

	public AggregateCacheBulkPC(Properties props) {
		this.props = props;
		String region = props.getProperty("Region");
		ArrayList<String> objFields = new ArrayList<String>(Arrays.asList(props.getProperty("objFields").split(",")));
		ArrayList<String> natFields = new ArrayList<String>(Arrays.asList(props.getProperty("naturalKeyFields").split(",")));
		ArrayList<String> types = new ArrayList<String>();
		ArrayList<String> natTypes = new ArrayList<String>();
		for (String field : objFields) {
			// Each field's type is the property named by the field itself, so FIELDTYPE lines up
			// index for index with OBJFIELDS; a field with no such property adds null.
			types.add(props.getProperty(field));
		}
		for (String field : natFields) {
			natTypes.add(props.getProperty(field));
		}
		Region definition = region(region + "/DEFINITION");
		definition.put("OBJFIELDS", objFields);
		definition.put("KEYFIELDS", new ArrayList<String>(Arrays.asList(props.getProperty("keyFields").split(","))));
		definition.put("AGGFIELDS", new ArrayList<String>(Arrays.asList(props.getProperty("aggFields").split(","))));
		definition.put("NATFIELDS", natFields);
		definition.put("FIELDTYPE", types);
		definition.put("NATFIELDTYPE", natTypes);
		jobDetails = region(region + "/JOB_DETAILS");
	}

	private static Region region(String path) {
		Region region = CacheFactory.getAnyInstance().getRegion(path);
		// Reuses a region the cache already has, and otherwise asks RegionUtil for one with local
		// scope and the default data policy.
		return region != null ? region : RegionUtil.getRegion(path, Scope.LOCAL, DataPolicy.DEFAULT, null);
	}

	/**
	 * Moves an instant to 23:59:59.000 of its GMT day, which is the key in JOB_DETAILS; contexts
	 * valid at 08:00 and at 20:00 GMT of one day both map to that day's 23:59:59, so they share
	 * one key in run.
	 */
	private static long cob(long validD) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(validD);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public void run() {
		RVRefDataCache rdc = RVRefDataCache.getInstance();
		String jobName = System.getProperty("JOBNAME");
		for (Object o : DSPClientWrapper.getInstance().executeRDSFullQuery("SELECT * FROM " + rdc.getRegionName("RDSValuationJob"))) {
			RDSValuationJob job = (RDSValuationJob) o;
			if (jobName != null && !jobName.equals(job.getValuationJobExtId())) {
				continue;
			}
			TreeMap<Long, RDSValuationContext> cached = (TreeMap<Long, RDSValuationContext>) jobDetails.get(job.getValuationJobExtId());
			if (cached == null) {
				cached = new TreeMap<Long, RDSValuationContext>();
			}
			boolean updated = false;
			for (Object c : DSPClientWrapper.getInstance().executeRDSFullQuery("SELECT * FROM "
					+ rdc.getRegionName("RDSValuationContext") + " WHERE ValuationJobId = " + job.getRDSI() + "L")) {
				RDSValuationContext ctx = (RDSValuationContext) c;
				RDSValuationContext done = cached.get(cob(ctx.getValidD()));
				// A context is skipped when its day already holds this very context, or a run with
				// a later AsOfD; another context with an equal AsOfD counts as a rerun.
				if (done != null && (done.getRDSI() == ctx.getRDSI() || done.getAsOfD() > ctx.getAsOfD())) {
					log.info("[SKIP][" + ctx.objectAsString() + "]");
					continue;
				}
				log.info((done == null ? "[RUN][" : "[RERUN][") + ctx.objectAsString() + "]");
				// A failed or interrupted run leaves the day unrecorded, so the next call of run
				// tries it again.
				if (runAggregation(ctx)) {
					cached.put(cob(ctx.getValidD()), ctx);
					updated = true;
				}
			}
			// The job's map is written back only after at least one success, and once per job
			// rather than once per context.
			if (updated) {
				jobDetails.put(job.getValuationJobExtId(), cached);
			}
		}
		if (asEntities) {
			toEntities(region(props.getProperty("Region")));
		}
	}

	/** Turns the rows of a region into AggregatedEntity values: field name -> value as text. */
	private void toEntities(Region rows) {
		String[] fields = props.getProperty("objFields").split(",");
		HashMap<Object, AggregatedEntity> entities = new HashMap<Object, AggregatedEntity>();
		for (Object key : rows.keySet()) {
			ArrayList<Object> row = (ArrayList<Object>) rows.get(key);
			AggregatedEntity entity = new AggregatedEntity();
			for (int i = 0; i < fields.length; i++) {
				// Row values sit in objFields order, so value i is named by field i;
				// String.valueOf turns a null value into the text "null".
				entity.getDataMap().put(fields[i], String.valueOf(row.get(i)));
			}
			entities.put(key, entity);
		}
		rows.putAll(entities);
	}

	/** Fetch, build and write the rows of one valuation context; true when all of them were fetched and written. */
	private boolean runAggregation(RDSValuationContext ctx) {
		// The context queue holds two entries, so both the context and the empty end marker fit
		// before any thread starts; the other queues hold one batch each, so each stage waits
		// until the next one takes it.
		ArrayBlockingQueue<HashMap<Long, Region>> contexts = new ArrayBlockingQueue<HashMap<Long, Region>>(2, true);
		ArrayBlockingQueue<AllDataEntity> fetched = new ArrayBlockingQueue<AllDataEntity>(1, true);
		ArrayBlockingQueue<RegionDataEntity> rows = new ArrayBlockingQueue<RegionDataEntity>(1, true);
		RemoteUpdateProcess remote = new RemoteUpdateProcess(rows, true, props);
		FetchProcess fetch = new FetchProcess(contexts, fetched, props);
		Thread[] threads = { new Thread(fetch),
				new Thread(new LocalUpdateProcess(fetched, rows, props)), new Thread(remote) };
		try {
			HashMap<Long, Region> context = new HashMap<Long, Region>();
			context.put(ctx.getRDSI(), region(props.getProperty("Region")));
			contexts.put(context);
			contexts.put(new HashMap<Long, Region>());
			for (Thread t : threads) {
				t.start();
			}
			for (Thread t : threads) {
				t.join();
			}
		} catch (InterruptedException e) {
			log.error("Aggregation interrupted", e);
			return false;
		}
		log.info("[DONE][" + ctx.objectAsString() + "][" + remote.getKeyCount() + " rows]");
		// A negative key count from the writer, or a failed fetch, marks the context as not done.
		return remote.getKeyCount() >= 0 && !fetch.isFailed();
	}
}
