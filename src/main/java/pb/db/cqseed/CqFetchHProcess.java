/*
 * Seeds a queue of events with the current entries of one valuation context. run opens the region
 * named by the Region property, creating it with local scope when the cache lacks it, and queries
 * the region's keys whose job id and valid date match valCtx. It then fetches the matching entries
 * through getAll, one enumerated batch at a time, and puts each key and value onto prodBuf as an
 * RVCqEvent, so consumers of the CqEvent queue can take seeded rows like live events. run returns
 * how many keys matched.
 */
package pb.db.cqseed;

import com.citi.rds.model.risk.RDSValuationContext;
import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;
import com.gemstone.gemfire.cache.query.CqEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import pb.db.types.RVCqEvent;
import pb.utils.PBArrayBatchEnumerator;

public class CqFetchHProcess {
    static Logger log = Logger.getLogger(CqFetchHProcess.class.getName());
    Properties cProps;
    ArrayBlockingQueue<CqEvent> prodBuf;
    RDSValuationContext valCtx;
    String regionType = null;
    boolean isIssuer = false;

    CqFetchHProcess(ArrayBlockingQueue<CqEvent> prodBuf, RDSValuationContext valCtx, Properties cProps) {
        this.prodBuf = prodBuf;
        this.valCtx = valCtx;
        this.cProps = cProps;
    }

    public int run() throws Exception {

        ArrayList keySet;
        String query;
        int recordCount = 0;
        int arrayLimit = 10000;
        ArrayList internalArray = null;

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));


        Region aRegion = CacheFactory.getAnyInstance().getRegion(cProps.getProperty("Region"));
        if (aRegion == null) {
            aRegion = RegionUtil.getRegion(cProps.getProperty("Region"), Scope.LOCAL, DataPolicy.DEFAULT, null);
        }
        ArrayList<String> keyNames = new ArrayList<>(Arrays.asList(cProps.getProperty("naturalKeyFields").split(",")));
        // Region keys are lists ordered like the comma-separated naturalKeyFields, so indexOf
        // gives each field's position inside a key; for example
        // naturalKeyFields=A,RDSValuationContext:ValidD,RDSValuationContext:ValuationJobId gives
        // validDIdx 1 and vjIdx 2.
        int validDIdx = keyNames.indexOf("RDSValuationContext:ValidD");
        int vjIdx = keyNames.indexOf("RDSValuationContext:ValuationJobId");

        // Select the keys whose valuation job id and valid date match the context
        query = "Select * from " + aRegion.getFullPath() + ".keySet k "
                + "WHERE k.get(" + vjIdx + ") in SET(" + valCtx.getValuationJobId() + "L) and k.get(" + validDIdx + ") in SET(" + valCtx.getValidD() + "L)";
        // The L suffixes make the job id and valid date long literals in the query text.
        log.info("Query=" + query);

        keySet = (ArrayList) aRegion.query(query).asList();
        // The returned count is the number of matching keys, taken before any fetch, not the
        // number of events queued.
        int localCount = keySet.size();

        PBArrayBatchEnumerator batchEnum = new PBArrayBatchEnumerator(keySet, arrayLimit);
        ArrayList<ArrayList> currBatch = null;
        Map<ArrayList, ArrayList> currBatchFetched = null;
        String pKey = null;
        while (batchEnum.hasMoreElements()) {
            currBatch = (ArrayList<ArrayList>) batchEnum.nextElement();
            log.info("GETALL FROM REGION-START");
            currBatchFetched = aRegion.getAll(currBatch);
            for (Map.Entry<ArrayList, ArrayList> currEntry : currBatchFetched.entrySet()) {
                // put blocks while prodBuf is full, so seeding runs no faster than the consumer
                // drains the queue.
                prodBuf.put((new RVCqEvent()).setKey((ArrayList) currEntry.getKey()).setNewValue(currEntry.getValue()));
            }
            log.info("GETALL FROM REGION-DONE:" + batchEnum.getCurrentCount());
        }

        return localCount;
    }
}
