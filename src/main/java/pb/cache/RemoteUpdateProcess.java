/*
 * Takes batches of locally built region data from a blocking queue and writes them into the
 * distributed cache regions under the configured region path. For each batch, run reconnects if
 * needed and finds or creates the main, DETAILS, ERROR_DETAILS and RERUN_DETAILS regions. It then
 * reads the stored main-region rows for the batch keys in chunks, fills gaps in the new rows from
 * them, stamps valuation-context columns and can assign RVUID seeds. Finally it puts details,
 * error details and main rows in chunks and clears the local maps. processPurgeList chains a fetch
 * stage, a local update stage and another instance of this class through single-slot queues.
 */
package pb.cache;

import com.citi.rds.model.risk.RDSValuationContext;
import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;
import com.gemstone.gemfire.distributed.DistributedSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import pb.entities.RegionDataEntity;
import pb.entities.ViewDetailEntity;
import pb.utils.PBArrayBatchEnumerator;
import pb.utils.PBHashBatchEnumerator;
import pb.utils.SeedWrapper;

/**
 * Runnable consumer: one instance keeps serving its queue until it takes an entity whose local
 * region is null, or until any exception ends the loop.
 */
public class RemoteUpdateProcess implements Runnable {
	
	static Logger log = Logger.getLogger(RemoteUpdateProcess.class.getName());
	/**
	 * Queue shared with the producing stage; take() blocks the thread until a batch arrives.
	 */
	ArrayBlockingQueue<RegionDataEntity> 					conBuf 		  		 = null;
	/**
	 * The four local maps are replaced by the maps of each taken entity and cleared once that
	 * batch has been written.
	 */
	HashMap<ArrayList<Object>, ArrayList<Object>>			localRegion			 = null;	
	HashMap<ArrayList<Object>, ArrayList<Object>>			localRegionDetails	 = null;
	HashMap<ArrayList<Object>, ArrayList<Object>>			localReRunRegionDetails	 = null;
	HashMap<ArrayList<Object>, HashMap<String,ArrayList<Object>>>		localErrorRegion	 = null;
	/**
	 * Region handles are looked up again for every batch, after the connection check, so they
	 * belong to the current cache.
	 */
	Region 												aggRegion			 = null;
	Region 												aggRegionDetails	 = null;
	Region 												aggErrorRegionDetails= null;
	Region 												aggReRunRegionDetails= null;
	/**
	 * Root path from the "Region" property; the detail regions are this path plus "/DETAILS",
	 * "/ERROR_DETAILS" and "/RERUN_DETAILS".
	 */
	String 												aggRegionPath	 	 = null;
	boolean                                             aggregate            = true;
	
	Properties 											props				 	  = null;
	/**
	 * Maps each aggFields name to its position in objFields, e.g. objFields "A,B,C" with aggFields
	 * "C" gives {C=2}; a name not in objFields maps to -1.
	 */
	HashMap<String, Integer>                   			aggFieldIdx 	     	  = new HashMap<String, Integer>(0);
	
	int                                          		countIndex           = -1;
    int                                          		errorCountIndex      = -1;
    int                                          		tradeErrorCountIndex = -1;
	
	/**
	 * Column positions in a row list; -1 means objFields lacks the column and run skips stamping
	 * it.
	 */
	int                                          		valCtxIndex          = -1;
	int                                          		valCtxAsOfD          = -1;
	int                                          		rvUID                = -1;
	/**
	 * Chunk size for every getAll and putAll, default 5000, replaced by the PUTBATCHSIZE system
	 * property when it parses as an int.
	 */
	int                                                 PUTBATCHSIZE         = 5000;
	/**
	 * Row count of the last written batch; -1 before the first batch and after a failure, read
	 * through getKeyCount.
	 */
	int 		                                        keyCount            = -1;
	
	/**
	 * Needs "Region", "objFields" and "aggFields" in props; a missing list property makes split
	 * throw on null.
	 */
	public RemoteUpdateProcess(ArrayBlockingQueue<RegionDataEntity> conBuf, boolean aggregate, Properties props) {
		
		this.conBuf = conBuf;
		this.props = props;
		this.aggRegionPath = props.getProperty("Region");
		// Split on bare commas with no trimming, so "A, B" yields " B", which indexOf will not
		// match.
		String[] objFields = props.getProperty("objFields").split(",");
		String[] aggFields = props.getProperty("aggFields").split(",");
		
		ArrayList<String> objFieldsList = new ArrayList<String>(Arrays.asList(objFields));
		for (String aggField : aggFields) {
			aggFieldIdx.put(aggField, objFieldsList.indexOf(aggField));
		}
		this.aggregate = aggregate;
		this.countIndex           =objFieldsList.indexOf("RDSResult:COUNT");
	    this.errorCountIndex      =objFieldsList.indexOf("RDSResult:ERRORCOUNT");
	    this.tradeErrorCountIndex =objFieldsList.indexOf("RDSResult:TRADEERRORCOUNT");

	    this.valCtxIndex          =objFieldsList.indexOf("RDSValuationContext:RDSI");
        this.valCtxAsOfD          =objFieldsList.indexOf("RDSValuationContext:AsOfD");
        this.rvUID                =objFieldsList.indexOf("RDSResult:RVUID");
        // A PUTBATCHSIZE value that is not a number is ignored and the default of 5000 stays.
        String putBatchSize = System.getProperty("PUTBATCHSIZE");
        if(putBatchSize != null){
        	try{
        	   this.PUTBATCHSIZE = Integer.parseInt(putBatchSize);
        	}catch(Exception ex){
        		
        	}
        }
	}
	
	/**
	 * Combines the aggregate columns of target with the stored row in place and returns target, or
	 * null when the row lengths differ. Double.MAX_VALUE marks a value as absent: an absent new
	 * value takes the stored one, an absent stored value leaves target alone, and otherwise the
	 * result is stored+new or stored-new, e.g. stored 10, new 3, add false gives 7. Pairs with a
	 * null side are not touched.
	 */
	private ArrayList<Object> aggregateObjects(ArrayList<Object> target, ArrayList<Object> toBeDeleted, boolean add) {
		ArrayList<Object> result = target;
		if (target.size() != toBeDeleted.size())
			return null;
		Double previousValue;
		Double nextValue;
		for (int index : aggFieldIdx.values()) {
			previousValue = (Double) toBeDeleted.get(index);
			nextValue = (Double) target.get(index);
			if (previousValue != null && nextValue != null) {
				if(nextValue == Double.MAX_VALUE) {
					target.set(index, previousValue);
				} else if(previousValue == Double.MAX_VALUE) {
					
				}
				else {
					if(add) {
						target.set(index, previousValue + nextValue);
					}
					else {
						target.set(index, previousValue - nextValue);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Fills each aggregate column of the new row (target) from the stored row where the new value
	 * is null or Double.MAX_VALUE; every other column keeps the new value, e.g. new [x, null] and
	 * stored [y, 4.0] with index 1 give [x, 4.0]. Returns target itself, or null on a length
	 * mismatch.
	 */
	private ArrayList<Object> mergeObjects(ArrayList<Object> target, ArrayList<Object> toBeDeleted) {
		ArrayList<Object> result = target;
		if (target.size() != toBeDeleted.size())
			return null;
		Double previousValue;
		Double nextValue;
		for (int index : aggFieldIdx.values()) {
			previousValue = (Double) toBeDeleted.get(index);
			nextValue = (Double) target.get(index);
			if(nextValue == null || nextValue == Double.MAX_VALUE) {
				target.set(index, previousValue);
			}
			else if(previousValue == null || previousValue == Double.MAX_VALUE) {
			}
		}
		return result;
	}
	
	/**
	 * Merges source lists into target per key; equality follows ViewDetailEntity.equals. An equal
	 * entry already present is replaced only when the incoming one is an error, which also moves
	 * it to the list end. A key new to target takes the source list object itself.
	 */
	private HashMap<Long, ArrayList<ViewDetailEntity>> mergeValCntxMap(HashMap<Long, ArrayList<ViewDetailEntity>> source,
			HashMap<Long, ArrayList<ViewDetailEntity>> target) {
		for(java.util.Map.Entry<Long, ArrayList<ViewDetailEntity>> eachEntry : source.entrySet()) {
			if(target.containsKey(eachEntry.getKey())) {
				ArrayList<ViewDetailEntity> targetList = target.get(eachEntry.getKey());
				for(ViewDetailEntity eachViewEntry : eachEntry.getValue()) {
					int index = targetList.indexOf(eachViewEntry);
					if(index == -1) {
						targetList.add(eachViewEntry);
					}
					else if(eachViewEntry.getIsError()) {
						targetList.remove(index);
						targetList.add(eachViewEntry);
					}
				}
				target.put(eachEntry.getKey(), targetList);
			}
			else {
				target.put(eachEntry.getKey(), eachEntry.getValue());
			}
		}
		return target;
	}
	
	/**
	 * Removes from each target list every entry equal to one in the matching source list; source
	 * keys missing from target are ignored, and emptied lists stay under their keys.
	 */
	private HashMap<Long, ArrayList<ViewDetailEntity>> purgeValCntxMap(HashMap<Long, ArrayList<ViewDetailEntity>> target,
			HashMap<Long, ArrayList<ViewDetailEntity>> source) {
		for(java.util.Map.Entry<Long, ArrayList<ViewDetailEntity>> eachEntry : source.entrySet()) {
			if(target.containsKey(eachEntry.getKey())) {
				ArrayList<ViewDetailEntity> targetList = target.get(eachEntry.getKey());
				targetList.removeAll(eachEntry.getValue());
				target.put(eachEntry.getKey(), targetList);
			}
		}
		return target;
	}

	/**
	 * Totals the entries of all lists; one entry can add to both error counts, e.g. lists of 3 and
	 * 1 entries with one error that is also a trade failure give (4, 1, 1).
	 */
	private CountHolder getCount(HashMap<Long, ArrayList<ViewDetailEntity>> toBeUsedMap) {
		int count = 0;
		int errorCount = 0;
		int tradeErrorCount = 0;
		for(java.util.Map.Entry<Long, ArrayList<ViewDetailEntity>> eachEntry : toBeUsedMap.entrySet()) {
			count += eachEntry.getValue().size();
			for(ViewDetailEntity eachViewEntry : eachEntry.getValue()) {
				if(eachViewEntry.getIsError()) {
					errorCount++;
				}
				if(eachViewEntry.getIsTradeFailure()) {
					tradeErrorCount++;
				}
			}
		}
		return new CountHolder(count,errorCount,tradeErrorCount);
	}
	
	/**
	 * Value triple returned by getCount; the no-arg constructor leaves all three counts at zero.
	 */
	class CountHolder {
		private int count;
		private int errorCount;
		private int tradeErrorCount;
		
		public CountHolder() {
			count = 0;
			errorCount = 0;
		}

		public CountHolder(int count, int errorCount, int tradeErrorCount) {
			this.count = count;
			this.errorCount = errorCount;
			this.tradeErrorCount = tradeErrorCount;
		}

		public int getCount() {
			return count;
		}

		public int getErrorCount() {
			return errorCount;
		}

		public int getTradeErrorCount() {
			return tradeErrorCount;
		}
		
		
	}

	
	public void run() {
		while(true){
			try {
				// Blocks until the producer hands over the next batch; an interrupt lands in the
				// catch below and ends the thread.
				RegionDataEntity dataEntity = conBuf.take();
				// an entity without a local region marks the end of the stream
				if(dataEntity.getLocalRegion() == null) break;
				long start = System.currentTimeMillis();
				HashMap<ArrayList<Object>,HashMap<String,ArrayList<Object>>> toBeRemovedData = new HashMap<ArrayList<Object>, HashMap<String,ArrayList<Object>>>(0);
				HashSet<ArrayList<Object>> keysToRemoved = new HashSet<ArrayList<Object>>(0);
			    localRegion 			= dataEntity.getLocalRegion();
			    localReRunRegionDetails = dataEntity.getLocalReRunRegionDetails();
			    localRegionDetails 		= dataEntity.getLocalRegionDetails();
			    localErrorRegion 		= dataEntity.getLocalErrorRegion();
				
				if(!CacheFactory.getAnyInstance().getDistributedSystem().isConnected()){
					log.info("DS IS CLOSED...RECONNECTING");
					// Reconnects with this stage's props and creates a new cache, so the region
					// lookups that follow run against the new instance.
					CacheFactory.create(DistributedSystem.connect(props));
					log.info("DS IS CONNECTED.");
				}
			    aggRegion    = CacheFactory.getAnyInstance().getRegion(aggRegionPath);
			    if(aggRegion == null){
			    	// A region the cache does not have is created with local scope and the default
			    	// data policy.
			    	aggRegion = RegionUtil.getRegion(aggRegionPath,Scope.LOCAL, DataPolicy.DEFAULT, null);
			    }
			    aggRegionDetails    = CacheFactory.getAnyInstance().getRegion(aggRegionPath+"/DETAILS");
			    if(aggRegionDetails == null){
			    	aggRegionDetails = RegionUtil.getRegion(aggRegionPath+"/DETAILS", Scope.LOCAL, DataPolicy.DEFAULT, null);
			    }
			    aggErrorRegionDetails    = CacheFactory.getAnyInstance().getRegion(aggRegionPath+"/ERROR_DETAILS");		    
			    if(aggErrorRegionDetails == null){
			    	aggErrorRegionDetails =  RegionUtil.getRegion(aggRegionPath+"/ERROR_DETAILS", Scope.LOCAL, DataPolicy.DEFAULT, null);
			    }
			    aggReRunRegionDetails    = CacheFactory.getAnyInstance().getRegion(aggRegionPath+"/RERUN_DETAILS");	
			    if(aggReRunRegionDetails == null){
			    	aggReRunRegionDetails =  RegionUtil.getRegion(aggRegionPath+"/RERUN_DETAILS", Scope.LOCAL, DataPolicy.DEFAULT, null);
			    }
			    HashMap<ArrayList<Object>, ArrayList<Object>> aggResults = new HashMap<ArrayList<Object>, ArrayList<Object>>();  
			    Map<ArrayList<Object>, HashMap<String, ArrayList<Object>>> aggErrors = new HashMap<ArrayList<Object>,HashMap<String, ArrayList<Object>>>();
			    // Copies the batch keys into a list so they can be fetched PUTBATCHSIZE at a time;
			    // results from all chunks gather in aggResults.
			    PBArrayBatchEnumerator batchEnum = new PBArrayBatchEnumerator(Collections.list(Collections.enumeration(localRegion.keySet())), PUTBATCHSIZE );
			    ArrayList<ArrayList<Object>> innerKeyList = null;
			    while(batchEnum.hasMoreElements()){
			    	innerKeyList = batchEnum.nextElement();
			    	log.info("GETALL FROM REGION-START");
			    	aggResults.putAll(aggRegion.getAll(innerKeyList));
			    	aggErrors.putAll(aggErrorRegionDetails.getAll(innerKeyList));
			    	log.info("GETALL FROM REGION-DONE");
			    }
			    for(ArrayList<Object> targetKey : localRegion.keySet()) {
			    	ArrayList<Object> aggDetail = aggResults.get(targetKey);
			    	if(aggDetail != null) {
				    		// Only keys that already have a stored row are merged; if the lengths
				    		// differ mergeObjects returns null and the new row is kept as it came.
				    		aggDetail =  mergeObjects(localRegion.get(targetKey),aggDetail);
				    	if(aggDetail != null) {
				    		if(valCtxIndex != -1)
				    			aggDetail.set(valCtxIndex, dataEntity.getValCtx().getRDSI());
				    		if(valCtxAsOfD != -1)		
				    			aggDetail.set(valCtxAsOfD, dataEntity.getValCtx().getAsOfD());
				    		// Replacing the value of an existing key is not a structural change,
				    		// so this put inside the keySet loop does not throw
				    		// ConcurrentModificationException.
				    		localRegion.put(targetKey, aggDetail);
				    	}
			    	}
			    }
			    keyCount = localRegion.size();
			    SeedWrapper wrapper = null;
			    if(rvUID != -1){
			    	log.info("seed size="+localRegion.size());
			    	// Sized to the row count so each row in the batch draws one seed from the
			    	// "/RV/TradeAgg" sequence into its RVUID column.
			    	wrapper = new SeedWrapper("/RV/TradeAgg",localRegion.size());
			    	for(ArrayList<Object> targetKey : localRegion.keySet()) {
				    	ArrayList<Object> targetDetail = localRegion.get(targetKey);
				    	if(wrapper!= null)
				    		targetDetail.set(rvUID, wrapper.getNextSeed());
				    	else
				    		log.info("Unable to set RVUID for trade:" + targetKey);
				    }
			    }
			    // Detail rows and error details are written before the main rows, each in
			    // PUTBATCHSIZE chunks of its map.
			    PBHashBatchEnumerator putBatchEnum = new PBHashBatchEnumerator(localRegionDetails, PUTBATCHSIZE );
			    HashMap<ArrayList<Object>, ArrayList<Object>> batch 			= null;
				while(putBatchEnum.hasMoreElements()) {
			  		batch = putBatchEnum.nextElement();
			  		
			  		log.info("PUTALL INTO REGION DETAILS-START");
			  		aggRegionDetails.putAll(batch);
			  		log.info("PUTALL INTO REGION DETAILS-DONE");
				}
				putBatchEnum = new PBHashBatchEnumerator(localErrorRegion, PUTBATCHSIZE );
			    while(putBatchEnum.hasMoreElements()) {
			  		batch = putBatchEnum.nextElement();
			  		log.info("PUTALL INTO REGION ERROR DETAILS-START");
			  		aggErrorRegionDetails.putAll(batch);
			  		log.info("PUTALL INTO REGION ERROR DETAILS-DONE");
				}
				putBatchEnum = new PBHashBatchEnumerator(localRegion, PUTBATCHSIZE );
			    while(putBatchEnum.hasMoreElements()) {
			    	batch = putBatchEnum.nextElement();
			    	log.info("PUTALL INTO REGION-START");
			    	aggRegion.putAll(batch);
			    	log.info("PUTALL INTO REGION-DONE");
				}
				// Empties the entity's maps and the fetched copies so the next batch starts from
				// nothing.
				localRegion.clear();
				localRegionDetails.clear();
				localErrorRegion.clear();
				aggResults.clear();
				aggErrors.clear();
				localReRunRegionDetails.clear();
				log.info("REMOTE UPDATE TIME ["+(System.currentTimeMillis() - start)+"ms]");
				toBeRemovedData.clear();
				keysToRemoved.clear();
				Runtime.getRuntime().runFinalization();
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
				// Any failure marks keyCount -1 and stops this consumer; batches still queued are
				// not taken.
				keyCount = -1;
				break;
			}
		}
	}
	
	/**
	 * Wires four threads through fair queues of capacity one, so each stage can hand on at most
	 * one item before it blocks. The last stage is a new instance of this class with aggregate
	 * false and the same props. Returns once all four threads have ended; an exception here is
	 * only printed.
	 */
	public void processPurgeList(HashMap<Long,HashMap<Long,ArrayList<Long>>> purgeMap,RDSValuationContext valCtx) {
		ArrayBlockingQueue<HashMap<Long, com.gemstone.gemfire.cache.Region>> q1 = new ArrayBlockingQueue<HashMap<Long, com.gemstone.gemfire.cache.Region>>(1, true);
		ArrayBlockingQueue<pb.entities.AllDataEntity> q2 = new ArrayBlockingQueue<pb.entities.AllDataEntity>(1, true);
		ArrayBlockingQueue<RegionDataEntity> q3 = new ArrayBlockingQueue<RegionDataEntity>(1, true);
		try {
			Thread t[] = new Thread[4];
			t[0] = new Thread(new PurgeInitialFetchProcess(q1, valCtx, purgeMap));
			t[1] = new Thread(new FetchProcess(q1, q2, props));
			t[2] = new Thread(new LocalUpdateProcess(q2, q3, props));
			t[3] = new Thread(new RemoteUpdateProcess(q3, false, props));
			t[0].start();
			t[1].start();
			t[2].start();
			t[3].start();
			t[0].join();
			t[1].join();
			t[2].join();
			t[3].join();
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Returns the size of the last written batch, or -1 if none was written or the consumer
	 * failed.
	 */
	public int getKeyCount(){
		return keyCount;
	}
}
