/*
 * Merges batches of per-parent aggregates into three local-scope cache regions under a configured
 * path. The base region holds parent totals, DETAILS holds each parent's child-key list, and
 * RERUN_DETAILS holds each child natural key's last aggregate values. Each pass takes one
 * LocalDataEntity or drains every queued one. It reads the stored totals and lists for the batch's
 * parent keys and combines them with the batch. It then subtracts the stored values of any child
 * seen before, so the child's new values replace its old ones. Details, rerun values and totals
 * are written back with putAll, in batches of up to 10000 entries.
 */
package pb.db.cq;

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
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;

import pb.db.types.LocalDataEntity;
import pb.utils.PBArrayBatchEnumerator;
import pb.utils.PBHashBatchEnumerator;

public class CqRemoteUpdateHProcess implements Runnable {

	static Logger log = Logger.getLogger(CqRemoteUpdateHProcess.class.getName());
	String aggRegionPath=null;
	boolean aggregate=true;
	Properties pProps=null;
	Properties cProps=null;
	ArrayBlockingQueue<LocalDataEntity> consBuf=null;
	HashMap<String,Integer> aggFieldIdx=new HashMap<String,Integer>(0);
	private List<String> pObjFieldList = null;
	private List<String> pAggFieldList = null;
	private List<Integer> pAggFieldIdx = null;
	
	
	public CqRemoteUpdateHProcess(ArrayBlockingQueue<LocalDataEntity> consBuf,boolean aggregate,Properties pProps,Properties cProps)
	{
		this.pProps=pProps;
		this.cProps=cProps;
		this.consBuf=consBuf;
		aggRegionPath=pProps.getProperty("Region");
		this.aggregate=aggregate;
        pObjFieldList=new ArrayList(Arrays.asList(pProps.getProperty("objFields").split(",")));
        pAggFieldList=new ArrayList(Arrays.asList(pProps.getProperty("aggFields").split(",")));
        pAggFieldIdx=new ArrayList<Integer>(0);
        // Position of each aggregate field within the parent object list, as in the local stage.
        for(String fld:pAggFieldList) pAggFieldIdx.add(pObjFieldList.indexOf(fld));
	}
	
	
	public void run()
	{
		long start,tot;
		Object nkVal,dtlsrlt;
		ArrayList<Object> tmpRlt;
		ArrayList parentKey,pk;
		PBHashBatchEnumerator batch=null;
		PBArrayBatchEnumerator akBatch=null;
		int batchSize=10000;

		while (true) {
			try {
				final List<LocalDataEntity> dataSet = new ArrayList<LocalDataEntity>(0);
				log.debug("Waiting for Cq events in RemoteUpdate...");
				if (consBuf.isEmpty())
					dataSet.add(consBuf.take());
				else
					consBuf.drainTo(dataSet);

				start = System.currentTimeMillis();
				log.info("START AGGREGATION. Number of events fetched in RemoteUpdate=" + dataSet.size());

				HashMap<ArrayList, ArrayList> data = new HashMap<ArrayList, ArrayList>(0);
				HashMap<ArrayList, ArrayList> details = new HashMap<ArrayList, ArrayList>(0);
				HashMap<ArrayList, Object> cNkObjFields = new HashMap<ArrayList, Object>(0);
				HashMap<ArrayList, Object> cNkToParentKey = new HashMap<ArrayList, Object>(0);
				HashMap<ArrayList, Object> cNkToChildKey = new HashMap<ArrayList, Object>(0);

				// Entities are merged in queue order, so a key present in several entities keeps
				// the value from the last one.
				for (LocalDataEntity entity : dataSet) {
					data.putAll(entity.getPKpV());
					details.putAll(entity.getPKcK());
					cNkObjFields.putAll(entity.getCNKcAg());
					cNkToParentKey.putAll(entity.getCNKpK());
					cNkToChildKey.putAll(entity.getCNKcK());
				}

				// Each region is looked up in the running cache on every pass, and created with
				// local scope and default data policy when absent.
				Region aggRegion = CacheFactory.getAnyInstance().getRegion(aggRegionPath);
				if (aggRegion == null)
					aggRegion = RegionUtil.getRegion(aggRegionPath,Scope.LOCAL, DataPolicy.DEFAULT,null);

				Region aggRegionDetails = CacheFactory.getAnyInstance().getRegion(aggRegionPath + "/DETAILS");
				if (aggRegionDetails == null)
					aggRegionDetails = RegionUtil.getRegion(aggRegionPath + "/DETAILS",Scope.LOCAL,DataPolicy.DEFAULT,null);

				Region reRunRegion = CacheFactory.getAnyInstance().getRegion(aggRegionPath + "/RERUN_DETAILS");
				if (reRunRegion == null)
					reRunRegion = RegionUtil.getRegion(aggRegionPath + "/RERUN_DETAILS",Scope.LOCAL,DataPolicy.DEFAULT,null);
				
				Map regionData = new HashMap();
				Map<ArrayList, ArrayList> regionDataDetails = new HashMap<ArrayList, ArrayList>();

				// Stored rows are read in getAll batches of up to 10000 parent keys; a parent with
				// no stored row is left as the batch gave it.
				akBatch = new PBArrayBatchEnumerator(Collections.list(Collections.enumeration(data.keySet())), batchSize);
				while (akBatch.hasMoreElements()) {
					ArrayList keyBatch = akBatch.nextElement();
					log.info("GETALL FROM REGION-START");
					regionData.putAll(aggRegion.getAll(keyBatch));
					regionDataDetails.putAll(aggRegionDetails.getAll(keyBatch));
					log.info("GETALL FROM REGION-DONE:" + akBatch.getCurrentCount());
				}

				log.debug("regionData size=" + regionData.size());
				log.debug("regionDataDetails size=" + regionDataDetails.size());
				pk = null;
				tmpRlt = null;
				for (Map.Entry<ArrayList, ArrayList> entry : data.entrySet()) {
					 pk = entry.getKey();
					if ((tmpRlt = (ArrayList<Object>) regionData.get(pk)) != null) {
						// The batch row is passed as srcObj, so it is updated in place with the
						// stored total and stays the value held in data.
						tmpRlt = aggregateObjects(entry.getValue(), tmpRlt, aggregate);
						if (tmpRlt != null)
							data.put(pk, tmpRlt);
					}

					// Stored child keys are appended after this batch's keys, but only when both
					// lists exist.
					if (regionDataDetails.get(pk) != null && (dtlsrlt = details.get(pk)) != null) {
						((ArrayList<Object>) dtlsrlt).addAll((ArrayList<Object>) regionDataDetails.get(pk));
						details.put(pk, (ArrayList<Object>) dtlsrlt);
					}
				}
				
				Map<ArrayList, ArrayList> reRunTempDetails = new HashMap<ArrayList, ArrayList>();
				// This lookup must happen before cNkObjFields is written to RERUN_DETAILS below;
				// otherwise every child would find its own new values and have them subtracted.
				akBatch = new PBArrayBatchEnumerator(Collections.list(Collections.enumeration(cNkObjFields.keySet())), batchSize);
				while (akBatch.hasMoreElements()) {
					ArrayList keyBatch = akBatch.nextElement();
					log.info("GETALL FROM REGIONRERUN-START");
					reRunTempDetails.putAll(reRunRegion.getAll(keyBatch));
					log.info("GETALL FROM REGIONRERUN-DONE:" + akBatch.getCurrentCount());
				}

				log.debug("regionReRunDataDetails=" + reRunTempDetails.size());
				
				parentKey = null;
				ArrayList cNkKey = null;
				ArrayList pendingRecords;
				for (Iterator itr = cNkObjFields.keySet().iterator(); itr.hasNext();) {
					cNkKey = (ArrayList) itr.next();
					if ((dtlsrlt = reRunTempDetails.get(cNkKey)) == null)
						continue;
					parentKey = (ArrayList) cNkToParentKey.get(cNkKey);
				
					// data already holds the stored total plus this child's new values, so
					// subtracting its stored values swaps old for new: a stored 10.0 that includes
					// an old 4.0, with a new 6.0, gives 16.0 - 4.0 = 12.0.
					data.put(parentKey, aggregateObjects2(((ArrayList<Object>) data.get(parentKey))
							, (ArrayList<Object>) dtlsrlt, false, true));
					// the rerun child is no longer pending for its parent
					nkVal = cNkToChildKey.get(cNkKey);

					pendingRecords = details.get(parentKey);
					// remove(Object) drops only the first match, so a key present in both this
					// batch's list and the appended stored list keeps one copy.
					if (pendingRecords.contains(nkVal))
						 pendingRecords.remove(nkVal);
					details.put(parentKey, pendingRecords);
				}
		
				batch = new PBHashBatchEnumerator(details, batchSize);
				while (batch.hasMoreElements()) {
					log.info("PUTALL INTO REGION DETAILS-START");
					aggRegionDetails.putAll(batch.nextElement());
					log.info("PUTALL INTO REGION DETAILS-DONE:" + batch.getCurrentCount());
				}

				batch = new PBHashBatchEnumerator(cNkObjFields, batchSize);
				while (batch.hasMoreElements()) {
					log.info("PUTALL INTO REGION RERUNDETAILS-START");
					reRunRegion.putAll(batch.nextElement());
					log.info("PUTALL INTO REGION RERUNDETAILS-DONE:" + batch.getCurrentCount());
				}

				batch = new PBHashBatchEnumerator(data, batchSize);
				while (batch.hasMoreElements()) {
					log.info("PUTALL INTO REGION-START");
					aggRegion.putAll(batch.nextElement());
					log.info("PUTALL INTO REGION-DONE:" + batch.getCurrentCount());
				}

				tot = System.currentTimeMillis() - start;
				log.info("END AGGREGATION. Time=" + tot);
				data.clear();
				details.clear();
				regionData.clear();
				regionDataDetails.clear();
				cNkObjFields.clear();
				cNkToChildKey.clear();
				cNkToParentKey.clear();
				reRunTempDetails.clear();
				
				dataSet.clear();
				Runtime.getRuntime().runFinalization();					
			} catch (CacheException e) {
				e.printStackTrace();
			} catch (BeansException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace(); // the thread goes on with the next events
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
	}
		

	

	/**
	 * Applies srcObj, a list holding only aggregate values, to the full row dest in place. A
	 * destination of Double.MAX_VALUE takes the source value even when subtracting. A source of
	 * MAX_VALUE, or a null on either side, leaves the field alone. srcIdx is set only when
	 * remoteReRun is true; it assumes the aggregate fields are contiguous and ascending, so
	 * positions 4, 5, 6 read source entries 0, 1, 2.
	 */
	private ArrayList<Object> aggregateObjects2(ArrayList<Object> dest,
			ArrayList<Object> srcObj, boolean add, boolean remoteReRun) {
	
			Iterator it=null;
			Double destDbl = null;
			Double srcDbl = null;
			boolean addRecord=true;
			int startIdx=-1,currIdx=-1,srcIdx=-1;
	
			for(it=pAggFieldIdx.iterator();it.hasNext();)
			{
				currIdx=(Integer) it.next();
				if(addRecord)
				{
					startIdx=currIdx;
					addRecord=false;

				}
				destDbl = (Double)dest.get(currIdx);
				// rerun values are stored relative to the first aggregate field
				if(remoteReRun)
					srcIdx=currIdx-startIdx;
				srcDbl = (Double)srcObj.get(srcIdx);
				if(srcDbl == null|| destDbl == null)
					continue;
				if(destDbl==Double.MAX_VALUE)
					dest.set(currIdx,srcDbl);
				else if(srcDbl== Double.MAX_VALUE)
				{
					continue;
				}				
				else if(add)
				{
					dest.set(currIdx, srcDbl + destDbl);	
				}
				else
				{
					dest.set(currIdx, destDbl - srcDbl);
				}
			}
			
	        return dest;
		}
		

	/**
	 * Combines a stored row dest into the batch row srcObj and returns srcObj, or null if the
	 * lengths differ. Only aggregate fields change. A source of MAX_VALUE takes the stored value,
	 * and a stored MAX_VALUE keeps the source; otherwise the result is stored plus or minus
	 * source. Zero counts as an ordinary value here, and the count columns keep srcObj's values.
	 * For example, stored 7.0 plus batch 2.0 gives 9.0.
	 */
	private ArrayList<Object> aggregateObjects(ArrayList<Object> srcObj,
			ArrayList<Object> dest, boolean add) {
		
		if(srcObj.size()!=dest.size() )
			return null;
	
		Iterator it=null;
		Double destDbl = null;
		Double srcDbl = null;
		it = pAggFieldIdx.iterator();
		while (it.hasNext()) 
		{
			int currIdx = (Integer) it.next();
			destDbl = (Double)dest.get(currIdx);
			srcDbl = (Double)srcObj.get(currIdx);
			if(srcDbl == null|| destDbl == null)
				continue;
			if(srcDbl==Double.MAX_VALUE)
				srcObj.set(currIdx,destDbl);
			else if(destDbl== Double.MAX_VALUE)
			{
				continue;
			}				
			else if(add)
			{
				srcObj.set(currIdx, destDbl + srcDbl);	
			}
			else
			{
				srcObj.set(currIdx, destDbl - srcDbl);
			}
		}
		return srcObj;
		
	}
}
