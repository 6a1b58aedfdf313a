/*
 * Forwards each CQ event to the registered observers, passing the event as the argument; errors
 * are only logged.
 */
package pb.client.listener.cq;

import java.util.Observable;

import org.apache.log4j.Logger;

import com.gemstone.gemfire.cache.query.CqEvent;
import com.gemstone.gemfire.cache.query.CqListener;

/** Hands the events of a CQ to its observers. */
public class CqJob extends Observable implements CqListener {

	static Logger log = Logger.getLogger(CqJob.class.getName());

	public void onEvent(CqEvent event) {
		// Observable delivers nothing unless it is marked changed first.
		setChanged();
		notifyObservers(event);
	}

	public void onError(CqEvent event) {
		log.error("CQ error on key " + event.getKey(), event.getThrowable());
	}

	public void close() {
	}
}
