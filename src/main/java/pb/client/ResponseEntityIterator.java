package pb.client;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

import pb.entities.ClientRequestEntity;
import pb.entities.CriteriaEntity;
import pb.entities.CriteriaGroupEntity;
import pb.entities.QueryEntity;
import pb.entities.ResponseEntity;
import pb.utils.PropertiesUtil;

/**
 * An Iterator class used to retrieve a number of records at a time
 */
public class ResponseEntityIterator implements Iterator<ResponseEntity> {

    static Logger log = Logger.getLogger(ResponseEntityIterator.class.getName());
    int numOfBatches;
    int recordCount;
    int remainingBatches;
    int batchSize;
    String endPointURL;
    ArrayList keys;
    HashSet fields;
    int fromIndex;
    int toIndex;
    String portFolioName;
    /**
     * Static, so every iterator shares one set; each constructor replaces it, and the last file
     * loaded applies to all instances.
     */
    protected static Properties clientMappingProps = new Properties();

    /**
     * Initializes iterator with fetch size, fields, key set, and endPointURL
     * 
     * @param keys the result set of keys to be iterated
     * @param fields the fields that will be fetched
     * @param propsPath the path to the properties file used to map the result columns
     * @param batchSize the number of records to page
     * @param endPointURL in the format (multiple endpoints allowed): ip:port,ip:port
     */
    public ResponseEntityIterator(HashSet keys, HashSet fields, String propsPath, int batchSize, String endPointURL) {
        this.keys = new ArrayList(keys);
        this.fields = fields;
        this.batchSize = batchSize;
        this.endPointURL = endPointURL;
        recordCount = this.keys.size();
        // Ceiling division: 25 records with batchSize 10 give 2 + 1 = 3 batches. Zero records give
        // 0 batches, so hasNext is false at once. batchSize must be positive.
        numOfBatches = recordCount / this.batchSize;
        numOfBatches += ((recordCount % this.batchSize) > 0) ? 1 : 0;
        remainingBatches = numOfBatches;

        // The first batch ends at the smaller of batchSize and recordCount.
        if (this.batchSize > recordCount) {
            //Fewer records than one batch
            toIndex = recordCount;
        } else {
            toIndex = this.batchSize;
        }
        portFolioName = System.getProperty("user.name");
        try {
            // nanoTime, user and host together tell runs apart; if the host lookup fails, the name
            // stays the plain user name.
            portFolioName = System.nanoTime() + "_" + portFolioName + "@"
                    + InetAddress.getLocalHost().getHostName();

        } catch (Exception e) {
            //Do Nothing
        }
        if (recordCount > 0) {
            log.info("Iterator created with " + numOfBatches + " batches for " + recordCount + " rows");
        } else {
            log.warn("No rows found for iteration");
        }
        loadClientMappingProps(propsPath);
    }

    /**
     * @return true if there are more records, false otherwise
     */
    public boolean hasNext() {
        return (remainingBatches > 0);
    }

    /**
     * @return the batch of records from the server cache
     */
    public ResponseEntity next() {
        HashSet batchKeys = new HashSet(keys.subList(fromIndex, toIndex));

        // After the decrement, a value of 1 means the next call is the last, so its end is set to
        // keys.size(). With 25 records by 10, the ranges are 0-10, 10-20 and 20-25.
        remainingBatches--;
        fromIndex = toIndex;
        if (remainingBatches == 1) {
            //This is the last one
            toIndex = keys.size();
        } else {
            toIndex = toIndex + batchSize;
        }
        //Build a request for this batch of keys
        log.info("Iterating batch no." + (numOfBatches - remainingBatches));
        // A new handler is built for each batch from the stored endpoint string.
        RequestHandler iteratorRH = new RequestHandler(endPointURL);
        ClientRequestEntity subrequest = new ClientRequestEntity();

        // The batch number is 1-based, e.g. the second of three gives "batch.2.of.3." followed by
        // the portfolio name.
        subrequest.setRequestId("batch."+(numOfBatches - remainingBatches)+".of."+numOfBatches+"."+portFolioName);
        subrequest.setPortfolioName("Iterator@" + portFolioName);
        subrequest.setPortfolioGroupRegion(iteratorRH.getCacheRegion());
        subrequest.setRequestType("ITERATOR_DATA_REQUEST");
        QueryEntity query = new QueryEntity();
        query.setFieldIdSet(this.fields);
        CriteriaGroupEntity cge = new CriteriaGroupEntity();
        HashSet critset = new HashSet(0);
        CriteriaEntity ce = new CriteriaEntity();
        ce.setFieldValueSet(batchKeys);
        critset.add(ce);
        cge.setCriteriaSet(critset);
        query.setCriteriaGroup(cge);
        subrequest.setQuery(query);
        ResponseEntity re = iteratorRH.executeAsyncPortfolio(subrequest);
        if(re.getMessage() == null || re.getMessage().length()==0) { 
            re.setMessage(re.getResults().size() + " Records were retrieved.");
        }
        ArrayList<String> resultsKeyColumns = re.getResultsKey();
        ArrayList<String> mappedColumns = new ArrayList<String>(resultsKeyColumns.size());
        for (String resultsKeyColumn : resultsKeyColumns) {
            mappedColumns.add(resultsKeyColumns.indexOf(resultsKeyColumn),
                    clientMappingProps.getProperty(resultsKeyColumn, resultsKeyColumn));
        }
        re.setResultsKey(mappedColumns);
        return re;
    }

    /**
     * Not supported; does nothing
     */
    public void remove() {
    }

    /**
     * @return the # of batches to fetch
     */
    public int getBatchCount() {
        return numOfBatches;
    }

    /**
     * @return the # of records to be retrieved
     */
    public int getRecordCount() {
        return recordCount;
    }
    
    private void loadClientMappingProps(String propsPath) {
        try {
            // An IOException is ignored, leaving the previously loaded shared props in place.
            clientMappingProps = PropertiesUtil.loadProperties(propsPath);
        } catch (IOException e) {
        }
    }
}
