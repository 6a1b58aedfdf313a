/*
 * Merges one batch of locally folded parent totals with those already held in the cache regions
 * and writes the results back. run takes a single LocalDataEntity from consBuf and reads the
 * current parent rows and child-key lists from the main region and its /DETAILS subregion. It
 * combines them with the local maps, then takes back each child's earlier aggregate values found
 * in /RERUN_DETAILS before the new values are written. Writes happen only when the app.load.cache
 * property is true. aggregateObjects merges a cached row into a local one at the same positions,
 * while aggregateObjects2 subtracts a stored list holding the aggregate fields alone.
 */
package pb.db.hierarchial;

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
import pb.db.util.RVPersistenceHelper;
import pb.utils.PBArrayBatchEnumerator;
import pb.utils.PBHashBatchEnumerator;

public class RemoteUpdateHProcess implements Runnable {

	static Logger log = Logger.getLogger(RemoteUpdateHProcess.class.getName());

	/**
	 * Path of the main region; the details regions sit at its /DETAILS and /RERUN_DETAILS
	 * subpaths.
	 */
	String aggRegionPath = null;
	/**
	 * Chooses in aggregateObjects whether local values are added to cached ones or subtracted from
	 * them.
	 */
	boolean aggregate = true;
	// Parent properties
	Properties pProps = null;
	Properties cProps = null;
	ArrayBlockingQueue<LocalDataEntity> consBuf = null;
	HashMap<String, Integer> aggFieldIdx = new HashMap<String, Integer>(0);
	private List<String> pObjFieldList = null;
	private List<String> pAggFieldList = null;
	/**
	 * Positions of the aggFields names within the parent objFields; both aggregate methods read
	 * only these positions.
	 */
	private List<Integer> pAggFieldIdx = null;

	public RemoteUpdateHProcess(ArrayBlockingQueue<LocalDataEntity> consBuf, boolean aggregate, Properties pProps,
			Properties cProps) {

		this.pProps = pProps;
		this.cProps = cProps;
		this.consBuf = consBuf;

		aggRegionPath = pProps.getProperty("Region");
		this.aggregate = aggregate;
		pObjFieldList = new ArrayList<String>(Arrays.asList(pProps.getProperty("objFields").split(",")));
		pAggFieldList = new ArrayList<String>(Arrays.asList(pProps.getProperty("aggFields").split(",")));
		pAggFieldIdx = new ArrayList<Integer>(0);
		for (String field : pAggFieldList) {
			pAggFieldIdx.add(pObjFieldList.indexOf(field));
		}
	}

	public void run() {
		int putBatch = 10000;
		LocalDataEntity localData = null;
		HashMap pKpV = null;
		HashMap pKcK = null;
		HashMap cNKcK = null;
		HashMap cNKcAg = null;
		HashMap cNKpK = null;
		HashMap regionData = null;
		HashMap regionDetails = null;
		Region region = null;
		Region detailsRegion = null;
		Region reRunDetailsRegion = null;

		try {

			// Step 1 : Aggregation Logic + Put into region + store agg details +
			// remove agg details + Load Cache
			localData = consBuf.take();
			pKpV = localData.getPKpV();
			log.info("local_pKpV=" + pKpV.size());
			pKcK = localData.getPKcK();
			log.info("local_pKcK=" + pKcK.size());
			cNKcAg = localData.getCNKcAg();
			log.info("local_cNKcAg=" + cNKcAg.size());
			cNKpK = localData.getCNKpK();
			log.info("localcNKpK=" + cNKpK.size());
			cNKcK = localData.getCNKcK();
			log.info("localcNKcK=" + cNKcK.size());
			// Each region is looked up in the existing cache first and otherwise obtained through
			// RegionUtil with local scope and default data policy.
			region = CacheFactory.getAnyInstance().getRegion(aggRegionPath);
			if (region == null) {
				region = RegionUtil.getRegion(aggRegionPath, Scope.LOCAL, DataPolicy.DEFAULT, null);
			}
			detailsRegion = CacheFactory.getAnyInstance().getRegion(aggRegionPath + "/DETAILS");
			if (detailsRegion == null) {
				detailsRegion = RegionUtil.getRegion(aggRegionPath + "/DETAILS", Scope.LOCAL, DataPolicy.DEFAULT, null);
			}
			reRunDetailsRegion = CacheFactory.getAnyInstance().getRegion(aggRegionPath + "/RERUN_DETAILS");
			if (reRunDetailsRegion == null) {
				reRunDetailsRegion = RegionUtil
						.getRegion(aggRegionPath + "/RERUN_DETAILS", Scope.LOCAL, DataPolicy.DEFAULT, null);
			}
			regionData = new HashMap();
			regionDetails = new HashMap();

			// putBatch is handed to the enumerator that splits the parent key set for the bulk
			// getAll calls; regionData and regionDetails collect the cached rows and child-key
			// lists.
			PBArrayBatchEnumerator keyBatches = new PBArrayBatchEnumerator(Collections.list(Collections
					.enumeration(pKpV.keySet())), putBatch);

			ArrayList keyList = null;
			while (keyBatches.hasMoreElements()) {
				keyList = keyBatches.nextElement();
				log.info("GETALL FROM REGION-START");
				regionData.putAll(region.getAll(keyList));
				regionDetails.putAll(detailsRegion.getAll(keyList));
				log.info("GETALL FROM REGION-DONE:" + keyBatches.getCurrentCount());
			}
			log.info("regionData size=" + regionData.size());

			log.info("regionDataDetails size=" + regionDetails.size());

			ArrayList cachedValue = null;
			ArrayList localValue = null;
			Iterator localItr = pKpV.entrySet().iterator();

			// Only the aggregate positions of a local row change here, and the changed local list
			// is put back. Cached child keys are appended to the local child-key list, so a key
			// held by both appears twice.
			while (localItr.hasNext()) {
				Map.Entry localEntry = (Map.Entry) localItr.next();
				keyList = (ArrayList) localEntry.getKey();
				cachedValue = (ArrayList) regionData.get(keyList);
				if (cachedValue != null) {
					localValue = aggregateObjects((ArrayList) localEntry.getValue(), cachedValue, aggregate);
					if (localValue != null) {
						pKpV.put(keyList, localValue);
					}
				}
				cachedValue = (ArrayList) regionDetails.get(keyList);
				localValue = (ArrayList) pKcK.get(keyList);
				if (cachedValue != null && localValue != null) {
					localValue.addAll(cachedValue);
					pKcK.put(keyList, localValue);
				}
			}
			// revert negative aggregation for delta refresh
			// Fetch Agg details and remove it from the pKpV and put into
			// pKpV

			HashMap regionReRunData = new HashMap();
			PBArrayBatchEnumerator nkBatches = new PBArrayBatchEnumerator(
					Collections.list(Collections.enumeration(cNKcAg.keySet())), putBatch);
			ArrayList nk = null;
			while (nkBatches.hasMoreElements()) {
				nk = nkBatches.nextElement();
				log.info("GETALL FROM REGIONRERUN-START");
				regionReRunData.putAll(reRunDetailsRegion.getAll(nk));
				log.info("GETALL FROM REGIONRERUN-DONE:" + nkBatches.getCurrentCount());
			}
			log.info("regionReRunDataDetails=" + regionReRunData.size());

			ArrayList regionNKAgg = null;
			ArrayList aggrDetails = null;
			ArrayList parentKey = null;
			ArrayList pObj = null;
			Iterator agIterator = cNKcAg.keySet().iterator();
			// A child seen before has its stored values subtracted from its parent, so the total
			// holds its new value in place of the old: cached 10.0 plus new 3.0 gives 13.0, and
			// minus the old 4.0 leaves 9.0. One occurrence of its child key is then removed, so a
			// key listed twice keeps one entry.
			while (agIterator.hasNext()) {
				nk = (ArrayList) agIterator.next(); // nk
				regionNKAgg = (ArrayList) regionReRunData.get(nk);
				// get parent keys
				if (regionNKAgg != null) {
					parentKey = (ArrayList) cNKpK.get(nk);
					pObj = (ArrayList) pKpV.get(parentKey);
					pObj = aggregateObjects2(pObj, regionNKAgg, false, true);

					pKpV.put(parentKey, pObj);

					keyList = (ArrayList) cNKcK.get(nk);
					aggrDetails = (ArrayList) pKcK.get(parentKey);

					if (aggrDetails.contains(keyList))
						aggrDetails.remove(keyList);
					pKcK.put(parentKey, aggrDetails);

				}
			}

			// app.load.cache comes from the Spring bean propUtil; unless it equals true, ignoring
			// case, nothing is written and the merged results are dropped.
			Properties pUtil = (Properties) RVPersistenceHelper.getAppContext().getBean("propUtil");
			String loadCache = pUtil.getProperty("app.load.cache");
			log.info("loadCache=" + loadCache);
			if (loadCache != null && loadCache.equalsIgnoreCase("true")) {
				// Child-key lists are written first, then the new aggregate values per natural
				// key, which a later run subtracts as old values, and the parent rows last.
				PBHashBatchEnumerator hEnum = new PBHashBatchEnumerator(pKcK, putBatch);
				while (hEnum.hasMoreElements()) {
					log.info("PUTALL INTO REGION DETAILS-START");
					detailsRegion.putAll(hEnum.nextElement());
					log.info("PUTALL INTO REGION DETAILS-DONE:" + hEnum.getCurrentCount());
				}
				hEnum = new PBHashBatchEnumerator(cNKcAg, putBatch);
				while (hEnum.hasMoreElements()) {
					log.info("PUTALL INTO REGION RERUNDETAILS-START");
					reRunDetailsRegion.putAll(hEnum.nextElement());
					log.info("PUTALL INTO REGION RERUNDETAILS-DONE:" + hEnum.getCurrentCount());
				}

				hEnum = new PBHashBatchEnumerator(pKpV, putBatch);
				while (hEnum.hasMoreElements()) {
					log.info("PUTALL INTO REGION-START");
					region.putAll(hEnum.nextElement());
					log.info("PUTALL INTO REGION-DONE:" + hEnum.getCurrentCount());
				}
			}

			// Maps are cleared through the local variables and through localData's getters alike.
			pKpV.clear();

			localData.getPKpV().clear();
			pKcK.clear();
			localData.getPKcK().clear();
			regionData.clear();
			regionDetails.clear();
			cNKcAg.clear();
			localData.getCNKcAg().clear();
			cNKcK.clear();
			localData.getCNKcAg().clear();

			cNKpK.clear();
			localData.getCNKpK().clear();
			regionReRunData.clear();
			cachedValue = null;
			Runtime.getRuntime().runFinalization();
		} catch (CacheException e) {
			e.printStackTrace();
		} catch (BeansException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds or subtracts childData, a list of the aggregate fields alone, into parentData in place.
	 * The child position is the parent position minus the first aggregate position: aggregate
	 * fields at 5, 6, 7 are read from the child at 0, 1, 2, which matches only when they sit in
	 * consecutive ascending parent positions. A parent MAX_VALUE takes the child value, and a
	 * child MAX_VALUE or any null leaves the parent unchanged; parent 10.0 minus child 4.0 gives
	 * 6.0.
	 */
	private ArrayList<Object> aggregateObjects2(ArrayList<Object> parentData, ArrayList<Object> childData, boolean add,
			boolean updateStartIdx) {
		int startIdx = 1;
		int minIdx = -1;
		int iterIdx = -1;

		for (int i : pAggFieldIdx) {
			if (startIdx == 1) {
				minIdx = i;
				startIdx = 0;
			}
			Double dVal1 = (Double) parentData.get(i);
			if (updateStartIdx)
				iterIdx = i - minIdx;
			Double dVal2 = (Double) childData.get(iterIdx);
			if (dVal2 == null || dVal1 == null) {
				continue;
			}

			if (dVal1.doubleValue() == Double.MAX_VALUE) {
				parentData.set(i, dVal2);
				continue;
			}
			if (dVal2.doubleValue() == Double.MAX_VALUE) {
				continue;
			}

			if (add) {
				parentData.set(i, dVal2 + dVal1);
			} else {
				parentData.set(i, dVal1 - dVal2);
			}

		}
		return parentData;
	}

	/**
	 * Merges childData, the cached row, into parentData, the local row, in place, or returns null
	 * when lengths differ, leaving the caller's local row as it was. At each aggregate position
	 * with both values non-null, a local MAX_VALUE takes the cached value and a cached MAX_VALUE
	 * keeps the local one. Otherwise the result is cached plus local, or cached minus local when
	 * add is false: cached 7.0 and local 2.0 give 9.0 or 5.0.
	 */
	private ArrayList<Object> aggregateObjects(ArrayList<Object> parentData, ArrayList<Object> childData, boolean add) {
		if (parentData.size() != childData.size()) {
			return null;
		}
		for (int i : pAggFieldIdx) {
			Double dVal1 = (Double) childData.get(i);
			Double dVal2 = (Double) parentData.get(i);
			if (dVal1 == null || dVal2 == null) {
				continue;
			}
			if (dVal2.doubleValue() == Double.MAX_VALUE) {
				parentData.set(i, dVal1);
				continue;
			}
			if (dVal1.doubleValue() == Double.MAX_VALUE) {
				continue;
			}
			if (add) {
				parentData.set(i, dVal1 + dVal2);
			} else {
				parentData.set(i, dVal1 - dVal2);
			}
		}
		return parentData;
	}
}
