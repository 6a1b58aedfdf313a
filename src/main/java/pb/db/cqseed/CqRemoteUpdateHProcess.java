/*
 * Consumes batches of locally aggregated rows from a blocking queue and merges them into a cache
 * region of aggregate rows and a child region of rerun details. For each batch, run() reads the
 * existing rows for the received keys, combines the numeric aggregate fields, merges child key
 * lists and assigns RVUID values. It then subtracts the stored contribution of each rerun child
 * from its parent row, fetching parents that are not in the batch separately. Counts are
 * recomputed from child key lists, rerun details and rows are written back in batches, and the
 * batch's collections are cleared.
 */
package pb.db.cqseed;

import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.CacheException;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;

import pb.db.types.LocalDataEntity2;
import pb.entities.HAggDataEntity;
import pb.entities.HRerunEntity;
import pb.entities.HViewDetailEntity;
import pb.utils.PBArrayBatchEnumerator;
import pb.utils.PBHashBatchEnumerator;
import pb.utils.SeedWrapper;

public class CqRemoteUpdateHProcess implements Runnable {
	static Logger log = Logger.getLogger(CqRemoteUpdateHProcess.class.getName());
	/**
	 * Filled by a producer; run() blocks on take(), so batches are merged one at a time in arrival
	 * order.
	 */
	ArrayBlockingQueue<LocalDataEntity2> consBuf = null;
	
	/**
	 * Full path of the aggregate region, from the Region property; the rerun region lives at this
	 * path plus /RERUN_DETAILS.
	 */
	String aggRegionPath=null;
	/**
	 * Passed as the add flag when a received row meets an existing one: true sums the aggregate
	 * fields, false takes existing minus received.
	 */
	boolean aggregate=true;
	Properties pProps = null, cProps = null;

	HashMap<String, Integer> aggFieldIdx = new HashMap<String, Integer>(0);
	private List<String> pObjFieldList = null;
	private List<String> pAggFieldList = null;
	/**
	 * Position in objFields of each aggFields name, in aggFields order, with -1 where a name is
	 * not in objFields. Full rows are indexed by these positions, while child aggregate lists are
	 * indexed by the position within this list.
	 */
	private List<Integer> pAggFieldIdx = null;
	/**
	 * Index of RDSResult:RVUID in objFields, or -1 when absent; at -1 no RVUID values are copied
	 * or generated.
	 */
	int pRvUID=-1;
	/**
	 * Name handed to SeedWrapper for RVUID generation; it stays null when REGION_TYPE matches none
	 * of the four branches.
	 */
	String rgnName=null;
	/**
	 * Positions of the count fields that are rewritten after each merge; MTMIdx is only read for
	 * logging.
	 */
	int countIdx;
	int errCntIdx;
	int trdErrCntIdx;
	int MTMIdx;
	
	/**
	 * Reads every setting from pProps, so objFields and aggFields must both be present or split
	 * throws. For example, objFields A,B,C with aggFields C,A gives pAggFieldIdx [2,0].
	 */
	public CqRemoteUpdateHProcess(ArrayBlockingQueue<LocalDataEntity2> consBuf, boolean aggregate, Properties pProps, Properties cProps) {
		this.pProps = pProps;
		this.cProps = cProps;
		this.consBuf = consBuf;
		aggRegionPath = pProps.getProperty("Region");
		this.aggregate=aggregate;
		pObjFieldList=new ArrayList<String>(Arrays.asList(pProps.getProperty("objFields").split(",")));
		pAggFieldList=new ArrayList<String>(Arrays.asList(pProps.getProperty("aggFields").split(",")));
		pAggFieldIdx=new ArrayList<Integer>(0);
		for(String fName : pAggFieldList){
			pAggFieldIdx.add(pObjFieldList.indexOf(fName));
		}
		pRvUID=pObjFieldList.indexOf("RDSResult:RVUID");
		countIdx = pObjFieldList.indexOf("RDSResult:COUNT");
		errCntIdx = pObjFieldList.indexOf("RDSResult:ERRORCOUNT");
		trdErrCntIdx = pObjFieldList.indexOf("RDSResult:TRADEERRORCOUNT");
		MTMIdx = pObjFieldList.indexOf("RDSResult:MTM");
		
		String regionType=System.getProperty("REGION_TYPE");		//COULD BE CPTY/ISSUER/GLOBAL_CPTY/GLOBAL_ISSUER
		if("GLOBAL_ISSUER".equals(regionType)){
			rgnName="/RV/IssuerAggGlobal";
		}else if("GLOBAL_CPTY".equals(regionType)){
			rgnName="/RV/CptyAggGlobal";
		}else if("ISSUER".equals(regionType)){
			rgnName="/RV/IssuerAgg";
		}else if("CPTY".equals(regionType)){
			rgnName="/RV/CptyAgg";
		}
		
	}

	/**
	 * Loops forever, handling one queue message per pass. A cache or Spring bean exception
	 * abandons the current message and the loop continues, while an interrupt ends the thread.
	 */
	public void run() {
		// Largest number of keys or entries sent in a single getAll or putAll call.
		int maxKeys2Poll = 10000;
		Region region = null, regionRerun = null;
		Map<ArrayList<String>, HAggDataEntity> regionData;
		Map<ArrayList<Object>, HRerunEntity> regionDataRerun;
		SeedWrapper remoteRVUID = null;
		
		for (;;) {
			try {
				log.debug("Waiting for events in RemoteUpdate...");				
					LocalDataEntity2 localData = consBuf.take();
					long agg_starttime = System.currentTimeMillis();
					log.info("START REMOTE AGGREGATION.");
				
					// Received rows keyed by parent key, and received rerun entries keyed by rerun
					// key; both are changed in place and cleared at the end of the pass.
					HashMap<ArrayList<String>, HAggDataEntity> seedData = (HashMap) localData.getPKpV();
					HashMap<ArrayList<Object>, HRerunEntity> rerunData = localData.getCNKcAg();
					// Looked up on every message; when it is missing, a local-scope region is
					// created at the path.
					region = CacheFactory.getAnyInstance().getRegion(aggRegionPath);
					if (region == null) {
						region = RegionUtil.getRegion(aggRegionPath, Scope.LOCAL, DataPolicy.DEFAULT, null);
					}
					regionRerun = CacheFactory.getAnyInstance()
							.getRegion(aggRegionPath + "/RERUN_DETAILS");
					if (regionRerun == null) {
						regionRerun = RegionUtil.getRegion(aggRegionPath + "/RERUN_DETAILS", Scope.LOCAL,
								DataPolicy.DEFAULT,null);
					}
					// Holds the existing rows for this pass; the rerun-6 step later adds more
					// parents into it.
					regionData = new HashMap();
					// Fetch the existing region rows for the received seed keys
					PBArrayBatchEnumerator enmLocal_Aggr = new PBArrayBatchEnumerator(
							Collections.list(Collections.enumeration(seedData.keySet())), maxKeys2Poll);
					while (enmLocal_Aggr.hasMoreElements()) {
						ArrayList<ArrayList<String>> keyBatch = enmLocal_Aggr.nextElement();
						log.info("GETALL FROM REGION-START");
						regionData.putAll(region.getAll(keyBatch));
						log.info("GETALL FROM REGION-DONE:"+enmLocal_Aggr.getCurrentCount());
					}
					log.debug("regionData size=" + regionData.size());
					
					// One SeedWrapper per message, sized to the number of received rows, supplies
					// RVUIDs for rows that have no existing counterpart.
					if(pRvUID !=-1 && seedData.size()>0){
						log.debug("seed size="+seedData.size());
						remoteRVUID = new SeedWrapper(rgnName, seedData.size());
					}
					
					HAggDataEntity fetchedEntity = null, receivedDataEntity = null;
					ArrayList<String> pKey;
					// Aggregating receivedData with regionData
					for (Entry<ArrayList<String>, HAggDataEntity> rcvdData : seedData.entrySet()) {
						pKey = rcvdData.getKey();
						receivedDataEntity = rcvdData.getValue();
						fetchedEntity = regionData.get(pKey);
						log.debug("KEY: "+pKey);
						// For an existing row, aggregateObjects writes into the received value
						// list and returns it. It returns null if the two lists differ in length,
						// and then the received row is written unchanged. The existing row's RVUID
						// is kept.
						if (fetchedEntity != null) {
							ArrayList<Object> local_seed = receivedDataEntity.getPVal();
							ArrayList<Object> remote_seed = fetchedEntity.getPVal();
							log.debug("LOCAL MTM: " + local_seed.get(MTMIdx));
							log.debug("REMOTE MTM: " + remote_seed.get(MTMIdx));
							
							ArrayList<Object> final_aggRes = aggregateObjects(local_seed,
									remote_seed, aggregate);
							
							if(pRvUID !=-1 && final_aggRes!=null)
								final_aggRes.set(pRvUID, remote_seed.get(pRvUID));
							ArrayList<HViewDetailEntity> local_ckList = receivedDataEntity.getCKeyList();
							ArrayList<HViewDetailEntity> remote_ckList=fetchedEntity.getCKeyList();
							
							if(local_ckList!=null && remote_ckList!=null){
								// Existing child entries are placed ahead of the received ones; if
								// either list is null, neither is merged.
								local_ckList.addAll(0,remote_ckList);
							}
							
							if(final_aggRes!=null && local_ckList!=null)
								seedData.put(pKey,receivedDataEntity.setPVal(final_aggRes).setCKeyList(local_ckList));
						}
						
						ArrayList<Object> seedRVUIDObj = receivedDataEntity.getPVal();
					    // Only rows with no existing counterpart get a new RVUID; fetchedEntity is
					    // reset for each entry by regionData.get.
					    if(pRvUID !=-1 && remoteRVUID!=null && fetchedEntity==null){
					    	seedRVUIDObj.set(pRvUID, remoteRVUID.getNextSeed());
					    }
						log.debug("FINAL :"+seedRVUIDObj.get(MTMIdx));
					}
					ArrayList<Object> cNKey;
					HRerunEntity receivedRerunEntity;
					HAggDataEntity rerun_fetchedEntity;
					regionDataRerun = new HashMap();
					// Fetch the existing rerun details for the received rerun keys
					PBArrayBatchEnumerator enmRerun_Aggr = new PBArrayBatchEnumerator(
							Collections.list(Collections.enumeration(rerunData.keySet())), maxKeys2Poll);
					while (enmRerun_Aggr.hasMoreElements()) {
						ArrayList<ArrayList<Object>> rerunKeyBatch = enmRerun_Aggr.nextElement();
						log.info("GETALL FROM REGIONRERUN-START");
						regionDataRerun.putAll(regionRerun.getAll(rerunKeyBatch));
						log.info("GETALL FROM REGIONRERUN-DONE:" + enmRerun_Aggr.getCurrentCount());
					}

					ArrayList<Object> childKey;
					ArrayList<HRerunEntity> rerunList_6 = new ArrayList();// Rerun6

					for (Entry<ArrayList<Object>, HRerunEntity> rcvdData : rerunData.entrySet()) {
						cNKey = rcvdData.getKey();
						// Despite its name, this is the stored rerun entry from the region, not
						// the received one. Received entries with no stored match are only written
						// out later.
						receivedRerunEntity = regionDataRerun.get(cNKey);
						if (receivedRerunEntity != null) {
							// Only rerun entries whose parent is part of this update are aggregated here
							if (!(seedData.containsKey(receivedRerunEntity.getParentKey()))){
								// Stored entries whose parent is not in this batch are deferred to
								// the rerun-6 step, which fetches the parent from the region.
								log.info("RERUN 6: NATURAL: "+cNKey);
								rerunList_6.add(receivedRerunEntity);
								continue;
							}else{
								pKey  = receivedRerunEntity.getParentKey();
								rerun_fetchedEntity = seedData.get(pKey);
							}
							
							ArrayList<Object> local_PV = rerun_fetchedEntity.getPVal();
							log.debug("LOCAL MTM: " + local_PV.get(MTMIdx));
							// The stored child aggregate is subtracted from the parent row field
							// by field: a parent value of 10.0 and a child value of 3.0 give 7.0.
							ArrayList<Object> aggRes_rerun = aggregateObjects2(local_PV,
									receivedRerunEntity.getChildAgg(), false);
							log.debug("FINAL MTM: " + aggRes_rerun.get(MTMIdx));
							
							// Remove the child key from the parent's child key list
							childKey = receivedRerunEntity.getChildKey();
							ArrayList<HViewDetailEntity> local_ckList = rerun_fetchedEntity
									.getCKeyList();
							log.debug("local_ckList before size=" + local_ckList.size());
							// Only the first child entry with a matching child key is removed.
							Iterator<HViewDetailEntity> itr = local_ckList.iterator();
							while (itr.hasNext()) {
								if ((itr.next().getChildKey()).equals(childKey)) {
									itr.remove();
									break;
								}
							}
							log.debug("local_ckList after size=" + local_ckList.size());
							// An emptied child list is only logged; the row is still written back.
							if (0 == local_ckList.size()){
								log.info("local_cNK="+cNKey);
								log.info("local_pK="+pKey);
								log.info("local_cK="+childKey);
							}
							seedData.put(pKey, rerun_fetchedEntity.setPVal(aggRes_rerun).setCKeyList(local_ckList));
						}
					}
					// Aggregate the Rerun6 data with regionData rows
					
					if (rerunList_6.size() != 0) {
						log.info("Re-Run Scenario 6");
						SeedWrapper rerunSeeds = null;
						
						// Rerun-6 parents get new RVUIDs from their own SeedWrapper, sized to the
						// number of deferred entries, which replace the RVUID they had.
						if (pRvUID!=-1 && rerunList_6.size() > 0){
							log.debug("seed size="+rerunList_6.size());
							rerunSeeds = new SeedWrapper(rgnName,	rerunList_6.size());
						}
						ArrayList<ArrayList<String>> rerun_pKeys = new ArrayList<ArrayList<String>>(0);
						for (HRerunEntity rentity : rerunList_6)
							rerun_pKeys.add(rentity.getParentKey());
						// Parent keys are chunked by the enumerator using maxKeys2Poll, and each
						// chunk's rows are merged into regionData.
						PBArrayBatchEnumerator enmRerun_6 = new PBArrayBatchEnumerator(Collections.list(Collections.enumeration(rerun_pKeys)),
								maxKeys2Poll);
						while (enmRerun_6.hasMoreElements()) {
							ArrayList<ArrayList<String>> parentKeyBatch = enmRerun_6.nextElement();
							log.info("GETALL FROM REGION-START");
							regionData.putAll(region.getAll(parentKeyBatch));
							log.info("GETALL FROM REGION-DONE:"+enmRerun_6.getCurrentCount());
						}
						for (HRerunEntity rentity : rerunList_6) {
							rerun_fetchedEntity = regionData.get(rentity.getParentKey());
							ArrayList<Object> local_PV = rerun_fetchedEntity.getPVal();
							if (local_PV != null) {
								ArrayList<Object> aggRes_rerun = aggregateObjects2(local_PV,
										rentity.getChildAgg(),false);
								if (pRvUID!=-1 && rerunSeeds!=null) {
									aggRes_rerun.set(pRvUID, rerunSeeds.getNextSeed());
									
									log.debug("RERUN 6: CHILD"+rentity.getChildKey());
									log.debug("RERUN 6: PARENT"+rentity.getParentKey());
								}
								// Remove the child key from the parent's child key list
								childKey = rentity.getChildKey();
								ArrayList<HViewDetailEntity> local_ckList = rerun_fetchedEntity.getCKeyList();
								log.debug("local_ckList before size=" + local_ckList.size());
								Iterator<HViewDetailEntity> itr = local_ckList.iterator();
								while (itr.hasNext()) {
									if (itr.next().getChildKey().equals(childKey)) {
										itr.remove();
										break;
									}
								}
								
								log.debug("local_ckList after size=" + local_ckList.size());
								// Adding the adjusted parent to seedData means it is recounted and
								// written with the rest of the batch.
								seedData.put(rentity.getParentKey(), rerun_fetchedEntity.setPVal(aggRes_rerun).setCKeyList(local_ckList));
							}
						}
					}

					// Recompute COUNT, ERRORCOUNT and TRADEERRORCOUNT from the child key list of each row
					for (Entry<ArrayList<String>, HAggDataEntity> entry : seedData.entrySet()) {
						// Counts are summed across the child entries and overwrite the three count
						// fields. For example, children with counts 2 and 5 give COUNT 7, and an
						// empty child list gives 0.
						int count = 0, errCount = 0, trdErrCount = 0;
						
							HAggDataEntity entity = entry.getValue();
							log.debug("KEY: "+entry.getKey());
							for (HViewDetailEntity cKey : entity.getCKeyList()) {
								log.debug(cKey.getCount());
								count += cKey.getCount();
								errCount += cKey.getErrCount();
								trdErrCount += cKey.getTrdErrCount();
							}
							
							log.debug("COUNT END "+count);
							ArrayList<Object> pValData = entity.getPVal();
							
							pValData.set(countIdx, count);
							pValData.set(errCntIdx, errCount);
							pValData.set(trdErrCntIdx, trdErrCount);
							seedData.put(entry.getKey(), entity.setPVal(pValData));
	
					}
					
					// Received rerun details are written as received, before the aggregate rows,
					// in chunks of maxKeys2Poll.
					PBHashBatchEnumerator enmRerun_for = new PBHashBatchEnumerator(rerunData, maxKeys2Poll);
					while (enmRerun_for.hasMoreElements()) {
						log.info("PUTALL INTO REGION RERUNDETAILS-START");
						regionRerun.putAll(enmRerun_for.nextElement());
						log.info("PUTALL INTO REGION RERUNDETAILS-DONE:"+enmRerun_for.getCurrentCount());
					}
					 
					PBHashBatchEnumerator enmSeed_for = new PBHashBatchEnumerator(seedData, maxKeys2Poll);
					while (enmSeed_for.hasMoreElements()) {
						log.info("PUTALL INTO REGION-START");
						region.putAll(enmSeed_for.nextElement());
						log.info("PUTALL INTO REGION-DONE:"+enmSeed_for.getCurrentCount());
					}
					long agg_endtime = System.currentTimeMillis();
					
					log.info("END AGGREGATION. TIME["+(agg_endtime-agg_starttime)+"]");
					
					//Clear the data
					for(Entry<ArrayList<String>, HAggDataEntity> crt:seedData.entrySet()){
						crt.getKey().clear();
						crt.getValue().clear();
					}
					seedData.clear();
					regionData.clear();
					
					for(Entry<ArrayList<Object>, HRerunEntity> crt:rerunData.entrySet()){
						crt.getKey().clear();
						crt.getValue().clear();
					}
					rerunData.clear();
					
					regionDataRerun.clear();
					rerunList_6.clear();
					
					
					// Asks the JVM to run pending finalizers once per message.
					Runtime.getRuntime().runFinalization();
				
			} catch (CacheException ie) {
				ie.printStackTrace();
			} catch (BeansException be) {
				be.printStackTrace();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				return;
			}
		}
	}
	
	/**
	 * Combines a full row pVal with a compact child aggregate list indexed by aggFields position,
	 * writing into pVal and returning it. A null on either side skips the field. Double.MAX_VALUE
	 * in pVal is replaced by the child value, and Double.MAX_VALUE in the child leaves pVal
	 * unchanged. With add false the result is row minus child: 10.0 and 3.0 give 7.0.
	 */
	private ArrayList<Object> aggregateObjects2(ArrayList<Object> pVal, ArrayList<Object> childAgg, boolean add) {
		for(int i=0;i<pAggFieldIdx.size();i++){
			int fIdx=pAggFieldIdx.get(i);
			Double lval=(Double) pVal.get(fIdx);
			Double rval=(Double) childAgg.get(i);
			if(rval==null || lval==null)
				continue;
			if(lval==Double.MAX_VALUE){
				pVal.set(fIdx,rval);
				continue;
			}
			if(rval!=Double.MAX_VALUE){
			if (add)
				pVal.set(fIdx, rval+lval);
			else
				pVal.set(fIdx, lval-rval);
			}
		}
		return pVal;
	}
	
	/**
	 * Combines two full rows of equal length, indexing both by objFields position, and returns
	 * null when the lengths differ. The null and Double.MAX_VALUE rules match aggregateObjects2,
	 * but with add false the result is childAgg minus pVal: pVal 3.0 and childAgg 10.0 give 7.0.
	 */
	private ArrayList<Object> aggregateObjects(ArrayList<Object> pVal, ArrayList<Object> childAgg, boolean add) {
		if (pVal.size() != childAgg.size())
			return null;
		for(int i:pAggFieldIdx){
			Double rVal=(Double)childAgg.get(i);	//RIGHT (REMOTE)
			Double lVal=(Double)pVal.get(i);	//LEFT (LOCAL)
			if (rVal==null ||lVal==null)
				continue;
			
			if(lVal==Double.MAX_VALUE){
				pVal.set(i, rVal);
				continue;
			}
			if(rVal==Double.MAX_VALUE)
				continue;
			
			if(add)
				pVal.set(i, rVal+lVal);
			else
				pVal.set(i, rVal-lVal);
		}
		return pVal;
	}
}
