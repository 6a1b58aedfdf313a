/*
 * Only logs batch sizes. processEvents starts a short-lived thread that puts the list on a
 * ten-slot queue and returns true at once, while one consumer thread takes each list and logs how
 * many events it holds.
 */
package pb.db.gateway;

import com.gemstone.bp.edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.util.GatewayEventListener;

import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SimpleGatewayListener implements GatewayEventListener, Declarable {
	static Logger log = Logger.getLogger(SimpleGatewayListener.class.getName());
	private ArrayBlockingQueue eventQ = new ArrayBlockingQueue(10, true);
	private Thread consTh = new Thread(new Runnable() {			
		public void run() {
			try {	
				while (true) {
					log.info("Waiting for gateway events...");			
					List lstEvents = (List) eventQ.take();
					log.info("Number of events=" + 	lstEvents.size());	    	    
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}});

	public SimpleGatewayListener() {
		consTh.start();
	}
	public boolean processEvents(final List gatewayEvents) {
		// put blocks while the queue holds ten lists, so it runs on its own thread and the gateway
		// call never waits.
		class GatewayThread extends Thread {
			public void run() {
				try {
					eventQ.put(gatewayEvents);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}					
			}
		}
		new GatewayThread().start();	
		log.info("Received #events=" + gatewayEvents.size());
		// Acknowledges every batch at once, before the consumer has even taken it.
		return true;			
	}
	public void close() {

	}
	public void init(Properties properties) {
	}
}
