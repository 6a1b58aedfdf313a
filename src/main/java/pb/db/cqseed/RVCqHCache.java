/*
 * Keeps a local aggregate region in step with a child region: it replays each job's valuation runs
 * that it missed, then follows new ones through two GemFire continuous queries. The constructor
 * reads field lists from the parent and child property sets and builds the data CQ text, filtered
 * to the jobs in CACHE_JOBS when that is set. It then finds or creates the local aggregate,
 * DEFINITION and JOB_DETAILS regions and publishes the field schema into DEFINITION. run() starts
 * a worker that pairs a local-update and a remote-update process over the shared fetchBuf and
 * remoteBuf queues. It then calls recoverData to catch up before registering the CQs. Per-job run
 * history is a TreeMap keyed by end-of-day GMT millis.
 */
package pb.db.cqseed;

import com.citi.rds.model.risk.RDSValuationContext;
import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;
import com.gemstone.gemfire.cache.client.PoolManager;
import com.gemstone.gemfire.cache.query.CqAttributes;
import com.gemstone.gemfire.cache.query.CqAttributesFactory;
import com.gemstone.gemfire.cache.query.CqEvent;
import com.gemstone.gemfire.cache.query.CqListener;
import com.gemstone.gemfire.cache.query.CqQuery;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.QueryService;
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
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import pb.db.types.LocalDataEntity2;
import pb.entities.CriteriaEntity;
import pb.entities.CriteriaGroupEntity;
import pb.entities.QueryEntity;
import pb.entities.RequestEntity;
import pb.tasks.PBDataPurgeTask;
import pb.utils.CommandTaskLoader;
import pb.utils.DSPClientWrapper;
import pb.utils.GlobalProperties;
import pb.utils.MailHelper;
import pb.utils.MailUtil;
import pb.utils.RVRefDataCache;

public class RVCqHCache implements Runnable {
  static Logger                    log = Logger.getLogger(RVCqHCache.class.getName());
  private Properties               pProps;
  private Properties               cProps;

  String                           pAggRegionPath;

  Region                           pAggRegionDefinition = null;

  String[]                         objFields            = null;
  String[]                         keyFields            = null;
  String[]                         aggFields            = null;
  String[]                         naturalKeyFields     = null;
  ArrayList<String>                objFieldList         = null;
  ArrayList<String>                natFieldList         = null;

  /**
   * Read once at construction; when non-empty, recovery covers only this job, and later changes to
   * the system property are not seen here.
   */
  String                           JOBNAME              = System.getProperty("JOBNAME");
  /**
   * How many COB entries a job's history may hold before the oldest is purged; recoverData
   * overrides it from ROLLOVERDAYS.
   */
  int                              rollOverDays         = 2;

  Region                           cAggRegionJobDetails = null;
  Region                           pAggRegionJobDetails = null;

  /**
   * Scratch maps reassigned for each job in recoverData, parent history and child history
   * respectively, both keyed by COB millis.
   */
  TreeMap<Long, RDSValuationContext> pJobDetailsData      = null;
  TreeMap<Long, RDSValuationContext> cJobDetailsData      = null;

  /**
   * The first host:port from the aggregate region's loader endpoints, used as the target for purge
   * commands.
   */
  String                           cmdEndPoints;

  Region                           pAggRegion           = null;

  /**
   * Fair bounded queue shared by RVCqListener, CqFetchHProcess and CqLocalUpdateHProcess; put
   * blocks when 10000 events are waiting, so producers stall rather than drop events.
   */
  final ArrayBlockingQueue<CqEvent> fetchBuf             = new ArrayBlockingQueue<CqEvent>(10000,
                                                                                               true);
  /**
   * Capacity one makes this a hand-off: the local process cannot queue a second entity until the
   * remote process has taken the first.
   */
  final ArrayBlockingQueue<LocalDataEntity2> remoteBuf         = new ArrayBlockingQueue<LocalDataEntity2>(1,
                                                                                                        true);

  private String                   DATA_CQ;
  private String                   JOBDETAIL_CQ;

  public RVCqHCache(Properties pProps, Properties cProps) {
    this.pProps = pProps;
    this.cProps = cProps;

    pAggRegionPath = pProps.getProperty("Region");
    objFields = pProps.getProperty("objFields").split(",");
    keyFields = pProps.getProperty("keyFields").split(",");
    aggFields = pProps.getProperty("aggFields").split(",");
    naturalKeyFields = cProps.getProperty("naturalKeyFields").split(",");

    objFieldList = new ArrayList<String>(Arrays.asList(objFields));
    natFieldList = new ArrayList<String>(Arrays.asList(naturalKeyFields));

    ArrayList<String> objValues = new ArrayList<String>(objFieldList.size());
    ArrayList<String> natValues = new ArrayList<String>(natFieldList.size());

    ArrayList cObjFieldList = new ArrayList<String>(Arrays.asList(cProps.getProperty("objFields")
                                                                      .split(",")));
    // Position of ValuationJobId in the child object field list, used as the get() index in the
    // filtered CQ; -1 if the field is not listed.
    int indexOfValId = cObjFieldList.indexOf("RDSValuationContext:ValuationJobId");

    String jobsToCache = System.getProperty("CACHE_JOBS");
    if (jobsToCache != null && jobsToCache.length() > 0) {
      boolean firstEntry = true;
      // For Trade regions the value itself is indexed, otherwise its pVal. Example: CACHE_JOBS
      // "A,B" resolving to 11 and 12, with index 3, gives "... k WHERE k.pVal.get(3) in
      // SET(11L,12L)".
      DATA_CQ = "Select * from " + cProps.getProperty("Region") 
          + " k " + "WHERE k" + (cProps.getProperty("Region").contains("Trade") ? "" : ".pVal") + ".get(" + indexOfValId + ") in SET(";
      StringTokenizer st = new StringTokenizer(jobsToCache, ",");
      while (st.hasMoreTokens()) {
        if (!firstEntry) {
          DATA_CQ += ",";
        }
        // Each token is resolved through getJobID with SRCSYS; an unresolved token adds -1L to the
        // set.
        DATA_CQ += getJobID(st.nextToken(), System.getProperty("SRCSYS")) + "L";
        firstEntry = false;
      }
      DATA_CQ += ")";
    } else {
      DATA_CQ = "Select * from " + cProps.getProperty("Region");
    }
    // Second CQ watches the child's JOB_DETAILS subregion.
    JOBDETAIL_CQ = "Select * from " + cProps.getProperty("Region") + "/JOB_DETAILS";

    // Each field name is looked up as a property key to get its type, so the type lists line up
    // with the field lists; an absent key adds null.
    for (String key : objFieldList) {
      objValues.add(pProps.getProperty(key));
    }
    for (String key : natFieldList) {
      natValues.add(cProps.getProperty(key));
    }

    // An existing region is reused; otherwise a local-scope region is created. The DEFINITION and
    // JOB_DETAILS subregions below follow the same rule.
    pAggRegion = CacheFactory.getAnyInstance().getRegion(pAggRegionPath);
    if (pAggRegion == null) {
      pAggRegion = RegionUtil.getRegion(pAggRegionPath, Scope.LOCAL, DataPolicy.DEFAULT, null);
    }
    pAggRegionDefinition = CacheFactory.getAnyInstance().getRegion(pAggRegionPath
        + "/DEFINITION");
    if (pAggRegionDefinition == null) {
      pAggRegionDefinition = RegionUtil.getRegion(pAggRegionPath + "/DEFINITION", Scope.LOCAL,
                                                  DataPolicy.DEFAULT, null);
    }
    pAggRegionJobDetails = CacheFactory.getAnyInstance().getRegion(pAggRegionPath
        + "/JOB_DETAILS");
    if (pAggRegionJobDetails == null) {
      pAggRegionJobDetails = RegionUtil.getRegion(pAggRegionPath + "/JOB_DETAILS", Scope.LOCAL,
                                                  DataPolicy.DEFAULT, null);
    }
    // Takes the first comma-separated entry of the BridgeClient loader's endpoints and the text
    // after '=': "ep1=hostA:40404,ep2=hostB:40404" gives "hostA:40404". The region's loader must
    // be a BridgeClient with endpoints set, or construction fails here.
    cmdEndPoints = ((BridgeClient) pAggRegion.getAttributes().getCacheLoader()).getProperties()
                                                                                                 .getProperty("endpoints")
                                                                                                 .split(",")[0].split("=")[1];
    log.info("COMMAND END POINTS: " + cmdEndPoints);

    // Publishes the schema for readers of DEFINITION; FIELDTYPE and NATFIELDTYPE are in the same
    // order as OBJFIELDS and NATFIELDS.
    pAggRegionDefinition.put("OBJFIELDS", objFieldList);
    pAggRegionDefinition.put("KEYFIELDS", new ArrayList<String>(Arrays.asList(keyFields)));
    pAggRegionDefinition.put("AGGFIELDS", new ArrayList<String>(Arrays.asList(aggFields)));
    pAggRegionDefinition.put("NATFIELDS", new ArrayList<String>(Arrays.asList(naturalKeyFields)));
    pAggRegionDefinition.put("FIELDTYPE", objValues);
    pAggRegionDefinition.put("NATFIELDTYPE", natValues);

    String cAggRegionPath = cProps.getProperty("Region");
    log.debug("cAggRegionPath=" + cAggRegionPath);
    cAggRegionJobDetails = CacheFactory.getAnyInstance()
                                                .getRegion(cAggRegionPath + "/JOB_DETAILS");
    if (cAggRegionJobDetails == null) {
      cAggRegionJobDetails = RegionUtil.getRegion(cAggRegionPath + "/JOB_DETAILS", Scope.LOCAL,
                                                  DataPolicy.DEFAULT, null);
    }
  }

  /**
   * Returns a one-element list holding JOBNAME when it is set, otherwise every key of the child
   * JOB_DETAILS region via an OQL keySet query; query exceptions are only printed.
   */
  private List getJobDetails() {
    List jobList = new ArrayList(0);
    if (JOBNAME != null && JOBNAME.length() > 0) {
      jobList.add(JOBNAME);
    } else {
      String cAggRegionPath = cProps.getProperty("Region");
      log.debug("cAggRegionPath=" + cAggRegionPath);
      SelectResults results = null;
      log.info("Query=" + "Select * from " + cAggRegionPath + "/JOB_DETAILS" + ".keySet");
      try {
        results = cAggRegionJobDetails.query("Select * from " + cAggRegionPath + "/JOB_DETAILS"
            + ".keySet");
      } catch (FunctionDomainException e) {
        e.printStackTrace();
      } catch (TypeMismatchException e) {
        e.printStackTrace();
      } catch (NameResolutionException e) {
        e.printStackTrace();
      } catch (QueryInvocationTargetException e) {
        e.printStackTrace();
      }
      jobList = results.asList();
    }
    return jobList;
  }

  /**
   * The worker starts before recoverData so that fetchBuf is drained while runAggregation fills
   * it. The CQs are registered only after recovery, so live events follow replayed data. The
   * worker's loop has no exit, so this method then waits in join.
   */
  public void run() {
    try {
      log.info("Locating Pool RVChildCqPool");
      QueryService qs = PoolManager.find("RVChildCqPool").getQueryService();
      CqAttributesFactory cqf = new CqAttributesFactory();
      // Data CQ events go straight into fetchBuf; the job-detail CQ listener gets the property
      // sets instead.
      cqf.initCqListeners(new CqListener[] { new RVCqListener(fetchBuf) });
      CqAttributes cqa = cqf.create();

      CqAttributesFactory cqf2 = new CqAttributesFactory();
      cqf2.initCqListeners(new CqListener[] { new RVJobCqListener(pProps, cProps) });
      CqAttributes cqa2 = cqf2.create();

      Thread remUpdThread = new Thread(new Runnable() {

        @Override
        public void run() {
          // Each pass starts a fresh local/remote pair, waits for both to end, then starts
          // another; an interrupt is printed and the loop continues.
          Thread lclUpdThread = null, remUpdThread = null;
          for (;;) {
            try {
              lclUpdThread = new Thread(new CqLocalUpdateHProcess(fetchBuf, remoteBuf, pProps,
                                                                  cProps));
              remUpdThread = new Thread(new CqRemoteUpdateHProcess(remoteBuf, true, pProps, cProps));
              lclUpdThread.start();
              remUpdThread.start();
              lclUpdThread.join();
              remUpdThread.join();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }

      });
      remUpdThread.start();
      recoverData();

      log.info("Starting Cache Listener with CQ \"" + DATA_CQ + "\"....");
      CqQuery cq = qs.newCq("RVDataCq", DATA_CQ, cqa);
      cq.execute();

      log.info("Starting Cache Listener with CQ \"" + JOBDETAIL_CQ + "\"....");
      CqQuery cq2 = qs.newCq("RVJobDetailCq", JOBDETAIL_CQ, cqa2);
      cq2.execute();
      remUpdThread.join();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Moves a timestamp to 23:59:59.000 GMT of the same GMT day, so all runs of one day share one
   * history key. Example: 3,600,000 gives 86,399,000, and 90,000,000 gives 172,799,000.
   */
  private long getCOBValue(long validDValue) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeZone(TimeZone.getTimeZone("GMT"));
    cal.setTimeInMillis(validDValue);
    cal.set(Calendar.HOUR_OF_DAY, 23);
    cal.set(Calendar.MINUTE, 59);
    cal.set(Calendar.SECOND, 59);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();

  }

  /**
   * Builds a PURGE request with placeholder portfolio and request ids; its criteria group holds
   * two RDSValuationContext criteria, ValidD and ValuationJobId, each taken from the given context
   * as a string.
   */
  private RequestEntity createPurgePortfolioReq(String job, String portRegion,
                                                RDSValuationContext jobctx) {
    RequestEntity reqEntity = new RequestEntity();
    reqEntity.setPortfolioName("DUMMY");
    reqEntity.setRequestId("DUMMY-REQ");
    reqEntity.setRequestType("PURGE");
    reqEntity.setPortfolioGroupRegion(portRegion);
    QueryEntity queryEntity = new QueryEntity();
    queryEntity.setQueryType(0);
    CriteriaGroupEntity cge = new CriteriaGroupEntity();
    Set criteriaSet = new HashSet(2);
    cge.setCriteriaSetType(0);
    CriteriaEntity cdate = new CriteriaEntity();
    cdate.setEntityName("RDSValuationContext");
    cdate.setFieldName("ValidD");
    cdate.setOperator(5);
    Set valSet = new HashSet(2);
    valSet.add(String.valueOf(jobctx.getValidD()));
    cdate.setFieldValueSet(valSet);
    CriteriaEntity cjob = new CriteriaEntity();
    cjob.setEntityName("RDSValuationContext");
    cjob.setFieldName("ValuationJobId");
    Set valSet2 = new HashSet(2);
    valSet2.add(String.valueOf(jobctx.getValuationJobId()));
    cjob.setFieldValueSet(valSet2);
    criteriaSet.add(cdate);
    criteriaSet.add(cjob);
    cge.setCriteriaSet(criteriaSet);
    queryEntity.setCriteriaGroup(cge);

    reqEntity.setQuery(queryEntity);
    return reqEntity;
  }

  /**
   * Mails a start notice, lets CqFetchHProcess push the context's data into fetchBuf and report
   * how many items it handled, and mails a completion notice only when that count is above zero.
   * The elapsed time covers the fetch, not the worker's later processing.
   */
  public void runAggregation(Properties pProps, Properties cProps, RDSValuationContext ctx,
                             String jobName) throws Exception {
    String sysEnv = GlobalProperties.getProperty("APP.ENV", "DEV");
    String subject = "RVService Process - " + sysEnv;
    System.setProperty("JOBNAME", jobName);
    String startSubject = subject + " "
        + MailHelper.generateSubjectText(pProps.getProperty("Region"), 0, ctx, "Started", 0);
    String body = MailHelper.generateHTMLText(pProps.getProperty("Region"), 0, ctx, "Started", 0,
                                              jobName);
    MailUtil.getInstance().sendMailHtml(startSubject, body);
    long startMillis = System.currentTimeMillis();
    CqFetchHProcess fetcher = new CqFetchHProcess(fetchBuf, ctx, cProps);
    int dataSize = fetcher.run();
    if (dataSize > 0) {
      long endMillis = System.currentTimeMillis();
      body = MailHelper.generateHTMLText(pProps.getProperty("Region"), endMillis - startMillis, ctx,
                                         "Completed", dataSize, jobName);
      System.setProperty("JOBNAME", jobName);
      subject = subject + " "
          + MailHelper.generateSubjectText(pProps.getProperty("Region"), endMillis - startMillis,
                                           ctx, "Completed", dataSize);
      MailUtil.getInstance().sendMailHtml(subject, body);
    }
    long endMillis = System.currentTimeMillis();
    log.info("FINISHED AGGREGATION [" + (endMillis - startMillis) + "]");
  }

  /**
   * For each job, compares the child's run history with the parent's, runs aggregation where a run
   * is new or redone, and stores the parent history back only when that job succeeded.
   */
  private void recoverData() {
    boolean updated = false;
    boolean failure = false;

    SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

    String rollOver = System.getProperty("ROLLOVERDAYS");
    if (rollOver != null) {
      rollOverDays = Integer.valueOf(rollOver);
    }

    List jobs = getJobDetails();
    log.info("JOB LIST[" + jobs + "]");
    for (Object jobObject : jobs) {
      updated = false;
      failure = false;
      String job = (String) jobObject;
      // A job with no parent history starts empty, so its first child entry takes the FIRST RUN
      // branch.
      Object obj = pAggRegionJobDetails.get(job);
      if (obj != null) {
        pJobDetailsData = (TreeMap) obj;
      } else {
        pJobDetailsData = new TreeMap<Long, RDSValuationContext>();
      }
      cJobDetailsData = (TreeMap) (cAggRegionJobDetails.get(job));
      try {
        if (cJobDetailsData != null && cJobDetailsData.size() > 0) {
          for (Map.Entry<Long, RDSValuationContext> entry : cJobDetailsData.entrySet()) {
            Calendar cal = Calendar.getInstance();
            // Child entries are keyed by the exact ValidD, so they are normalised to COB to match
            // parent keys.
            cal.setTimeInMillis(getCOBValue(entry.getValue().getValidD()));
            if (pJobDetailsData != null && pJobDetailsData.size() > 0) {
              RDSValuationContext prevRun = pJobDetailsData.get(cal.getTimeInMillis());
              if (prevRun != null) {
                // A known COB is rerun only when the RDSI differs and the new AsOfD is not
                // earlier; an equal RDSI means the run was already processed.
                if (prevRun.getRDSI() != entry.getValue().getRDSI()) {
                  if (prevRun.getAsOfD() <= entry.getValue().getAsOfD()) {
                    log.info("[RERUN][OLD RUN][" + prevRun.objectAsString() + "]");
                    log.info("[RERUN][NEW RUN][" + entry.getValue().objectAsString() + "]");
                    runAggregation(pProps, cProps, entry.getValue(), job);
                    pJobDetailsData.put(cal.getTimeInMillis(),
                                                                               entry.getValue());
                    updated = true;
                  } else {
                    log.info("[SKIP][OLD RUN][" + entry.getValue().objectAsString() + "]");
                  }
                } else {
                  log.info("[SKIP][ALREADY PROCESSED][" + entry.getValue().objectAsString() + "]");
                }
              } else {

                // A COB with no parent entry is run only if it is later than every processed COB;
                // gaps before the latest are skipped. Example: rollOverDays 2, history {D1,D2},
                // new D3 > D2: D1 is purged first, leaving {D2,D3}.
                long lastKey = pJobDetailsData.lastKey();
                if (cal.getTimeInMillis() > lastKey) {// newer COB than any processed one
                  if (pJobDetailsData.size() >= rollOverDays) {
                    long timeMillis = pJobDetailsData.firstKey();
                    RDSValuationContext purgeCtx = pJobDetailsData.get(timeMillis);
                    log.info("Purge data for [" + job + "][COB:"
                                 + sdf.format(new Date(purgeCtx.getValidD())) + "]");
                    RequestEntity req = createPurgePortfolioReq(job, pAggRegionPath, purgeCtx);
                    PBDataPurgeTask purgePortTask = new PBDataPurgeTask(req);
                    // The purge is issued to the region's command subpath at cmdEndPoints; the
                    // loader is built and not kept, and no further call is made on it here.
                    new CommandTaskLoader(purgePortTask, pAggRegionPath + "/command", cmdEndPoints);
                    pJobDetailsData.remove(timeMillis);
                    log.info("Purged data for [" + job + "][COB:"
                                 + sdf.format(new Date(purgeCtx.getValidD())) + "]");
                  }
                  log.info("[NEXT RUN ][" + entry.getValue().objectAsString() + "]");
                  runAggregation(pProps, cProps, entry.getValue(), job);
                  pJobDetailsData.put(cal.getTimeInMillis(),
                                                                             entry.getValue());
                  updated = true;
                } else {
                  log.info("[SKIP][OLD DATE][" + entry.getValue().objectAsString() + "]");
                }
              }
            } else {
              //APPEND MISSING
              log.info("[FIRST RUN][" + entry.getValue().objectAsString() + "]");
              runAggregation(pProps, cProps, entry.getValue(), job);
              // Once this first put is made, the history is non-empty, so the job's later child
              // entries go through the comparison branches above.
              pJobDetailsData.put(cal.getTimeInMillis(),
                                                                         entry.getValue());
              updated = true;
            }
          }
        }
      } catch (Exception e) {
        // Any exception stops this job's remaining entries and blocks the history write, so the
        // next recovery sees those runs as unprocessed again, including any already aggregated.
        failure = true;
        e.printStackTrace();
      }
      if (updated && !failure) {
        log.info("Adding job " + job + " to JOB_DETAILS region");
        // Only jobs with at least one run and no failure are written back; the stored map is the
        // one mutated above.
        pAggRegionJobDetails.put(job, pJobDetailsData);
        System.gc();
      }
    }
  }

  /**
   * Resolves an external job id to its RDSI by querying the RDSValuationJob region, filtering on
   * SrcSys when given. Example: srcSys "X", jobId "J" gives "... WHERE SrcSys ='X' AND
   * ValuationJobExtId ='J'". A blank id returns -1 without querying.
   */
  private long getJobID(String jobId, String srcSys) {
    long id = -1;
    if (jobId == null || jobId.trim().length() == 0) {
      return id;
    }
    String whereClause = "SELECT RDSI FROM "
        + RVRefDataCache.getInstance().getRegionName("RDSValuationJob");
    if (srcSys != null) {
      whereClause += " WHERE SrcSys ='" + srcSys + "'";
    }
    if (jobId != null && srcSys == null) {
      whereClause += " WHERE ValuationJobExtId ='" + jobId + "'";
    }
    if (jobId != null && srcSys != null) {
      whereClause += " AND ValuationJobExtId ='" + jobId + "'";
    }
    ArrayList<Long> rdsi = DSPClientWrapper.getInstance().executeRDSFullQuery(whereClause);
    // Zero or several matches leave the result at -1.
    if (rdsi.size() == 1) {
      id = rdsi.get(0);
    }
    return id;
  }
}
