/*
 * Listens to a GemFire cache server through a continuous query and turns new job entries into job
 * events. start connects as a client to the server given as host:port/region, registers the query,
 * and marks the RDSIs of entries already there as processed. It then blocks forever. Each CQ event
 * reaches update through the CqJob observable. update picks one valuation context from the entry
 * and passes it to jobevent.newJobAvailable, unless its RDSI was seen before. The static
 * distributed system and cache are shared by every instance, and both start's finally block and
 * stop tear them down.
 */
package pb.client.listener.cq;

import com.citi.rds.model.risk.RDSValuationContext;
import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.cache.client.PoolFactory;
import com.gemstone.gemfire.cache.client.PoolManager;
import com.gemstone.gemfire.cache.query.CqAttributes;
import com.gemstone.gemfire.cache.query.CqAttributesFactory;
import com.gemstone.gemfire.cache.query.CqEvent;
import com.gemstone.gemfire.cache.query.CqException;
import com.gemstone.gemfire.cache.query.CqListener;
import com.gemstone.gemfire.cache.query.CqQuery;
import com.gemstone.gemfire.cache.query.QueryService;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.distributed.DistributedSystem;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

import pb.client.adapter.CacheJob;
import pb.client.exception.RVClientException;
import pb.client.listener.JobAvailableEvent;
import pb.client.listener.JobListener;

public class CacheCqJobListener extends JobListener implements Observer{

	/**
	 * The "?" is replaced by the region path inside start; for region "/RV/Jobs" the query becomes
	 * "SELECT * FROM /RV/Jobs/JOB_DETAILS". Once replaced, the field holds no "?", so a later
	 * start on the same instance keeps the first region.
	 */
	String cqQuery = "SELECT * FROM ?/JOB_DETAILS";
	String hostName;
	String portNo;
	String cacheRegion;
	private CqJob cqlistener = new CqJob();
	private JobAvailableEvent jobevent;
	/**
	 * RDSIs already turned into events or present at startup; update consults it to drop
	 * duplicates, and Vector's methods are synchronized.
	 */
	private List<Long> processedJobRdsis = new Vector<Long>();
	CqQuery myCq;
	QueryService queryService;
	/**
	 * Static, so every listener instance shares one connection and one cache; start reuses them
	 * while they are still connected.
	 */
	static DistributedSystem ds;
	static Cache cache;
	Pool pool;
	PoolFactory pf;
	static Logger log = Logger.getLogger(CacheCqJobListener.class.getName());

	// make sure the valuation context implementation is loaded before CQ results are deserialized
	static {
		try {
			Class.forName("com.citi.rds.model.risk.RDSValuationContextImpl").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public CacheCqJobListener(JobAvailableEvent jobevent){
		this.jobevent=jobevent;
		cqlistener.addObserver(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void start(Properties props) {
		SelectResults selResults=null;
		String uuid = UUID.randomUUID().toString();
		
		try {
			// The host name makes the generated name unique across machines; if lookup fails, the
			// bare UUID is used. The same suffix names the distributed system, the pool and the
			// CQ.
			uuid=uuid +"@"+InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e1) {
		}
		Properties dsProps = new Properties();		
		dsProps.setProperty("name", "CqClient"+uuid);
		dsProps.setProperty("mcast-port", "0");
		log.debug("Connecting to cache with client props:" + dsProps.toString()+ ": server props: " + props);
		synchronized(this){
			try{
				// Connects only when there is no live connection; if connecting throws, the code
				// falls back to whatever cache instance already exists.
				if(ds==null || !ds.isConnected())
					ds = DistributedSystem.connect(dsProps);
			}catch(Exception e){
				log.debug("A DistributedSystem already exists...using existing one");
				cache=CacheFactory.getAnyInstance();
			}		
				
				
				// If creating a cache fails (for example because one already exists),
				// getAnyInstance returns the existing one instead.
				if(cache==null || cache.isClosed()){
					try{
						cache = CacheFactory.create(ds);
					}catch(Exception e){
						cache=CacheFactory.getAnyInstance();
					}
				}
				
				if(pf==null)
					pf = PoolManager.createFactory();
				// Must run before addServer and the query rewrite, since it sets hostName, portNo
				// and cacheRegion; a non-numeric port then fails in Integer.valueOf outside any
				// catch.
				parseEndpoints(props.getProperty("server"));		
				pf.addServer(hostName,Integer.valueOf(portNo));
				cqQuery = cqQuery.replace("?", cacheRegion);
				// A pool needs subscriptions enabled to deliver CQ events, and the setting must
				// come before pf.create.
				pf.setSubscriptionEnabled(true);	
				if(pool==null)
					pool = pf.create("CQClient-"+uuid);
				if(queryService==null)
					queryService = pool.getQueryService();
				
		}
			CqAttributesFactory cqf = new CqAttributesFactory();
			cqf.initCqListeners(new CqListener[] {cqlistener});
			CqAttributes cqa = cqf.create();
			String cqName= "CQ-"+uuid;
			try {
				myCq = queryService.newCq(cqName,cqQuery, cqa);
				
				// Registers the CQ and returns the matching entries in one step. Each row's
				// "value" is a TreeMap from Long to RDSValuationContext, and every RDSI found is
				// recorded so existing jobs don't fire as new ones.
				selResults = myCq.executeWithInitialResults();
				if(selResults!=null){
					List<com.gemstone.gemfire.cache.query.Struct> rows = selResults.asList();
					for(com.gemstone.gemfire.cache.query.Struct struct : rows){ TreeMap row = (TreeMap) struct.get("value");
							Set<Long> keys= row.keySet();
							for(Long key : keys){
								processedJobRdsis.add(((RDSValuationContext)row.get(key)).getRDSI());
							}
					}
				}
				log.info("Started Job Notification Listener to : "+hostName +":"+portNo+":"+cacheRegion); 
				// Holds the calling thread here; start only leaves by an exception (an interrupt
				// during sleep included), which is wrapped in RVClientException before the finally
				// block runs.
				while(true)
					Thread.sleep(200);
			}catch(Exception e){
				throw new RVClientException("SERVER_OPERATION_ERROR", "Error creating CQ", e);
			} finally {
				// If stopCqs throws here, its RVClientException replaces whatever exception was
				// already propagating.
				try {
					queryService.stopCqs();
				} catch (CqException e) {
					throw new RVClientException("SERVER_OPERATION_ERROR", "Error stopping CQ", e);
				}
				if (cache != null) {
					cache.close();
				}
				if (ds != null) {
					ds.disconnect();
				}
			}
		
	}

	@SuppressWarnings("unused")
	public void update(Observable o, Object handback) {
		CqEvent cqe = (CqEvent)handback;
		if(Operation.DESTROY == cqe.getBaseOperation()){
			log.debug("Destroy called for key:"+cqe.getKey());
		}else{
			TreeMap newValue = (TreeMap) cqe.getNewValue();
			RDSValuationContext rdsVc = null; 
			if(Operation.CREATE == cqe.getBaseOperation()){
				log.debug("Create called for key:"+cqe.getKey());
				rdsVc = (RDSValuationContext) newValue.get(newValue.firstKey());//This is the valuationcontext
			}else if(Operation.UPDATE == cqe.getBaseOperation()){
				log.debug("Upate called for key:"+cqe.getKey());
				Set<Long> keys = newValue.keySet();
				// pick the latest not yet processed valuation context
				for(Long key : keys){
					Long rdsi = ((RDSValuationContext)newValue.get(key)).getRDSI(); 
					if(!processedJobRdsis.contains(rdsi)){
						if(rdsVc==null){
							rdsVc = (RDSValuationContext)newValue.get(key);
						}else if(((RDSValuationContext)newValue.get(key)).getAsOfD() > rdsVc.getAsOfD()){
							rdsVc = (RDSValuationContext)newValue.get(key);
						}
					}
				}

			}
			if(rdsVc!=null){
				CacheJob newJob = CacheJob.createCacheJob((String)cqe.getKey(), rdsVc);
				// The CREATE branch does no RDSI check of its own, so this test is what keeps a
				// CREATE for a known RDSI from firing twice.
				if(!processedJobRdsis.contains(rdsVc.getRDSI())){
					processedJobRdsis.add(rdsVc.getRDSI());
					log.debug("fire event for job:"+newJob);
					jobevent.newJobAvailable(newJob);
				}else
					log.debug("Ignore already processed job: "+newJob);
			}
		} 
    	
	}


	/**
	 * Splits "host1:40404/RV/Jobs" into hostName "host1", portNo "40404" and cacheRegion
	 * "/RV/Jobs", keeping the leading slash. A missing ':' or '/' makes indexOf return -1 and
	 * substring throw. That exception, a null argument or an empty part is wrapped as
	 * CLIENT_CONFIGURATION_ERROR. A region of just "/" is rejected.
	 */
	private void parseEndpoints(String endpoints) {

		try{
			hostName = endpoints.substring(0,endpoints.indexOf(":"));
			portNo = endpoints.substring(endpoints.indexOf(":")+1,endpoints.indexOf("/"));
			cacheRegion = endpoints.substring(endpoints.indexOf("/"),endpoints.length());
			if("".equals(hostName) || "".equals(portNo) || "".equals(cacheRegion) || cacheRegion.length() <= 1){
				throw new Exception("Missing URL values for "+ ("".equals(hostName)?"hostName": ("".equals(portNo)?"portNo":("".equals(cacheRegion) || (cacheRegion.length() <= 1)?"cacheRegion":""))));
			}else{
				log.debug("Setting cache server props: " + hostName + ":" + portNo + ":" + cacheRegion);
			}
		}catch(Exception e){
			throw new RVClientException("CLIENT_CONFIGURATION_ERROR", "Failed to parse Cache Server URL, expected format host:port/regionName", e);
		}

	}

	@Override
	public void stop() {
		
		try {
			myCq.stop();
			myCq.close();
			queryService.stopCqs();

		} catch (CqException e) {
			throw new RVClientException("SERVER_OPERATION_ERROR", "Error stopping listener", e);
		}
		if(cache!=null)
			cache.close();
		if(ds!=null)
			ds.disconnect();
		
	}

}
