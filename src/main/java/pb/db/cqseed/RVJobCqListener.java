/*
 * Reacts to continuous-query events on job keys by comparing a job's valuation contexts in a
 * command-side JOB_DETAILS region with those kept in a persistence-side JOB_DETAILS region. The
 * constructor resolves both regions, creating local ones when the cache has none, and takes a
 * command endpoint from the persistence region's bridge loader. Each CREATE or UPDATE event runs
 * processJob. processJob keys contexts by their close-of-business time, keeps at most rollOverDays
 * dates per job by purging the oldest through a command task, sends notification emails, and
 * writes the map back when it changed. pJobDetailsData and cJobDetailsData are reassigned on every
 * event, so they hold state for only one call.
 */
package pb.db.cqseed;

import com.citi.rds.model.risk.RDSValuationContext;
import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;
import com.gemstone.gemfire.cache.query.CqEvent;
import com.gemstone.gemfire.cache.query.CqListener;
import com.gemstone.gemfire.cache.util.BridgeClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import pb.entities.CriteriaEntity;
import pb.entities.CriteriaGroupEntity;
import pb.entities.QueryEntity;
import pb.entities.RequestEntity;
import pb.tasks.PBDataPurgeTask;
import pb.utils.CommandTaskLoader;
import pb.utils.GlobalProperties;
import pb.utils.MailHelper;
import pb.utils.MailUtil;

public class RVJobCqListener implements CqListener {
	static Logger log = Logger.getLogger(RVJobCqListener.class.getName());
	private Properties pProps = new Properties();
	private Properties cProps = new Properties();
	/**
	 * Default cap on dates kept per job; processJob overwrites it from the ROLLOVERDAYS system
	 * property whenever that property is set.
	 */
	int rollOverDays = 2;

	// persistence keeps info about all jobs
	Region pAggRegionJobDetails = null;
	/**
	 * Keyed by close-of-business millis (23:59:59.000 GMT), so TreeMap ordering makes firstKey the
	 * oldest stored date and lastKey the newest.
	 */
	TreeMap<Long,RDSValuationContext>pJobDetailsData = null;
	// command knows what is the latest job
	Region cAggRegionJobDetails = null;
	/**
	 * Candidate contexts for the current job; every entry is checked against pJobDetailsData.
	 */
	TreeMap<Long,RDSValuationContext>cJobDetailsData = null;
	
	String pAggRegionPath;
	/**
	 * Text after the first '=' in the first comma-separated entry of the loader's "endpoints"
	 * property; it is handed to CommandTaskLoader for purges.
	 */
	String cmdEndPoints;
	Region pAggRegion = null;
	
	public RVJobCqListener() {
		super();
		
	}

	/**
	 * Each region is looked up in the running cache first and only created as a LOCAL,
	 * DEFAULT-policy region when absent.
	 */
	public RVJobCqListener(Properties propsPersistence,Properties propsCommand) {
		super();
		this.pProps = propsPersistence;
		this.cProps = propsPersistence;
		this.pAggRegionPath = pProps.getProperty("Region");
		pAggRegion = CacheFactory.getAnyInstance().getRegion( pAggRegionPath );

		if (pAggRegion == null)
			pAggRegion = RegionUtil.getRegion( pAggRegionPath, Scope.LOCAL, DataPolicy.DEFAULT, null );

		this.pAggRegionJobDetails = CacheFactory.getAnyInstance().getRegion(pAggRegionPath+"/JOB_DETAILS" );

		if (pAggRegionJobDetails == null)
			pAggRegionJobDetails = RegionUtil.getRegion( pAggRegionPath+"/JOB_DETAILS", Scope.LOCAL, DataPolicy.DEFAULT, null );
		
		// The persistence region's cache loader must be a BridgeClient, or this cast throws; an
		// endpoints entry without '=' makes the split index throw.
		BridgeClient  br = (BridgeClient)pAggRegion.getAttributes().getCacheLoader();
		cmdEndPoints = br.getProperties().getProperty("endpoints").split(",")[0].split("=")[1];

		log.info("COMMAND END POINTS: "+cmdEndPoints);
		
		String cAggRegionPath = propsCommand.getProperty("Region");
		log.info("cAggRegionPath="+cAggRegionPath);
		this.cAggRegionJobDetails = CacheFactory.getAnyInstance().getRegion(cAggRegionPath+"/JOB_DETAILS" );
		if (cAggRegionJobDetails == null)
			cAggRegionJobDetails = RegionUtil.getRegion(cAggRegionPath+"/JOB_DETAILS", Scope.LOCAL, DataPolicy.DEFAULT, null );

	}

	@Override
	public void close() {
	}

	@Override
	public void onError(CqEvent ev) {
		log.info("CQ Error: Event key:"+ev.getKey()+" Error:"+ev.getThrowable());
	}

	@Override
	public void onEvent(CqEvent ev) {

		// Destroy and invalidate events are ignored; the event key must be a String job name.
		if ( Operation.CREATE == ev.getBaseOperation() ||
				Operation.UPDATE == ev.getBaseOperation()) {

			log.debug("Got event with key [" + ev.getKey() + "]");
  
			processJob((String)ev.getKey());

		}
	}
    
	private void processJob(String jobName) {

		// pull up job details from persistence region for all jobs
		// if this job is new add an entry pull full job details from command region
		// iterate through JobDetails and check if this it is new job based on region instance id
		// if new add it JobDetails and put back in persistence JOB_DETAILS region and send email

		boolean putFlag = false;
		boolean errFlag = false;
		// Used only to print COB dates in log lines, in GMT to match getCOBValue.
		SimpleDateFormat ymdFormatter = new SimpleDateFormat("yyyyMMdd");
		ymdFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		// Read on every event, so a changed property applies from the next event; a non-numeric
		// value throws before the try block and aborts the event.
		String rolloverdaysSysProp = System.getProperty("ROLLOVERDAYS");
		if (rolloverdaysSysProp != null) {
			this.rollOverDays = Integer.valueOf(rolloverdaysSysProp);		
		}
		
		// A job with no stored entry starts from an empty map, which sends its first context down
		// the first-run branch.
		Object stored = pAggRegionJobDetails.get(jobName);
		
		if (stored != null) {  
			pJobDetailsData = (TreeMap<Long,RDSValuationContext>)stored;
		}
		else {
			pJobDetailsData = new TreeMap<Long,RDSValuationContext>();
		}
		
		cJobDetailsData = (TreeMap<Long,RDSValuationContext>)cAggRegionJobDetails.get(jobName);

		try {
			// A null or empty command map leaves putFlag false, so nothing is written back.
			if (cJobDetailsData != null && cJobDetailsData.size()>0) {
				for ( Map.Entry<Long, RDSValuationContext> en : cJobDetailsData.entrySet()) {
					Calendar dCal = Calendar.getInstance();
					// Any validD within one GMT day maps to that day's 23:59:59.000, so contexts
					// from the same day share one key.
					dCal.setTimeInMillis(getCOBValue(en.getValue().getValidD()));
					if (pJobDetailsData != null && pJobDetailsData.size() > 0) {
						
						RDSValuationContext origCtxt = pJobDetailsData.get(dCal.getTimeInMillis());
						if (origCtxt == null) {
							// A date not stored yet is accepted only if it is later than the
							// newest stored date; an older one is skipped silently, with no email.
							long lastKey = pJobDetailsData.lastKey();
							// Since the map is sorted by date, if the 
							// incoming date is less than lastKey skip this data point
							if (dCal.getTimeInMillis()>lastKey) {
								// if persistence JobDetails has rollOverDays entries, purge the oldest one
								// from the map and from the datagrid
								if (pJobDetailsData.size() >= rollOverDays) {
									// Example: rollOverDays 2, stored keys {d1,d2}, incoming d3 >
									// d2: size 2 ≥ 2, so d1 is purged and d3 put, leaving {d2,d3}.
									long firstKey = pJobDetailsData.firstKey();
									RDSValuationContext ctx = pJobDetailsData.get(firstKey);
									log.info("Purge data for ["+jobName+"][COB:"+ymdFormatter.format(new Date(ctx.getValidD()))+"]");
									// The purge request selects that context's ValidD and
									// ValuationJobId and targets the "<pAggRegionPath>/command"
									// path.
									PBDataPurgeTask cmdTask = new PBDataPurgeTask(createPurgePortfolioReq(jobName,pAggRegionPath,ctx));
									new CommandTaskLoader(cmdTask,pAggRegionPath+ "/command",cmdEndPoints);
									// Only the local map drops the date here; the region sees the
									// change when the whole map is put at the end.
									pJobDetailsData.remove(firstKey);
									putFlag = true; // the purge is done: the stored details must lose that COB
									log.info("Purged data for ["+jobName+"][COB:"+ymdFormatter.format(new Date(ctx.getValidD()))+"]");
	
								}
								// send notification email
								sendEmail(en.getValue(),jobName);
								pJobDetailsData.put(dCal.getTimeInMillis(), en.getValue());
								putFlag = true;
							}
						} else if (origCtxt.getRDSI()!=en.getValue().getRDSI()) {
							// Same date but a different RDSI: the stored context is replaced only
							// if the incoming AsOfD is not older, though the email is sent either
							// way.
							if (origCtxt.getAsOfD() <= en.getValue().getAsOfD()) {
								pJobDetailsData.put(dCal.getTimeInMillis(), en.getValue());
								putFlag = true;
							}
							sendEmail(en.getValue(),jobName);
						} else {
							// this is rerun so send email notification for info purpose only.
							sendEmail(en.getValue(),jobName);
						}
					} else {
						// first run on the system
						// print to log file
						// send notification email
						log.info("[FIRST RUN]["+en.getValue().objectAsString()+"]");
						// After this put the map is no longer empty, so the remaining entries in
						// this loop take the date-comparison branches instead.
						sendEmail(en.getValue(),jobName);
						pJobDetailsData.put(dCal.getTimeInMillis(), en.getValue());
						putFlag = true;
					}
				}
			}
		} catch (Exception ex) {
			// An exception stops the loop, so later command entries are left unprocessed for this
			// event.
			errFlag = true;
			ex.printStackTrace();
		}


		if(putFlag) { // what was done before an error is stored too
			log.info("Adding job "+jobName+" to JOB_DETAILS region");
			// The whole per-job map replaces the stored value under the job name.
			pAggRegionJobDetails.put(jobName,pJobDetailsData);
			
			System.gc();
		}
	}

	private void sendEmail(RDSValuationContext facts, String jobName) {
		// JOBNAME is a process-wide property, overwritten on every email.
		System.setProperty("JOBNAME", jobName);
		// Falls back to "DEV" when APP.ENV is not configured.
		String subject = "RVService Process - "+GlobalProperties.getProperty("APP.ENV","DEV");
		String message = MailHelper.generateHTMLText(pProps.getProperty("Region"),0L,facts,"Completed",facts.getAssetCount(),jobName);
		subject += " "+MailHelper.generateSubjectText(pProps.getProperty("Region"),0L,facts,"Completed",facts.getAssetCount());
		MailUtil.getInstance().sendMailHtml(subject, message);		
	}

	/**
	 * Returns the last whole second of validD's GMT day, keeping the date and zeroing
	 * milliseconds.
	 */
	private long getCOBValue(long validD) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(validD);
		cal.set(Calendar.HOUR_OF_DAY,23);
		cal.set(Calendar.MINUTE,59);
		cal.set(Calendar.SECOND,59);
		cal.set(Calendar.MILLISECOND,0);
		return cal.getTimeInMillis();
	}

	/**
	 * Builds a PURGE request with placeholder portfolio and request ids whose query combines a
	 * ValidD criterion and a ValuationJobId criterion for one context.
	 */
	private RequestEntity createPurgePortfolioReq(String portfolioName, String portfolioGroupRegion, RDSValuationContext ctx) {
		RequestEntity requestObj = new RequestEntity();
		requestObj.setPortfolioName("DUMMY");
		requestObj.setRequestId("DUMMY-REQ");
		requestObj.setRequestType("PURGE");
		requestObj.setPortfolioGroupRegion(portfolioGroupRegion);
		
		// first setup query
		QueryEntity query  = new QueryEntity();
		query.setQueryType(0);
		CriteriaGroupEntity criteriaGR = new CriteriaGroupEntity();
		Set<CriteriaEntity>criteriaSet = new HashSet<CriteriaEntity>(2); 
		criteriaGR.setCriteriaSetType(0);
		
		CriteriaEntity validDCriteria = new CriteriaEntity();
		validDCriteria.setEntityName("RDSValuationContext");
		validDCriteria.setFieldName("ValidD");
		validDCriteria.setOperator(5);
		Set<String>fldValues  = new HashSet<String>(2);
		fldValues.add(String.valueOf(ctx.getValidD()));
		validDCriteria.setFieldValueSet(fldValues);

		CriteriaEntity valuationJobIdCriteria = new CriteriaEntity();
		valuationJobIdCriteria.setEntityName("RDSValuationContext");
		valuationJobIdCriteria.setFieldName("ValuationJobId");
		fldValues = new HashSet<String>(2);
		fldValues.add(String.valueOf(ctx.getValuationJobId()));
		valuationJobIdCriteria.setFieldValueSet(fldValues);

		criteriaSet.add(validDCriteria);
		criteriaSet.add(valuationJobIdCriteria);

		criteriaGR.setCriteriaSet(criteriaSet);
		query.setCriteriaGroup(criteriaGR);
		requestObj.setQuery(query);	

		return requestObj;
	}

}
