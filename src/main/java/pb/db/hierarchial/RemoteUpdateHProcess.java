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

	String aggRegionPath = null;
	boolean aggregate = true;
	// Parent properties
	Properties pProps = null;
	Properties cProps = null;
	ArrayBlockingQueue<LocalDataEntity> consBuf = null;
	HashMap<String, Integer> aggFieldIdx = new HashMap<String, Integer>(0);
	private List<String> pObjFieldList = null;
	private List<String> pAggFieldList = null;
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
		LocalDataEntity esaDataEntity = null;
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
			esaDataEntity = consBuf.take();
			pKpV = esaDataEntity.getPKpV();
			log.info("local_pKpV=" + pKpV.size());
			pKcK = esaDataEntity.getPKcK();
			log.info("local_pKcK=" + pKcK.size());
			cNKcAg = esaDataEntity.getCNKcAg();
			log.info("local_cNKcAg=" + cNKcAg.size());
			cNKpK = esaDataEntity.getCNKpK();
			log.info("localcNKpK=" + cNKpK.size());
			cNKcK = esaDataEntity.getCNKcK();
			log.info("localcNKcK=" + cNKcK.size());
			region = CacheFactory.getAnyInstance().getRegion(aggRegionPath);
			if (region == null) {
				Scope scope = Scope.LOCAL;
				DataPolicy policy = DataPolicy.DEFAULT;
				region = RegionUtil.getRegion(aggRegionPath, scope, policy, null);
			}
			detailsRegion = CacheFactory.getAnyInstance().getRegion(aggRegionPath + "/DETAILS");
			if (detailsRegion == null) {
				Scope scope = Scope.LOCAL;
				DataPolicy policy = DataPolicy.DEFAULT;
				detailsRegion = RegionUtil.getRegion(aggRegionPath + "/DETAILS", scope, policy, null);
			}
			reRunDetailsRegion = CacheFactory.getAnyInstance().getRegion(aggRegionPath + "/RERUN_DETAILS");
			if (reRunDetailsRegion == null) {
				Scope scope = Scope.LOCAL;
				DataPolicy policy = DataPolicy.DEFAULT;
				reRunDetailsRegion = RegionUtil
						.getRegion(aggRegionPath + "/RERUN_DETAILS", scope, policy, null);
			}
			regionData = new HashMap();
			regionDetails = new HashMap();

			PBArrayBatchEnumerator m_enum = new PBArrayBatchEnumerator(Collections.list(Collections
					.enumeration(pKpV.keySet())), putBatch);

			ArrayList keyList = null;
			while (m_enum.hasMoreElements()) {
				keyList = (ArrayList) m_enum.nextElement();
				log.info("GETALL FROM REGION-START");
				regionData.putAll(region.getAll(keyList));
				regionDetails.putAll(detailsRegion.getAll(keyList));
				log.info("GETALL FROM REGION-DONE:" + m_enum.getCurrentCount());
			}
			log.info("regionData size=" + regionData.size());

			log.info("regionDataDetails size=" + regionDetails.size());

			ArrayList gemObj = null;
			ArrayList esaLocalObj = null;
			Iterator localItr = pKpV.entrySet().iterator();

			while (localItr.hasNext()) {
				Map.Entry localEntry = (Map.Entry) localItr.next();
				keyList = (ArrayList) localEntry.getKey();
				gemObj = (ArrayList) regionData.get(keyList);
				if (gemObj != null) {
					esaLocalObj = aggregateObjects((ArrayList) localEntry.getValue(), gemObj, aggregate);
					if (esaLocalObj != null) {
						pKpV.put(keyList, esaLocalObj);
					}
				}
				gemObj = (ArrayList) regionDetails.get(keyList);
				esaLocalObj = (ArrayList) pKcK.get(keyList);
				if (gemObj != null && esaLocalObj != null) {
					esaLocalObj.addAll(gemObj);
					pKcK.put(keyList, esaLocalObj);
				}
			}
			// revert negative aggregation for delta refresh
			// Fetch Agg details and remove it from the pKpV and put into
			// pKpV

			HashMap regionReRunData = new HashMap();
			PBArrayBatchEnumerator inner_m_enum = new PBArrayBatchEnumerator(
					Collections.list(Collections.enumeration(cNKcAg.keySet())), putBatch);
			ArrayList nk = null;
			while (inner_m_enum.hasMoreElements()) {
				nk = (ArrayList) inner_m_enum.nextElement();
				log.info("GETALL FROM REGIONRERUN-START");
				regionReRunData.putAll(reRunDetailsRegion.getAll(nk));
				log.info("GETALL FROM REGIONRERUN-DONE:" + inner_m_enum.getCurrentCount());
			}
			log.info("regionReRunDataDetails=" + regionReRunData.size());

			ArrayList regionNKAgg = null;
			ArrayList aggrDetails = null;
			ArrayList keyList1 = null;
			ArrayList pObj = null;
			Iterator agIterator = cNKcAg.keySet().iterator();
			while (agIterator.hasNext()) {
				nk = (ArrayList) agIterator.next(); // nk
				regionNKAgg = (ArrayList) regionReRunData.get(nk);
				// get parent keys
				if (regionNKAgg != null) {
					keyList1 = (ArrayList) cNKpK.get(nk);
					pObj = (ArrayList) pKpV.get(keyList1);
					pObj = aggregateObjects2(pObj, regionNKAgg, false, true);

					pKpV.put(keyList1, pObj);

					keyList = (ArrayList) cNKcK.get(nk);
					aggrDetails = (ArrayList) pKcK.get(keyList1);

					if (aggrDetails.contains(keyList))
						aggrDetails.remove(keyList);
					pKcK.put(keyList1, aggrDetails);

				}
			}

			Properties pUtil = (Properties) RVPersistenceHelper.getAppContext().getBean("propUtil");
			String loadCache = pUtil.getProperty("app.load.cache");
			log.info("loadCache=" + loadCache);
			if (loadCache != null && loadCache.equalsIgnoreCase("true")) {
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

			pKpV.clear();

			esaDataEntity.getPKpV().clear();
			pKcK.clear();
			esaDataEntity.getPKcK().clear();
			regionData.clear();
			regionDetails.clear();
			cNKcAg.clear();
			esaDataEntity.getCNKcAg().clear();
			cNKcK.clear();
			esaDataEntity.getCNKcAg().clear();

			cNKpK.clear();
			esaDataEntity.getCNKpK().clear();
			regionReRunData.clear();
			gemObj = null;
			Runtime.getRuntime().runFinalization();
		} catch (CacheException e) {
			e.printStackTrace();
		} catch (BeansException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private ArrayList<Object> aggregateObjects2(ArrayList<Object> localObj, ArrayList<Object> gemObj, boolean add,
			boolean updateStartIdx) {
		ArrayList<Object> parentData = localObj;
		ArrayList<Object> childData = gemObj;
		int startIdx = 1;
		int minIdx = -1;
		int iterIdx = -1;

		for (int i : pAggFieldIdx) {
			if (startIdx == 1) {
				minIdx = i;
				startIdx = 0;
			}
			Object obj1 = parentData.get(i);
			Double dVal1 = (Double) obj1;
			if (updateStartIdx)
				iterIdx = i - minIdx;
			Object obj2 = childData.get(iterIdx);
			Double dVal2 = (Double) obj2;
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

	private ArrayList<Object> aggregateObjects(ArrayList<Object> localObj, ArrayList<Object> gemObj, boolean add) {
		ArrayList<Object> parentData = localObj;
		ArrayList<Object> childData = gemObj;
		if (parentData.size() != childData.size()) {
			return null;
		}
		for (int i : pAggFieldIdx) {
			Object obj1 = childData.get(i);
			Double dVal1 = (Double) obj1;
			Object obj2 = parentData.get(i);
			Double dVal2 = (Double) obj2;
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
