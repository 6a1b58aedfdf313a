/*
 * Forwards create and update events from a continuous query into a bounded queue for the local
 * aggregation stage, and ignores other operations such as destroys.
 */
package pb.db.cq;

import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.query.CqEvent;
import com.gemstone.gemfire.cache.query.CqListener;

import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

public class RVCqListener implements CqListener {
    static Logger log = Logger.getLogger(RVCqListener.class.getName());
    private ArrayBlockingQueue<CqEvent> prodBuf;

    /**
     * Leaves the queue unset; onEvent needs the queue supplied by the other constructor.
     */
    public RVCqListener(){}

    public RVCqListener(ArrayBlockingQueue<CqEvent> fetchBuf){
             this.prodBuf=fetchBuf;
    }

    @Override
    public void onError(CqEvent cqEvent) {
        log.info("CQ Error: Event key:" + cqEvent.getKey() + " Error:" + cqEvent.getThrowable());
    }

    @Override
    public void onEvent(CqEvent cqEvent) {
        if (Operation.CREATE == cqEvent.getBaseOperation()
                || Operation.UPDATE == cqEvent.getBaseOperation()) {
            log.debug("Got event with key [" + cqEvent.getKey() + "]");
            try{
            	// Waits on the CQ event thread while the queue is full; if interrupted, the event
            	// is not queued and only the stack trace is printed.
            	prodBuf.put(cqEvent);
            } catch (InterruptedException e)
            {
            e.printStackTrace();
            }
		}
    }

    @Override
    public void close() {

    }
}
