/*
 * Wires the aggregation pipeline together. A queue of CQ events feeds the local stage, and a
 * second queue of LocalDataEntity batches feeds the remote stage. run looks up the named client
 * pool and builds listener attributes for two queries: one over the child region that feeds
 * RVCqListener, and one over its JOB_DETAILS subregion using RVJobCqListener. It starts the worker
 * supervisor before executing either query, so events have a consumer.
 */
package pb.db.cq;

import com.gemstone.gemfire.cache.client.PoolManager;
import com.gemstone.gemfire.cache.query.CqAttributes;
import com.gemstone.gemfire.cache.query.CqAttributesFactory;
import com.gemstone.gemfire.cache.query.CqEvent;
import com.gemstone.gemfire.cache.query.CqListener;
import com.gemstone.gemfire.cache.query.CqQuery;
import com.gemstone.gemfire.cache.query.QueryService;

import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import pb.db.types.LocalDataEntity;

public class RVCqHCache implements Runnable {
	static Logger log = Logger.getLogger(RVCqHCache.class.getName());
	private String DATA_CQ_QUERY;
	private String JOBDETAIL_CQ_QUERY;
	private Properties pProps,cProps;	
	
	public RVCqHCache(Properties pProps,Properties cProps) {
		this.pProps=pProps;
		this.cProps=cProps;
		DATA_CQ_QUERY="Select * from "+cProps.getProperty("Region");
		JOBDETAIL_CQ_QUERY="Select * from "+cProps.getProperty("Region")+"/JOB_DETAILS";
		}
	
	public void run() {
		// Both queues hold up to 10000 items with fair ordering; producers wait while a queue is
		// full, so a slow remote stage holds back the listener.
		final ArrayBlockingQueue<CqEvent> fetchBuf=new ArrayBlockingQueue<CqEvent>(10000,true);
		final ArrayBlockingQueue<LocalDataEntity> remoteBuf=new ArrayBlockingQueue<LocalDataEntity>(10000,true);
		try{
			log.info("Locating Pool RVChildCqPool");
	        QueryService qs = PoolManager.find("RVChildCqPool").getQueryService();
			CqAttributesFactory cqaf = new CqAttributesFactory();
			cqaf.initCqListeners(new CqListener[] { new RVCqListener(fetchBuf) });
			final CqAttributes cqaa = cqaf.create();

			CqAttributesFactory cqfSum = new CqAttributesFactory();
			cqfSum.initCqListeners(new CqListener[] { new RVJobCqListener(pProps) });
			final CqAttributes cqas = cqfSum.create();

			Thread localAgg=new Thread(new Runnable(){
				public void run(){
				// Loops forever: once both workers have ended, a new pair is started on the same
				// queues, so items still queued carry over to it.
				while(true)
				{
			         try {
			        	 	

				        	 Thread localUpdate=new Thread(new CqLocalUpdateHProcess(fetchBuf,remoteBuf,pProps,cProps));
				        	 Thread remoteUpdate=new Thread(new CqRemoteUpdateHProcess(remoteBuf,true,pProps,cProps));
							localUpdate.start();
							remoteUpdate.start();
							localUpdate.join();
							remoteUpdate.join();

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
				}
		});
			localAgg.start();
			log.info("Starting Cache Listener with CQ \""+DATA_CQ_QUERY+"\"....");
			CqQuery newCq = qs.newCq("RVDataCq", DATA_CQ_QUERY, cqaa);
			newCq.execute();
			log.info("Starting Cache Listener with CQ \""+JOBDETAIL_CQ_QUERY+"\"....");
			CqQuery newCq2 = qs.newCq("RVJobDetailCq", JOBDETAIL_CQ_QUERY, cqas);
			newCq2.execute();
			// run waits here for as long as the supervisor thread lives; a setup failure is only
			// printed, and then run returns.
			localAgg.join();
			}
			catch(Exception e){
				e.printStackTrace();		
			}	
						
	}

}
