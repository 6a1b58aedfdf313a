/*
 * Polls the child aggregate region's JOB_DETAILS and, for each valuation job, aggregates into the
 * parent region every close-of-business date the parent has not yet handled. The constructor finds
 * or creates the parent region, its JOB_DETAILS and DEFINITION subregions and the child
 * JOB_DETAILS, and publishes the parent's field lists into DEFINITION. run loops forever. For each
 * job it compares the child's valuation contexts with the parent's map of COB time to context,
 * purges the oldest parent date once rollOverDays dates are held, and calls runAggregation. It
 * writes the updated map back only if the whole job succeeded. runAggregation chains a fetch, a
 * local update and a remote update worker through one-slot queues and blocks until all three end.
 */
package pb.db.hierarchial;

import com.citi.rds.model.risk.RDSValuationContext;
import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.gemstone.gemfire.cache.util.BridgeClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import pb.db.util.RVPersistenceHelper;
import pb.entities.CriteriaEntity;
import pb.entities.CriteriaGroupEntity;
import pb.entities.QueryEntity;
import pb.entities.RequestEntity;
import pb.tasks.PBDataPurgeTask;
import pb.utils.CommandTaskLoader;

public class AggregateHCacheBulkPC implements Runnable {
	static Logger log = Logger.getLogger(AggregateHCacheBulkPC.class.getName());
	/**
	 * Number of COB dates kept per job in the parent before the oldest is purged; run replaces it
	 * with the ROLLOVERDAYS system property when that is set.
	 */
	int rollOverDays = 2;
	Properties pProps = null, cProps = null;
	/**
	 * Parent (p) and child (c) regions; each is looked up in the cache first and created as a
	 * local region only when it is absent.
	 */
	Region pAggRegionJobDetails = null, cAggRegionJobDetails = null, pAggRegion = null, cAggRegion = null, pAggRegionDefinition = null;
	String pAggRegionPath, cmdEndPoints;
	String[] objFields = null, keyFields = null, aggFields = null, valCtxExtID = null, naturalKeyFields = null;
	ArrayList<String> objFieldList = null;
	/**
	 * Per-job maps loaded in run; the parent map is keyed by the time from getCOBValue, so each
	 * key is 23:59:59 GMT of a valuation date.
	 */
	TreeMap<Long, RDSValuationContext> pJobDetailsData = null, cJobDetailsData = null;
	/**
	 * Read once at construction; a non-empty value limits every pass of run to that single job id.
	 */
	String JOBNAME = System.getProperty("JOBNAME");

	public AggregateHCacheBulkPC(Properties pProps, Properties cProps) {
		try {
			/* create data structures */
			this.pProps = pProps;
			this.cProps = cProps;
			pAggRegionPath = pProps.getProperty("Region");
			// Each definition list is a comma-separated property; a missing property makes split
			// throw, and the catch below turns that into IllegalStateException.
			objFields = pProps.getProperty("objFields").split(",");
			keyFields = pProps.getProperty("keyFields").split(",");
			aggFields = pProps.getProperty("aggFields").split(",");
			naturalKeyFields = pProps.getProperty("naturalKeyFields").split(",");
			
			this.objFieldList = new ArrayList<String>(Arrays.asList(objFields));
			// fieldType runs parallel to objFieldList: entry i is the value of the property named
			// by the i-th object field, or null when that property is unset.
			ArrayList fieldType = new ArrayList(objFieldList.size());
			for (String fld : objFieldList) {
				fieldType.add(pProps.getProperty(fld));
			}
			
			pAggRegion = CacheFactory.getAnyInstance().getRegion(pAggRegionPath);
			if (pAggRegion == null)
				pAggRegion = RegionUtil.getRegion(pAggRegionPath, Scope.LOCAL, DataPolicy.DEFAULT, null);

			pAggRegionJobDetails = CacheFactory.getAnyInstance().getRegion(pAggRegionPath + "/JOB_DETAILS");
			if (pAggRegionJobDetails == null)
				pAggRegionJobDetails = RegionUtil.getRegion(pAggRegionPath + "/JOB_DETAILS", Scope.LOCAL, DataPolicy.DEFAULT, null);

			pAggRegionDefinition = CacheFactory.getAnyInstance().getRegion(pAggRegionPath + "/DEFINITION");
			if (pAggRegionDefinition == null)
				pAggRegionDefinition = RegionUtil.getRegion(pAggRegionPath + "/DEFINITION", Scope.LOCAL, DataPolicy.DEFAULT, null);
			
			//put definition
			pAggRegionDefinition.put("OBJFIELDS", objFieldList);
			// Wrapping in ArrayList gives growable lists rather than the fixed-size views that
			// Arrays.asList returns over the split arrays.
			pAggRegionDefinition.put("KEYFIELDS", new ArrayList(Arrays.asList(keyFields)));
			pAggRegionDefinition.put("AGGFIELDS", new ArrayList(Arrays.asList(aggFields)));
			pAggRegionDefinition.put("NATFIELDS", new ArrayList(Arrays.asList(naturalKeyFields)));
			pAggRegionDefinition.put("FIELDTYPE", fieldType);			

			// The parent region's cache loader must be a BridgeClient. Its endpoints property is
			// cut to the first comma-separated entry and then to the part after '='. For example,
			// "s1=hostA:4000,s2=hostB:4000" gives "hostA:4000", the address that purge commands
			// are sent to.
			BridgeClient bc = (BridgeClient) pAggRegion.getAttributes().getCacheLoader();
			cmdEndPoints = bc.getProperties().getProperty("endpoints").split(",")[0].split("=")[1];
			/*
			 * read job details of the child region; they are compared with
			 * the parent JOB_DETAILS to decide if a job has already run
			 */
			log.info("COMMAND END POINTS: " + cmdEndPoints);
			String cRegionPath = cProps.getProperty("Region");
			cAggRegionJobDetails = CacheFactory.getAnyInstance().getRegion(cRegionPath + "/JOB_DETAILS");
			if (cAggRegionJobDetails == null)
				cAggRegionJobDetails = RegionUtil.getRegion(cRegionPath + "/JOB_DETAILS", Scope.LOCAL, DataPolicy.DEFAULT, null);

		} catch (Exception e) {
			e.printStackTrace();
			// Any setup failure, including a missing or non-BridgeClient loader or an endpoints
			// entry without '=', surfaces as IllegalStateException with the cause attached.
			throw new IllegalStateException("Cannot set up the aggregation: " + e, e);
		}
	}
	
	/**
	 * Returns valuation job info
	 * This allows us to ask the job to run for only one job id (passed through the JOBNAME system property)
	 * Or if no value is passed then we are expected to run for all job id
	 */
	private List getJobDetails() {
		List jobList = new ArrayList(0);
		if (JOBNAME != null && JOBNAME.length() > 0) {
			jobList.add(JOBNAME);		
		} else {
			//find valuation job ids in the child JOB_DETAILS region
			String cRegionPath = cProps.getProperty("Region");
			SelectResults jobs = null;
			try {
				// Selects the keys of the child JOB_DETAILS region, which are the valuation job
				// ids the child has recorded; query exceptions are only printed.
				jobs = (SelectResults) cAggRegionJobDetails.query("Select * from " + cRegionPath+ "/JOB_DETAILS" + ".keySet");
			} catch (FunctionDomainException e) {
				e.printStackTrace();
			} catch (TypeMismatchException e) {
				e.printStackTrace();
			} catch (NameResolutionException e) {
				e.printStackTrace();
			} catch (QueryInvocationTargetException e) {
				e.printStackTrace();
			}
			jobList = jobs.asList();
		}
		return jobList;
	}
	
	/**
	 * Polling loop that never returns: each pass gets the job ids, processes each one and then
	 * sleeps; exceptions from a pass are printed and the loop goes on.
	 */
	public void run() {
		String key = "";
		boolean isUpdate = false, isFailed = false;
		List jobIds = null;
		// Used only to print COB dates in the purge log lines, in GMT to match getCOBValue.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String rollOverDaysSysProp = System.getProperty("ROLLOVERDAYS");
		if (rollOverDaysSysProp != null)
			rollOverDays = Integer.valueOf(rollOverDaysSysProp);
		
		// Sleep interval in minutes, from the propUtil bean's app.loader.sleeptime; a missing or
		// non-numeric value makes parseInt throw before the loop starts.
		int sleepTime = Integer.parseInt(((Properties) RVPersistenceHelper.getAppContext().getBean("propUtil")).getProperty("app.loader.sleeptime"));
		while (true) {
			try {
				key = "";
				isUpdate = false;
				jobIds = getJobDetails();
				log.info("JOB LIST[" + jobIds + "]");
				// found valuation job
				for (Object valuationJobId : jobIds) {
					// Both flags are reset for each job: isUpdate records that the parent map
					// changed, and isFailed that an aggregation or purge threw.
					isUpdate = false;
					isFailed = false;
					/*
					 * find the entry in JOB_DETAILS of p
					 * if p has no data then treat it as first run
					 * if a date is new and p already holds rollOverDays days of data
					 * then purge the oldest day from p and run
					 */
					Object value = pAggRegionJobDetails.get(valuationJobId);
					// A missing parent entry means the job has never been aggregated. The empty
					// map sends the first child entry to the FIRST RUN branch; once that entry is
					// recorded, later entries in the same pass are compared like any others.
					if (value != null) {
						pJobDetailsData = (TreeMap<Long, RDSValuationContext>) value;
					} else {
						pJobDetailsData = new TreeMap<Long, RDSValuationContext>();
					}
					// The child entry is cast to the same TreeMap shape; a null or empty child map
					// leaves the job untouched.
					cJobDetailsData = (TreeMap<Long, RDSValuationContext>) cAggRegionJobDetails.get(valuationJobId);
					Calendar localCalendar = null;
					try{
					if (cJobDetailsData != null && cJobDetailsData.size() > 0) {
						// run for each date
						for (Map.Entry<Long, RDSValuationContext> entry : cJobDetailsData.entrySet()) {
							localCalendar = Calendar.getInstance();
							// ValidD is normalised to 23:59:59 GMT of its day, so it matches the
							// parent keys whatever the time within that day.
							localCalendar.setTimeInMillis(getCOBValue(entry.getValue().getValidD()));
							
							//run for every new entry
							if (pJobDetailsData != null && pJobDetailsData.size() > 0) {
								RDSValuationContext latestCachedRunVC = pJobDetailsData.get(localCalendar.getTimeInMillis());
								if (latestCachedRunVC == null) {
									// A date not yet in the parent is aggregated only when it is
									// later than the newest parent date; earlier dates that are
									// absent are skipped, so dates are only ever added at the end.
									long keyDate = pJobDetailsData.lastKey();
									if (localCalendar.getTimeInMillis() > keyDate) {
										// Rollover with rollOverDays 2: the parent holds COBs D1 <
										// D2 and the child brings D3 > D2, so D1 is purged, D3 is
										// aggregated, and the map ends as D2, D3.
										if (pJobDetailsData.size() >= rollOverDays) {
											long firstrunCOBTime = pJobDetailsData.firstKey();
											RDSValuationContext firstrunCOB = pJobDetailsData.get(firstrunCOBTime);
											log.info("Purge data for [" + valuationJobId + "][COB:" + sdf.format(new Date(firstrunCOB.getValidD()))+ "]");
											//purge old date 
											PBDataPurgeTask purgeTask = new PBDataPurgeTask(createPurgePortfolioReq((String)valuationJobId, pAggRegionPath, firstrunCOB));
											new CommandTaskLoader(purgeTask, "/RV/command", cmdEndPoints);
											pJobDetailsData.remove(firstrunCOBTime);
											log.info("Purged data for [" + valuationJobId + "][COB:" + sdf.format(new Date(firstrunCOB.getValidD())) + "]");
										}
										log.info("[NEXT RUN ][" + entry.getValue().objectAsString() + "]");
										runAggregation(pProps, cProps, entry.getValue(), (String)valuationJobId);
										// The map is updated right after each successful
										// aggregation, so later child entries in this pass see the
										// new last key.
										pJobDetailsData.put(localCalendar.getTimeInMillis(), entry.getValue());
										isUpdate = true;
									} else {
										log.info("[SKIP][OLD DATE][" + entry.getValue().objectAsString()+ "]");
									}
								} else {
									// have seen this data then check the time stamp
									if (latestCachedRunVC.getRDSI() == entry.getValue().getRDSI()) {
										log.info("[SKIP][ALREADY PROCESSED][" + entry.getValue().objectAsString()+ "]");
									} else {
										if(latestCachedRunVC.getAsOfD() > entry.getValue().getAsOfD()) {
											log.info("[SKIP][OLD RUN][" + entry.getValue().objectAsString()+ "]");
										} else {
										log.info("[RERUN][OLD RUN][" + latestCachedRunVC.objectAsString()+ "]");
										log.info("[RERUN][NEW RUN][" + entry.getValue().objectAsString()+ "]");
										runAggregation(pProps, cProps, entry.getValue(), (String)valuationJobId);
										pJobDetailsData.put(localCalendar.getTimeInMillis(), entry.getValue());
										isUpdate = true;
										}
									}
								}
							} else {
								// no data in p yet then run for the
								// first time
								log.info("[FIRST RUN][" + entry.getValue().objectAsString()	+ "]");
								runAggregation(pProps, cProps, entry.getValue(), (String)valuationJobId);
								pJobDetailsData.put(localCalendar.getTimeInMillis(), entry.getValue());
								isUpdate = true;
							}
						}
					}
					} catch(Exception e){
						// A failure stops the remaining dates of this job, and the map is then not
						// written back; aggregations and purges already done are not undone.
						isFailed = true;
						e.printStackTrace();
					}

					// JOB_DETAILS is written once per job, and only when something ran and nothing
					// failed.
					if (isUpdate && !isFailed) {
						log.info("Adding job " + valuationJobId
								+ " to JOB_DETAILS region");
						pAggRegionJobDetails.put(valuationJobId, pJobDetailsData);
						System.gc();
					}
				}
				log.info("Sleeping for "+sleepTime+" mins...");
				// Converts sleepTime minutes to milliseconds; the 1000L makes the final product
				// long, e.g. 5 gives 300000.
				Thread.sleep(sleepTime*60*1000L);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Builds a PURGE request for the given region path with fixed portfolio and request names. Its
	 * single criteria group has two RDSValuationContext criteria, ValidD and ValuationJobId, each
	 * matching the one value taken from the context.
	 */
	private RequestEntity createPurgePortfolioReq(String valuationJobId, String regionPath, RDSValuationContext rdsValuationContext) {
		RequestEntity request = new RequestEntity();
		request.setPortfolioName("DUMMY");
		request.setRequestId("DUMMY-REQ");
		request.setRequestType("PURGE");
		request.setPortfolioGroupRegion(regionPath);
		QueryEntity query = new QueryEntity();
		query.setQueryType(0);
		CriteriaGroupEntity cGroup = new CriteriaGroupEntity();
		Set<CriteriaEntity> cSet = new HashSet<CriteriaEntity>(2);
		cGroup.setCriteriaSetType(0);
		CriteriaEntity cEntity = new CriteriaEntity();
		cEntity.setEntityName("RDSValuationContext");
		cEntity.setFieldName("ValidD");
		Set<String> fSet = new HashSet<String>(2);
		// Values are passed as strings; ValidD here is the context's raw millisecond value, not
		// the normalised COB time.
		fSet.add(String.valueOf(rdsValuationContext.getValidD()));
		cEntity.setFieldValueSet(fSet);
		cSet.add(cEntity);
		
		cEntity = new CriteriaEntity();
		cEntity.setEntityName("RDSValuationContext");
		cEntity.setFieldName("ValuationJobId");
		fSet = new HashSet<String>(2);
		fSet.add(String.valueOf(rdsValuationContext.getValuationJobId()));
		cEntity.setFieldValueSet(fSet);
		cSet.add(cEntity);

		cGroup.setCriteriaSet(cSet);
		query.setCriteriaGroup(cGroup);
		request.setQuery(query);
		return request;
	}

	/**
	 * Moves a timestamp to 23:59:59.000 GMT of its own GMT day. For example, a time 10 hours after
	 * GMT midnight M returns M + 86,399,000, so any two times on one GMT day give the same key.
	 */
	private long getCOBValue(long time) {
		Calendar localCal = Calendar.getInstance();
		localCal.setTimeZone(TimeZone.getTimeZone("GMT"));
		localCal.setTimeInMillis(time);
		localCal.set(Calendar.HOUR_OF_DAY, 23);
		localCal.set(Calendar.MINUTE, 59);
		localCal.set(Calendar.SECOND, 59);
		localCal.set(Calendar.MILLISECOND, 0);
		return localCal.getTimeInMillis();
	}

	/**
	 * Blocks the caller until all three workers end. It throws IllegalStateException wrapping the
	 * recorded failure if any worker or the coordinating thread failed.
	 */
	public void runAggregation(final Properties pProps, final Properties cProps, final RDSValuationContext valCtx, final String jobName)
			throws InterruptedException {
		long startTime = System.currentTimeMillis();
		// a worker that fails ends with its exception, which fails the run
		final Throwable[] failure = new Throwable[1];
		// The one-element array lets the handler and the coordinator record a failure that the
		// caller reads. Thread.join makes those writes visible after the joins, and if several
		// workers fail the last write wins.
		final Thread.UncaughtExceptionHandler recordFailure = new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread worker, Throwable e) {
				failure[0] = e;
			}
		};
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Capacity 1 with fair ordering: a producer blocks until the next stage takes
					// the previous item, so at most one item waits between stages.
					ArrayBlockingQueue prodBuf = new ArrayBlockingQueue(1, true);
					ArrayBlockingQueue indexProdBuf = new ArrayBlockingQueue(1, true);

					// Pipeline order: FetchHProcess fills prodBuf, LocalUpdateHProcess is given
					// prodBuf and indexProdBuf, and RemoteUpdateHProcess is given indexProdBuf.
					Thread fetchThread = new Thread(new FetchHProcess(prodBuf, valCtx, cProps, jobName));
					Thread updateThread = new Thread(new LocalUpdateHProcess(prodBuf, indexProdBuf, pProps, cProps));
					Thread updateIndexThread = new Thread(new RemoteUpdateHProcess(indexProdBuf, true, pProps, cProps));

					// The handlers are set before start, so an exception at any point of a
					// worker's run is recorded.
					fetchThread.setUncaughtExceptionHandler(recordFailure);
					updateThread.setUncaughtExceptionHandler(recordFailure);
					updateIndexThread.setUncaughtExceptionHandler(recordFailure);
					fetchThread.start();
					updateThread.start();
					updateIndexThread.start();
					// All three threads are joined, so the coordinator ends only when every stage
					// has ended.
					fetchThread.join();
					updateThread.join();
					updateIndexThread.join();
				} catch (Exception e) {
					e.printStackTrace(System.out);
					failure[0] = e;
				}
			}
		});
		t.start();
		t.join();
		if (failure[0] != null) {
			throw new IllegalStateException("Aggregation of " + valCtx.objectAsString() + " failed", failure[0]);
		}
		log.info("FINISHED AGGREGATION IN " + (System.currentTimeMillis() - startTime)+ " ms");
	}
}
