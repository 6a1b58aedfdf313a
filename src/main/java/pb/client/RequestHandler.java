package pb.client;

import com.citi.rds.model.risk.RDSValuationContext;
import com.gemstone.bp.edu.emory.mathcs.backport.java.util.Collections;
import com.gemstone.gemfire.addon.command.CommandException;
import com.gemstone.gemfire.addon.command.RVCommandClient;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.Struct;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.log4j.Logger;

import pb.client.adapter.CacheJob;
import pb.client.exception.RVClientException;
import pb.entities.ResponseEntity;

/**
 * Extension of the core Request Handler that encapsulates the client API
 *
 */
public final class RequestHandler extends CoreRequestHandler {

    static Logger log = Logger.getLogger(RequestHandler.class.getName());

    public RequestHandler() {
    }

    public RequestHandler(String endPointURL) {
        this();
        parseEndpoints(endPointURL);
    }

    /**
     * Gets the batch ids and cob dates of the named job on the specified ip:port endpoint
     *
     * @param jobName the name of the job
     * @param endPointURL in the format (multiple endpoints allowed): ip:port,ip:port
     * @return a list of single-entry maps of batchId to cobDate, most recent first
     */
    public synchronized List<Map<Long, Long>> getAvailableCacheJobs(String jobName, String endPointURL) {
        // Delegates to the endpoint overload, so the endpoint is queried on every call; a null
        // list from it is passed on as null rather than an empty list.
        List<CacheJob> jobCacheList = getAvailableCacheJobs(endPointURL);
        if (jobCacheList == null) {
            return null;
        }
        List<Map<Long, Long>> cacheList = new ArrayList<Map<Long, Long>>();
        //Most recent jobs first
        Collections.sort(jobCacheList, new Comparator<CacheJob> () {
            public int compare(CacheJob cacheJob1, CacheJob cacheJob2) {
                // Arguments are compared in reverse, giving descending cob dates: a cobDate of 5
                // sorts before 3.
                return cacheJob2.getCobDate().compareTo(cacheJob1.getCobDate());
            }
        });
        for (int i = 0; i < jobCacheList.size(); i++) {
            CacheJob cacheJob = jobCacheList.get(i);
            if (jobName.equals(cacheJob.getJobName())) { //only get current job
                // Each match gets its own single-entry map, so jobs sharing a batch id still
                // appear as separate list items.
                Map<Long, Long> jobInfo = new HashMap<Long, Long>(1);
                jobInfo.put(cacheJob.getBatchId(), cacheJob.getCobDate());
                cacheList.add(jobInfo);
            }
        }
        return cacheList;
    }

    /**
     * Gets a cache job with id supplied
     *
     * @param jobName the name of the job
     * @param batchId the batch id of the cache Job
     * @param endPointURL the url in the format (multiple allowed): ip:port,ip:port
     * @return the cache job corresponding to the id
     */
    public synchronized CacheJob getAvailableCacheJobs(String jobName, Long batchId, String endPointURL) {
        List<CacheJob> jobCacheList = getAvailableCacheJobs(endPointURL);
        if (jobCacheList == null) {
            return null;
        }
        for (int i = 0; i < jobCacheList.size(); i++) {
            CacheJob cacheJob = jobCacheList.get(i);
            // jobName must be non-null here; the first job matching both name and batch id is
            // returned.
            if (jobName.equals(cacheJob.getJobName())
                    && cacheJob.getBatchId().equals(batchId)) {
                return cacheJob;
            }
        }
        return null;
    }

    /**
     * Finds the CacheJob details of the job. 
     *
     * @param jobName the name of the job
     * @param batchId the batchId of the job
     * @param endPointURL the url in the format (multiple allowed): ip:port,ip:port
     *
     * @return an instance of the CacheJob.
     */
    public synchronized CacheJob findJob(String jobName, Long batchId, String endPointURL) {
        List<CacheJob> jobCacheList = getAvailableCacheJobs(endPointURL);
        if (jobCacheList == null) {
            return null;
        }
        CacheJob cacheJob = null, cacheJobTemp = null;
        for (int i = 0; i < jobCacheList.size(); i++) {
            cacheJobTemp = jobCacheList.get(i);
            // A non-null batchId takes precedence: jobName is then ignored and the first job with
            // that batch id is returned.
            if (null != batchId) {
                if (batchId.equals(cacheJobTemp.getBatchId())) {
                    cacheJob = cacheJobTemp;
                    break;
                }
            } else if (null != jobName && jobName.equals(cacheJobTemp.getJobName())) {
                // Without a batchId, the name match with the greatest asOfDate is kept; on a tie
                // the earlier one stays, since the comparison is strict.
                if (null == cacheJob) {
                    cacheJob = cacheJobTemp;
                } else {
                    if (cacheJobTemp.getAsODate() > cacheJob.getAsODate()) {
                        cacheJob = cacheJobTemp;
                    }
                }
            }
        }
        return cacheJob;
    }

    /** 
     * Gets a list of all the available cache jobs on the specified ip:port endpoint
     *
     * @param endPointURL in the format (multiple endpoints allowed): ip:port,ip:port
     * @return the list of {@code CacheJob}
     */
    public synchronized List<CacheJob> getAvailableCacheJobs(String endPointURL) {
        // Endpoints are re-parsed whenever a URL is given, or when none was parsed yet; a null URL
        // reuses the host and port parsed earlier.
        if (this.hostName == null || endPointURL != null) {
            parseEndpoints(endPointURL);
        }
        String destinations = "end=" + hostName + ":" + portNo;
        String clientId = UUID.randomUUID().toString() + System.nanoTime();
        String cmdRegion = cacheRegion + "/" + "command";
        // One command client is cached per endpoint string; for an existing entry the freshly
        // built client id and destinations go unused.
        if (commandClientMap.get(endPointURL) == null) {
            RVCommandClient commandClient = new RVCommandClient(cmdRegion, clientId, destinations);
            commandClientMap.put(endPointURL, commandClient);
        }

        Object result = null;
        List <CacheJob> cachedJobsList = null;
        try {
            // A cached client's outbox may have been destroyed since its last use, so it is
            // reinitialised before querying.
            if (commandClientMap.get(endPointURL).isOutboxDestroyed()) {
                commandClientMap.get(endPointURL).initOutbox();
            }

            // Each JOB_DETAILS entry maps a job name to a TreeMap of RDSValuationContext; every
            // value in that map becomes one CacheJob carrying the entry key.
            result = commandClientMap.get(endPointURL).query("select key,entry.value from " + cacheRegion + "/"
                    + "JOB_DETAILS" + ".entries entry");

        } catch (CommandException commandEx) {
            // No throws clause is declared, so RVClientException is unchecked and reaches callers
            // without being declared.
            throw new RVClientException("SERVER_OPERATION_ERROR",
                    "Error Querying JobDetails",
                    commandEx);
        }
        // Any other result type leaves the list null, which the overloads above treat as no jobs.
        if (result != null && result instanceof SelectResults) {
            cachedJobsList = new ArrayList<CacheJob>();
            List<Struct> rs = ((SelectResults) result).asList();
            for (Struct struct : rs) {
                for (Object x : ((TreeMap<Long, RDSValuationContext>) struct.get("value")).keySet()) {

                    RDSValuationContext context = ((TreeMap<Long, RDSValuationContext>) struct.get("value")).get(x);
                    cachedJobsList.add(CacheJob.createCacheJob((String) struct.get("key"), context));
                }
            }
        }
        return cachedJobsList;
    }

    /**
     * Gets the portfolio data for the criteria and fields specified
     * 
     * @param searchKeys the criteria map; <i>Map<String fieldName, List<String> fieldValues></i>
     * @param fields the list of the fieldNames to be fetched; <i>List<String></i>
     * @param propsPath the path to the properties file used to initialize the client config props
     * @param endPointURL in the format (multiple endpoints allowed): ip:port,ip:port
     */
    public synchronized ResponseEntity getPortfolioData(Map<String, List<String>> searchKeys, List<String> fields,
            String propsPath, String endPointURL) throws RVClientException {
        if (this.hostName == null || endPointURL != null) {
            parseEndpoints(endPointURL);
        }
        // Mapping props for this endpoint are loaded first; they rename the result columns once
        // the request has run.
        loadClientMappingProps(propsPath, endPointURL);
        try {
            createRequestEntity(searchKeys, fields, endPointURL);
        } catch (RVClientException dte) {
            // RVClientException is rethrown as is to keep its code; anything else is wrapped as
            // CLIENT_OPERATION_ERROR.
            throw dte;
        } catch (Exception ex) {
            throw new RVClientException("CLIENT_OPERATION_ERROR",
                    "Exception creating Request Entity", ex);
        }
        // Null xml makes the overload run the requestEntity field just built by
        // createRequestEntity.
        return getPortfolioData(null, endPointURL);
    }

    /**
     * Executes the request specified in the xml
     *
     * @param xml the request in xml format
     * @param endPointURL in the format (multiple endpoints allowed): ip:port,ip:port
     */
    public synchronized ResponseEntity getPortfolioData(String xml, String endPointURL) throws RVClientException {
        if (this.hostName == null || endPointURL != null) {
            parseEndpoints(endPointURL);
        }
        ResponseEntity responseEntity = null;
        try {

            // With null xml, the requestEntity field from an earlier build is used; the methods
            // are synchronized, so it is not replaced between build and use.
            if (xml != null) {
                // Convert the xml to object...
                requestEntity = parseRequestXML(getXMLRequestXML(xml), endPointURL);
            }
            boolean isInvalidRequest = true;
            // Process the request..
            if (null != requestEntity && validateCacheDataRequest(requestEntity, endPointURL)) {
                // BULKREPLINE matches case-insensitively but ITERATOR_KEY_REQUEST only exactly;
                // both run async as ITERATOR_KEY_REQUEST.
                if ("BULKREPLINE".equalsIgnoreCase(requestEntity.getRequestType()) ||
                        "ITERATOR_KEY_REQUEST".equals(requestEntity.getRequestType())) {

                    requestEntity.setRequestType("ITERATOR_KEY_REQUEST"); //just in case of BULKREPLINE.
                    responseEntity = executeAsyncPortfolio(requestEntity);

                } else if ("PRICING".equalsIgnoreCase(requestEntity.getRequestType())) {
                    // Async...
                    responseEntity = executeAsyncPortfolio(requestEntity);
                } else {
                    // this is SYNC
                    responseEntity = executeSyncPortfolio(requestEntity, endPointURL);
                }

                if (requestEntity.getDataAdapter() != null && requestEntity.getDataAdapter().isValid()) {
                    // DataAdapter is specified...
                    String dataAdapterName = requestEntity.getDataAdapter().getName();
                    log.info("DataAdapter specified: " + dataAdapterName);
                    processExtractData(requestEntity.getDataAdapter(), responseEntity);

                }
                // A default message counting the results is set only when none was given.
                if(responseEntity.getMessage() == null || responseEntity.getMessage().length()==0) { 
                    responseEntity.setMessage(responseEntity.getResults().size() + " Records were retrieved.");
                }
                isInvalidRequest = false;
            }
            // A null request or failed validation yields an Error response rather than an
            // exception.
            if (isInvalidRequest) {
                responseEntity = new ResponseEntity();
                responseEntity.setMessage("The Request is Invalid");
                responseEntity.setStatus("Error");
            }

        } catch (Exception ce) {
            throw new RVClientException("CLIENT_OPERATION_ERROR",
                    "Exception getting Portfolio Data", ce);
        }

        // This runs outside the try, so the invalid-request response is mapped too; it relies on
        // mapping props having been loaded for endPointURL. Unmapped columns keep their own name.
        ArrayList<String> resultsKeyColumns = responseEntity.getResultsKey();
        ArrayList<String> mappedColumns = new ArrayList<String>(resultsKeyColumns.size());
        for (String resultsKeyColumn : resultsKeyColumns) {
            mappedColumns.add(clientMappingPropsMap.get(endPointURL).getProperty(resultsKeyColumn, resultsKeyColumn));
        }
        responseEntity.setResultsKey(mappedColumns);

        return responseEntity;
    }

    /**
     * Gets the portfolio data for the criteria and fields specified
     * 
     * @param searchKeys the criteria map; <i>Map<String fieldName, List<String> fieldValues></i>
     * @param fields the list of the fieldNames to be fetched; <i>List<String></i>
     * @param fetchSize the number of records to page
     * @param propsPath the path to the properties file used to initialize the client config props
     * @param endPointURL in the format (multiple endpoints allowed): ip:port,ip:port
     */
    public synchronized ResponseEntityIterator getPortfolioDataIterator(Map<String, List<String>> searchKeys, List<String> fields, int fetchSize, String propsPath,
            String endPointURL) throws RVClientException {
        if (this.hostName == null || endPointURL != null) {
            parseEndpoints(endPointURL);
        }
        // fetchSize must lie between 1 and MAXTRADECOUNT inclusive; it is checked before any props
        // are loaded or a request is built.
        if (fetchSize <= 0 || fetchSize > MAXTRADECOUNT) {
            throw (new RVClientException("CLIENT_CONFIGURATION_ERROR",
                    "Invalid batch size specified for Iteration:" + fetchSize + ", should be between 1 and " + MAXTRADECOUNT));
        }
        loadClientMappingProps(propsPath, endPointURL);
        try {
            createRequestEntity(searchKeys, fields, endPointURL);
        } catch (RVClientException dte) {
            throw dte;
        } catch (Exception ex) {
            throw new RVClientException("CLIENT_OPERATION_ERROR",
                    "Exception creating Request Entity", ex);
        }
        // This forces a key-only request; the iterator then fetches field data for those keys one
        // batch at a time.
        requestEntity.setRequestType("ITERATOR_KEY_REQUEST");
        ResponseEntity keysResponse = getPortfolioData(null, endPointURL);
        return new ResponseEntityIterator(keysResponse.getResults(), requestEntity.getQuery().getFieldIdSet(), propsPath, fetchSize,
                endPointURL);
    }
}
