/*
 * Hands each gateway batch to one consumer thread through a bounded queue, then blocks the calling
 * gateway thread until the consumer reports whether the batch was stored. When app.use.db is true,
 * the consumer keeps only CREATE and UPDATE events from the configured region. It groups their
 * value lists by valuation context id into GatewayEntity objects and saves each sub-batch through
 * the RV service. Aggregate regions go through saveRegionDataMap, with parent and child region
 * names chosen by REGION_TYPE. Trade regions go through saveRegionData or saveRegionErrData,
 * depending on their error details.
 */
package pb.db.gateway;

import com.gemstone.bp.edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.util.GatewayEvent;
import com.gemstone.gemfire.cache.util.GatewayEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import pb.db.types.GatewayEntity;
import pb.db.types.RegionData;
import pb.db.types.RegionDataMap;
import pb.db.util.RVPersistenceHelper;
import pb.entities.HAggDataEntity;
import pb.entities.HViewDetailEntity;
import pb.utils.PBHelper;

public class DBGatewayListener implements GatewayEventListener, Declarable {
	static Logger log = Logger.getLogger(DBGatewayListener.class.getName());

	/**
	 * Each entry is a whole event list from one processEvents call, not a single event; the list
	 * is taken and emptied by the consumer thread.
	 */
	private ArrayBlockingQueue eventQ = new ArrayBlockingQueue(10, true);
	/** Whether the consumer stored each batch: a batch is acknowledged only once it is stored. */
	private ArrayBlockingQueue savedQ = new ArrayBlockingQueue(1, true);
	/**
	 * Cache definition properties for AGGTEMP; the consumer reads them once at start for the
	 * Region path and the objFields column order.
	 */
	private Properties props = null;
	/**
	 * Written only by the consumer thread; while false, no event is stored and every batch is
	 * still acknowledged, because saved stays true.
	 */
	private boolean bUseDb = false;

	/**
	 * Single consumer that owns entityMap and trdDataMap, so grouping and saving run on one
	 * thread, one batch at a time.
	 */
	private Thread consTh = new Thread(new Runnable() {			
		public void run() {
			try {
				log.info("Running consumer thread...");
				List lstEvents = null;
				ArrayList lstChildKeyAttr = null;
				long ctxId = -1;
				long asOfD = -1;
				long validD = -1;
				String jobName = null;
				// Column positions inside each event's value list; they stay -1 when props is null
				// or objFields lacks the name.
				int jobNameIdx = -1;
				int validDIdx = -1;
				int ctxIdx = -1;
				int asOfDIdx = -1;
				int rvUidIdx = -1;
				int mtmIdx = -1;
				String regionName = null; 
				ArrayList key = null;
				ArrayList pval = null;
				HAggDataEntity entity = null;
				GatewayEvent event = null;
				HashMap entityMap = null;
				HashMap errData = null;
				int numNullRegion = 0;
				
				// Both maps live for the whole thread and are emptied after every batch, so they
				// never mix rows from two batches.
				entityMap = new HashMap(0);
				HashMap trdDataMap = new HashMap(0);
				Properties pbProps=(Properties)RVPersistenceHelper.getAppContext().getBean("propUtil");

				String usedb=pbProps.getProperty("app.use.db");
				log.info("useDb="  + usedb);
				if (usedb != null) {
					if(usedb.equalsIgnoreCase("true")){
						bUseDb = true;
					}
				}

				if (props != null) {
					regionName = props.getProperty("Region");
					log.info("regionName=" + regionName);
					String objFields = props.getProperty("objFields");
					// indexOf gives each field's position, e.g. objFields
					// "RDSValuationJob:ValuationJobName,RDSValuationContext:ValidD" yields
					// jobNameIdx 0 and validDIdx 1.
					List objFieldList = new ArrayList(Arrays.asList(objFields.split(",")));
					jobNameIdx = objFieldList.indexOf("RDSValuationJob:ValuationJobName");
					validDIdx = objFieldList.indexOf("RDSValuationContext:ValidD");
					ctxIdx = objFieldList.indexOf("RDSValuationContext:RDSI");
					asOfDIdx = objFieldList.indexOf("RDSValuationContext:AsOfD");
					rvUidIdx = objFieldList.indexOf("RDSResult:RVUID");
					mtmIdx = objFieldList.indexOf("RDSResult:MTM");
				}

				String regionType = System.getProperty("REGION_TYPE");
				boolean isTrade = regionType.equalsIgnoreCase("TRADE");

				while (true) {
					log.info("Waiting for gateway events...");			
					lstEvents = (List) eventQ.take();
					// Starts true and is ANDed with every save result, so one failed save leaves
					// the whole batch unacknowledged, while a batch with nothing to save is
					// acknowledged.
					boolean saved = true;
					try {
					log.info("Number of events=" + 	lstEvents.size());	    	    
					numNullRegion = 0;

					if (bUseDb) {
						Iterator itr = lstEvents.iterator();
						while (itr.hasNext()) {
							event = (GatewayEvent) itr.next();
							if(isTrade && (event.getOperation().equals(Operation.UPDATE) || event.getOperation().equals(Operation.CREATE))) {
								// Events without a region are only counted and logged, never
								// stored.
								if( event.getRegion() == null) {
									numNullRegion++;
								} else if(event.getRegion().getFullPath().equals(regionName)) {
									key = (ArrayList)event.getKey();
									pval = (ArrayList)event.getDeserializedValue();	
									jobName = (String)pval.get(jobNameIdx);
									validD = (Long)pval.get(validDIdx);
									ctxId = (Long)pval.get(ctxIdx);
									asOfD = (Long)pval.get(asOfDIdx);
									// Error details come from a sub-region of the event's region
									// keyed by the same key, e.g. "/RV/TradeAgg" reads
									// "/RV/TradeAgg/ERROR_DETAILS".
									errData = (HashMap)CacheFactory.getAnyInstance().getRegion(event.getRegion().getFullPath()+
											"/ERROR_DETAILS").get(((ArrayList)event.getKey()));
									log.debug("Trade: ValctxId=" + pval.get(ctxIdx));
									log.debug("Trade RVUID=" + pval.get(rvUidIdx));
									// The first event of a context id fixes that entity's job name
									// and dates; later events with the same id only add rows and
									// error data.
									if(trdDataMap.containsKey(ctxId)) {
										((GatewayEntity)trdDataMap.get(ctxId)).addPKpV(key, pval);
										((GatewayEntity)trdDataMap.get(ctxId)).addTrdErrData(key, errData);
									} else {
										trdDataMap.put(ctxId, new GatewayEntity().setJobName(jobName).setValidD(validD).setAsOfD(asOfD).
												addPKpV(key, pval).addTrdErrData(key, errData).setUidIdx(rvUidIdx).setMtmIdx(mtmIdx));
									}
								}
							} else if (event.getOperation().equals(Operation.UPDATE) || event.getOperation().equals(Operation.CREATE)) {
								if( event.getRegion() == null) {
									numNullRegion++;
								}else if(event.getRegion().getFullPath().equals(regionName)) {
									key =(ArrayList)event.getKey();
									if (!isTrade) {
										entity = (HAggDataEntity)event.getDeserializedValue();
										pval = entity.getPVal();
									} else {
										pval = (ArrayList)event.getDeserializedValue();		
									}
									jobName = (String)pval.get(jobNameIdx);
									validD = (Long)pval.get(validDIdx);
									ctxId = (Long)pval.get(ctxIdx);
									asOfD = (Long)pval.get(asOfDIdx);
									// The child key list travels with the parent key, so the
									// parent and child rows are saved together.
									lstChildKeyAttr = entity.getCKeyList();
									log.debug("Parent UID="+pval.get(rvUidIdx)+":MTM="+pval.get(mtmIdx));
									Iterator chitr = lstChildKeyAttr.iterator();
									while(chitr.hasNext()) {
										HViewDetailEntity cEnt = (HViewDetailEntity) chitr.next();
										log.debug("DB RVUID=" + cEnt.getRvUID());
									}	
									if(entityMap.containsKey(ctxId)) {
										log.debug("ValuationCotextId=" + ctxId  + "Adding to existing GatewayEntity:" +
												entityMap.get(ctxId));
										((GatewayEntity)entityMap.get(ctxId)).addPKpV(key, pval);
										((GatewayEntity)entityMap.get(ctxId)).addPKcK(key, lstChildKeyAttr);
									} else {
										log.debug("Adding to new GatewayEntity:");								
										entityMap.put(ctxId, new GatewayEntity().setJobName(jobName).setValidD(validD).setAsOfD(asOfD).
												addPKpV(key, pval).addPKcK(key, lstChildKeyAttr).setUidIdx(rvUidIdx).setMtmIdx(mtmIdx));
									}
								}

							}
						}					
					}

					log.info("dataMap "+  entityMap.size());
					log.info("trdDataMap "+  trdDataMap.size());
					log.info("NullCount [" + numNullRegion + "]");

					// Empties the list handed in by processEvents once its events are grouped.
					lstEvents.clear();
					
					if(entityMap.size()> 0  && bUseDb) {
						String pRegion = null;
						String cRegion = null;
						// Picks parent and child region names from REGION_TYPE; any other type
						// leaves both null.
						if( "GLOBAL_ISSUER".equals(regionType)) {
							pRegion = "/RV/IssuerAggGlobal";
							cRegion = "/RV/IssuerAgg";
						} else if( "GLOBAL_CPTY".equals(regionType)) {
							pRegion = "/RV/CptyAggGlobal";
							cRegion = "/RV/CptyAgg";
						} else if( "ISSUER".equals(regionType)) {
							pRegion = "/RV/IssuerAgg";
							cRegion = "/RV/TradeAgg";
						} else if( "CPTY".equals(regionType)) {
							pRegion = "/RV/CptyAgg";
							cRegion = "/RV/TradeAgg";
						}
						RegionDataMap regionDataMap = null;
						GatewayEntity gatewayEntity = null;
						for ( Map.Entry m : (Set<Map.Entry>) entityMap.entrySet() ) {
							gatewayEntity = (GatewayEntity) m.getValue();
							log.info("Valuation Context Id="+m.getKey());
							gatewayEntity.print();
							// Dates are formatted in GMT, e.g. a ValidD of 0 becomes "01/01/1970"
							// whatever the server's zone.
							SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy"); 
							f.setTimeZone(TimeZone.getTimeZone("GMT"));
							boolean rv = false;
							// Index bidx of getPKpV pairs with the same index of getPKcK, and each
							// pair is saved as one map.
							for (int bidx = 0; bidx < gatewayEntity.getPKpV().size(); bidx++) {
								log.debug("Start Batch:" + bidx );
								HashMap pkpv = (HashMap) gatewayEntity.getPKpV().get(bidx);
								HashMap cKeyMap = (HashMap) gatewayEntity.getPKcK().get(bidx);
								log.info("persisting data for valctxId: "+m.getKey() + " pkpv="+pkpv.size());
								regionDataMap = new RegionDataMap();
								regionDataMap.setJobName(gatewayEntity.getJobName()).
								setPRgnName(pRegion).
								setCRgnName(cRegion).
								setValuationDt(f.format(new Date(gatewayEntity.getValidD()))).
								setRunDt(new Date(gatewayEntity.getAsOfD())).
								setMarsReqId(String.valueOf(m.getKey())).
								setChildKeyMap(cKeyMap).
								putAll(pkpv); 

								rv = RVPersistenceHelper.getRVService().saveRegionDataMap(regionDataMap); 
								saved &= rv;
								if ( rv){
									log.info("Successfully inserted map with " + regionDataMap.size() + " row(s) of data.");
								}else {
									log.info("Error occured while inserting map with "+regionDataMap.size() + " row(s) of data.");
								}

								// Clears the saved map's contents before the next sub-batch.
								regionDataMap.getChildKeyMap().clear();
								regionDataMap.clear();
								regionDataMap = null;
								log.debug("End Batch:" + bidx );
							}
							gatewayEntity.clear();
						}
						gatewayEntity = null;
					}
					// Cleared even when bUseDb is false or nothing was grouped.
					entityMap.clear();
					
					if(trdDataMap.size()> 0  && bUseDb) {
						RegionData regionData = null;
						GatewayEntity gatewayEntity = null;
						for ( Map.Entry m : (Set<Map.Entry>) trdDataMap.entrySet() ) {
							gatewayEntity = (GatewayEntity) m.getValue();
							log.info("Valuation Context Id="+m.getKey());
							gatewayEntity.print();
							SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy"); 
							f.setTimeZone(TimeZone.getTimeZone("GMT"));
							boolean rv = false;
							for (int bidx = 0; bidx < gatewayEntity.getPKpV().size(); bidx++) {
								log.debug("Start Batch:" + bidx );
								HashMap pkpv = (HashMap) gatewayEntity.getPKpV().get(bidx);
								errData = (HashMap) gatewayEntity.getTrdErrData().get(bidx);
								log.info("persisting data for valctxId: "+m.getKey() + " pkpv="+pkpv.size());
								// Collects the distinct non-null error values; only an empty set
								// sends the rows through the plain save.
								Set s = new HashSet(errData.values());
								s.remove(null);
								regionData = new RegionData();
								if( s.size() == 0) {
									regionData.setJobName(gatewayEntity.getJobName()).
									setRegionName("/RV/TradeAgg").
									setValuationDt(f.format(new Date(gatewayEntity.getValidD()))).
									setRunDt(new Date(gatewayEntity.getAsOfD())).
									setMarsReqId(String.valueOf(m.getKey())).
									putAll(pkpv);
									
									rv = RVPersistenceHelper.getRVService().saveRegionData(regionData); 
									saved &= rv;
									if ( rv){
										log.info("Successfully inserted " + regionData.size() + " row(s) of data.");
									}else {
										log.info("Error occured while inserting "+regionData.size() + " row(s) of data.");
									}
									regionData.clear();
									regionData = null;									
								} else {
									regionData.setJobName(gatewayEntity.getJobName()).
									setRegionName("/RV/TradeAgg").
									setValuationDt(f.format(new Date(gatewayEntity.getValidD()))).
									setRunDt(new Date(gatewayEntity.getAsOfD())).
									setMarsReqId(String.valueOf(m.getKey())).
									setErrData(errData).
									putAll(pkpv);
									// Some rows carry error details, so the rows and their errors
									// are saved together.
									rv = RVPersistenceHelper.getRVService().saveRegionErrData(regionData); 
									saved &= rv;
									if ( rv){
										log.info("Successfully inserted " + regionData.size() + " row(s) of data.");
									}else {
										log.info("Error occured while inserting "+regionData.size() + " row(s) of data.");
									}
									regionData.getErrData().clear();
									regionData.clear();
									regionData = null;
								}
								s.clear();
								s = null;
								log.debug("End Batch:" + bidx );
							}
							gatewayEntity.clear();
						}						
						gatewayEntity = null;
					}
					// Cleared whatever the save results were; a failed batch is regrouped from
					// scratch when the gateway hands it again.
					trdDataMap.clear();
					} catch (RuntimeException e) {
						// the batch is not stored; the queue hands it again
						e.printStackTrace();
						saved = false;
						// Drops partial groupings, so a redelivered batch does not find rows from
						// the failed attempt.
						entityMap.clear();
						trdDataMap.clear();
					}
					// Exactly one result per taken batch; with capacity 1, put blocks until
					// processEvents polls the previous result.
					savedQ.put(saved);
				}
			}catch(InterruptedException e) {
				e.printStackTrace();
			}
		}});

	public DBGatewayListener() {
		props = PBHelper.getCacheDefinitionProps(System.getProperty("AGGTEMP"), false);
		RVPersistenceHelper.init(System.getProperty("AGGTEMP"));
		// Started only after props is set, because run reads props as soon as it begins.
		consTh.start();
	}

	/**
	 * Returns true only when the consumer stored the batch. It returns false when a save failed,
	 * when the consumer thread has stopped, or when the caller is interrupted.
	 */
	public boolean processEvents(List eventsList) {

		try {
			eventQ.put(eventsList);
			Object saved = null;
			// Polls with a one-second timeout instead of blocking, so a consumer that dies
			// mid-batch cannot hang the gateway thread forever.
			while (saved == null && consTh.isAlive()) {
				saved = savedQ.poll(1, TimeUnit.SECONDS);
			}
			if (saved == null) {
				eventQ.clear(); // the consumer has stopped: the batch stays in the gateway's queue
			}
			return Boolean.TRUE.equals(saved);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag so the gateway's own code still sees the interruption.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public void close() {
	}

	public void init(Properties properties) {
	}
}
