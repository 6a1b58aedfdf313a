/*
 * Forwards create and update events from a continuous query into a shared blocking queue and
 * ignores other operations.
 */
package pb.db.cqseed;

import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.query.CqEvent;
import com.gemstone.gemfire.cache.query.CqListener;

import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

public class RVCqListener implements CqListener {
	static Logger                    log = Logger.getLogger(RVCqListener.class.getName());
	private ArrayBlockingQueue<CqEvent> prodBuf;
	
	public RVCqListener() {
		
	}
	public RVCqListener(ArrayBlockingQueue<CqEvent> buf) {
        prodBuf = buf;
	}
	
	public void close() {

	}

	public void onError(CqEvent aCqEvent) {
		log.info("CQ Error: Event key:" + aCqEvent.getKey() + " Error:" + aCqEvent.getThrowable());
	}

	public void onEvent(CqEvent aCqEvent) {
		Operation queryOp = aCqEvent.getQueryOperation();
		if ((queryOp.isCreate()) || (queryOp.isUpdate())) {
			log.debug("Got event with key [" + aCqEvent.getKey() + "]");

			try {
				// Blocks while the queue is full, holding up CQ delivery; on interrupt the event
				// is dropped and the interrupt flag restored.
				prodBuf.put(aCqEvent);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		} 
	}
}
