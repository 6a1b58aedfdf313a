/*
 * Copies continuous-query create and update events into a JOB_DETAILS region under the region
 * named by the Region property, creating that region with local scope when the cache does not have
 * it. Other operations are ignored, errors are only logged, and close does nothing.
 */
package pb.db.cq;

import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;
import com.gemstone.gemfire.cache.query.CqEvent;
import com.gemstone.gemfire.cache.query.CqListener;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

public class RVJobCqListener implements CqListener {
    static Logger log = Logger.getLogger(RVJobCqListener.class.getName());
    private Properties props = new Properties();

    /**
     * With this constructor props stays empty, so the Region property is null and the target path
     * becomes "null/JOB_DETAILS".
     */
    public RVJobCqListener() {

    }

    public RVJobCqListener(Properties props) {
        this.props = props;
    }
    @Override
    public void onError(CqEvent aCqEvent) {
        log.info("CQ Error: Event key:" + aCqEvent.getKey() + " Error:" + aCqEvent.getThrowable());
    }

    @Override
    public void onEvent(CqEvent aCqEvent) {

        if ((Operation.CREATE == aCqEvent.getBaseOperation()) || (Operation.UPDATE == aCqEvent.getBaseOperation())) {
            String regionPath = props.getProperty("Region") + "/" + "JOB_DETAILS";
            log.info("Got event with key [" + aCqEvent.getKey() + "]");
            Region aRegion = CacheFactory.getAnyInstance().getRegion(regionPath);
            if (aRegion == null) {
                aRegion = RegionUtil.getRegion(regionPath, Scope.LOCAL, DataPolicy.DEFAULT, null);
            }
            // The event's key and new value are stored unchanged, so an update replaces the
            // earlier entry for the same key.
            aRegion.put(aCqEvent.getKey(), aCqEvent.getNewValue());
        }
    }

    @Override
    public void close() {
    }
}
