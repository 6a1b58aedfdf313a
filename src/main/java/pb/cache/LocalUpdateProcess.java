/*
 * Runs as a worker thread that turns batches of risk results into rows keyed by configurable field
 * tuples and passes the accumulated maps on. The constructor reads field lists and types from the
 * Properties, builds a placeholder row and index lists, and finds each non-aggregated field's
 * FieldInterface or reflective getter. run takes AllDataEntity batches from consBuf; for each
 * RDSResultImpl it joins related entities, fills the row, replays its result entries one at a time
 * to fill measure columns and collect error data, and merges the row into localRegion by natural
 * key. A batch with a null eval map ends the loop and sends the maps to prodBuf, followed by an
 * all-null RegionDataEntity; after an exception only the all-null entity is sent.
 */
package pb.cache;

import com.citi.rds.model.risk.RDSErrorDetail;
import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.risk.RDSResult.ResultEntry;
import com.citi.rds.model.risk.RDSResult.ResultEntry.DimensionEntry;
import com.citi.rds.model.risk.RDSResultImpl;
import com.citi.rds.model.risk.RDSValuationContext;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import pb.entities.AllDataEntity;
import pb.entities.FieldInterface;
import pb.entities.RegionDataEntity;
import pb.entities.ReportTokenEntity;
import pb.entities.ViewDetailEntity;
import pb.utils.ErrorUtils;
import pb.utils.JoinHelper;
import pb.utils.PBHelper;
import pb.utils.RVRefDataCache;

public class LocalUpdateProcess implements Runnable {
	
	private static final String name = "RDSResult";
	/**
	 * Qualified names of the two trade-notional measures, which isTradeMeasure uses to keep them
	 * out of per-measure error detail.
	 */
	String trdNotional = name + ":" + "TrdNotional";
	String trdNotionalABS = name + ":" + "TrdNotionalABS";
	
	/**
	 * Shared with other threads; run blocks on take from consBuf and on put to prodBuf.
	 */
	ArrayBlockingQueue<AllDataEntity>consBuf = null;
	ArrayBlockingQueue<RegionDataEntity> prodBuf = null;
	
	static Logger log = Logger.getLogger(LocalUpdateProcess.class.getName());
	
	/**
	 * localRegion maps a natural key to its row, localRegionDetails maps it to its aggregate key,
	 * and localErrorRegion maps it to per-measure error rows. Keys are ArrayLists, whose equals
	 * and hashCode follow their contents, so rows with equal key values share an entry.
	 */
	HashMap<ArrayList<Object>,ArrayList<Object>> localRegion = null;
	HashMap<ArrayList<Object>,ArrayList<Object>> localRegionDetails = null;
	HashMap<ArrayList<Object>,ArrayList<Object>> localReRunRegionDetails = null;
	HashMap<ArrayList<Object>,HashMap<String,ArrayList<Object>>> localErrorRegion = null;
	
	/**
	 * entityValueMap holds the entities joined for the current row by entity name;
	 * entityValueMapStg keeps the initial map so each row can restore every key after a clear.
	 */
	HashMap<String,Object> entityValueMap = new HashMap<String, Object>(0);
	HashMap<String,Object> entityValueMapStg = new HashMap<String, Object>(0);
	
	Class[] nullClass = null;
	FieldInterface f = null;
	
	ArrayList<Object> mapObject = null;
	ArrayList<Object> masterMapObject = null;
	
	ArrayList<ReportTokenEntity> nonAggList = new ArrayList<ReportTokenEntity>(0);
	ArrayList<ReportTokenEntity>aggList = new ArrayList<ReportTokenEntity>(0);
	
	HashMap<String, Method> nonAggListMethod = new HashMap<String, Method>(0);
	
	/**
	 * Column positions within objFields; indexOf gives -1 for a name that objFields does not
	 * contain.
	 */
	ArrayList<Integer>aggFieldIdx = new ArrayList<Integer>(0);
	ArrayList<Integer>keyFieldIdx = new ArrayList<Integer>(0);
	ArrayList<Integer>naturalKeyFieldIdx = new ArrayList<Integer>(0);

	HashMap<String,ReportTokenEntity>aggListMap = new HashMap<String, ReportTokenEntity>(0);
	
	HashMap<String,FieldInterface> fieldIMap = null;
	HashMap<String,Class>entityClassMap = null;
	
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	/**
	 * One placeholder per objField by declared type; every row starts as a copy, so MAX_VALUE in
	 * an aggregated slot means no value was set.
	 */
	ArrayList<Object> skeletonList  = new ArrayList<Object>(0);
	ArrayList<String> errorSkeletonList  = new ArrayList<String>(0);
	
	int countIndex = -1;
	int errorCountIndex = -1;
	int tradeFailureCountIndex = -1;
	
	/**
	 * When true, rows whose aggregated values are all zero are still kept.
	 */
	boolean aggregateZeros = false;
	boolean leafCache = false;
	boolean isErrorDetail = false;
	ErrorUtils errorUtils = null;
	
	@SuppressWarnings("unchecked")
	public LocalUpdateProcess(ArrayBlockingQueue<AllDataEntity> consBuf, ArrayBlockingQueue<RegionDataEntity> prodBuf,Properties props) {
		this.consBuf = consBuf;
		this.prodBuf = prodBuf;

		String[] objFields = props.getProperty("objFields").split(","); 
		String[] keyFields = props.getProperty("keyFields").split(","); 
		String[] aggFields = props.getProperty("aggFields").split(","); 
		String[] naturalKeyFields = props.getProperty("naturalKeyFields").split(","); 
		ArrayList<String> objFieldList  =new ArrayList<String>(Arrays.asList(objFields));
		
		ArrayList<String> nonAggFieldList  =new ArrayList<String>(0);
		ArrayList<String> aggFieldList  =new ArrayList<String>(Arrays.asList(aggFields));
		
		ArrayList<String> objFieldCopy  =new ArrayList<String>(Arrays.asList(objFields));
		
		ArrayList<String> dataTypes = new ArrayList<String>(objFieldList.size());
		countIndex = objFieldList.indexOf("RDSResult:COUNT");
		errorCountIndex = objFieldList.indexOf("RDSResult:ERRORCOUNT");
		tradeFailureCountIndex = objFieldList.indexOf("RDSResult:TRADEERRORCOUNT");
		
		// dataTypes follows objFields order, so the skeleton built from it lines up with row
		// positions.
		for(String s:objFieldCopy)
		{
			log.info(s + ":" + props.getProperty(s.trim()));
			dataTypes.add(props.getProperty(s.trim()));
			
		}
		for(String s:objFieldCopy)
		{
			if(!aggFieldList.contains(s))
			{
				nonAggFieldList.add(s);
			}
		}
		// E.g. types string,double,int give [UNKNOWN, Double.MAX_VALUE, Integer.MAX_VALUE]; an
		// unknown type is logged and gets an empty string.
		for(String s:dataTypes)
		{
			if("string".equals(s))
			{
				skeletonList.add("UNKNOWN");
			}
			else if("double".equals(s))
			{
				skeletonList.add(Double.MAX_VALUE);
			}
			else if("int".equals(s))
			{
				skeletonList.add(Integer.MAX_VALUE);
			}
			else if("long".equals(s))
			{
				skeletonList.add(Long.MAX_VALUE);
			}
			else 
			{
				log.error("INVALID DATA TYPE ["+ s + "]");
				skeletonList.add("");
			}
		}
		nonAggList = PBHelper.getTokenList(nonAggFieldList.toArray(new String[0]));
		aggList = PBHelper.getTokenList(aggFields);
		for(ReportTokenEntity r : nonAggList)
		{
			r.setIndex(objFieldList.indexOf(r.getValue()));
		}
		for(ReportTokenEntity r : aggList)
		{
			r.setIndex(objFieldList.indexOf(r.getValue()));
			aggListMap.put(r.getValue(), r);
		}

		for (String s : aggFields)
		{
			aggFieldIdx.add(objFieldList.indexOf(s));
		}
		for (String s : keyFields)
		{
			keyFieldIdx.add(objFieldList.indexOf(s));
		}
		for (String s : naturalKeyFields)
		{
			naturalKeyFieldIdx.add(objFieldList.indexOf(s));
		}
		entityValueMap = JoinHelper.getInstance().getEntityList(objFields);
		entityValueMapStg = JoinHelper.getInstance().getEntityList(objFields);

		entityClassMap = RVRefDataCache.getInstance().getEntityClassMap();
		fieldIMap = JoinHelper.getInstance().getFieldInterfaceMap(objFields);
		
		// Fields with a FieldInterface need no getter; the rest get a no-argument get<FieldName>
		// method from their entity class. An exception is printed and ends this loop.
		try {
		for(ReportTokenEntity r : nonAggList)
		{
			if(fieldIMap.get(r.getValue())!=null)
			{
				continue;
			}
			nonAggListMethod.put(r.getValue(),entityClassMap.get(r.getEntityName()).getMethod("get"+r.getFieldName(), nullClass));
		}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		String aggZeros = System.getProperty("aggZeros");
		if(null!=aggZeros)
		{
			if(aggZeros.trim().equalsIgnoreCase("Y"))
			{
				aggregateZeros = true;
			}
			else
			{
				aggregateZeros = false;
			}
		}
		
		String leafCacheEnabled = System.getProperty("LEAFCACHE");
		if(null!=leafCacheEnabled && leafCacheEnabled.trim().equalsIgnoreCase("Y"))
		{
			leafCache = true;
		}
		log.info("LEAF CACHE:[" + leafCache + "]");
		// Error detail is only joined and collected when RDSErrorDetail is a configured entity.
		isErrorDetail = entityValueMap.keySet().contains("RDSErrorDetail");
		errorUtils = new ErrorUtils();
	}
	
	/**
	 * Copies the entries into their own list, so run can remove every entry from r and still walk
	 * them.
	 */
	private ArrayList<ResultEntry> getRiskObjects(RDSResultImpl r) {
		ArrayList<ResultEntry> riskObjectList = new ArrayList<RDSResult.ResultEntry>();
		Collection<ResultEntry>  resEntry = r.valuesResult();
		
		for(ResultEntry res:resEntry )
		{
			riskObjectList.add(res);
		}
		return riskObjectList;
	}

	/**
	 * Projects the row onto keyFieldIdx in order; e.g. indexes [2,0] on row [a,b,c] give [c,a].
	 */
	private ArrayList<Object> getAggregateKeyMap(ArrayList<Object> row) {
		ArrayList<Object> aggregateKey = new ArrayList<Object>(0);
		for(Integer i:keyFieldIdx)
		{
			aggregateKey.add(row.get(i));
		}
		return aggregateKey;
	}

	/**
	 * Without aggregateZeros a row is kept only if some aggregated value differs from 0.0: [0.0,
	 * 0.0] is dropped, while a MAX_VALUE placeholder counts as non-zero. Each aggregated slot must
	 * hold a Double.
	 */
	private boolean isAggregate(ArrayList<Object> row) {
		if(aggregateZeros)
		{
			return true;
		}
		boolean nonZero = false;
		for(Integer i:aggFieldIdx)
		{
			if((Double)row.get(i)!=0.0)
			{
				nonZero=true;
				break;
			}
		}
		return nonZero;
	}
	
	/**
	 * Combines the master's aggregated values into mapObject2 in place, or returns null on a
	 * length mismatch. Slots with a null or a master placeholder stay; a placeholder in mapObject2
	 * takes the master's value; otherwise isAgg adds and its absence subtracts. E.g. master 5.0,
	 * target 3.0 gives 8.0 or -2.0.
	 */
	private ArrayList<Object> aggregateObjects(ArrayList<Object> masterMapObject2, ArrayList<Object> mapObject2, boolean isAgg) {
		ArrayList<Object> finalList = null;
		if(masterMapObject2.size()!=mapObject2.size())
		{
			return finalList;
		}
		for(Integer i:aggFieldIdx)
		{
			Double l = (Double)masterMapObject2.get(i);
			Double m = (Double)mapObject2.get(i);
			
			if(l==null || m==null || l==Double.MAX_VALUE)
			{
				continue;
			}
			if(m==Double.MAX_VALUE)
			{
				mapObject2.set(i,l);
			}
			else if(isAgg)
			{
				m = m + l;
				mapObject2.set(i,m);
			}
			else
			{
				m = m - l;
				mapObject2.set(i,m);
			}
		}
		finalList = mapObject2;
		return finalList;
	}
	
	/**
	 * Fills aggregated slots of the first list still holding the placeholder from the second,
	 * returning the first list, or null on a length mismatch. run passes the new row first, so its
	 * set values win: new [MAX, 4.0] with stored [2.0, 1.0] gives [2.0, 4.0].
	 */
	private ArrayList<Object> mergeObjects(ArrayList<Object> masterMapObject2, ArrayList<Object> mapObject2) {
		ArrayList<Object> finalList = null;
		if(masterMapObject2.size()!=mapObject2.size())
		{
			return finalList;
		}
		for(Integer i:aggFieldIdx)
		{
			Double m = (Double)mapObject2.get(i);
			
			if((Double)masterMapObject2.get(i)==Double.MAX_VALUE)
			{
				masterMapObject2.set(i,m);
				continue;
			}
		}
		finalList = masterMapObject2;
		return finalList;
	}
	
	/**
	 * An entry is an error when any of its dimensions has the error class id from RVRefDataCache.
	 */
	private boolean isError(ResultEntry r) {
		Collection<DimensionEntry> values = r.valuesDimension();
		for(DimensionEntry d:values)
		{
			if(d.getDimensionClassIId()==RVRefDataCache.getInstance().getERRORID())
			{
				return true;
			}
			
		}
		return false;
	}
	
	private boolean isTradeMeasure(String measureName) {
		if(trdNotional.equals(measureName))
		{
			return true;
		}
		else if(trdNotionalABS.equals(measureName))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns key 1 holding one ViewDetailEntity for the asset id and flags, or an empty map if os
	 * is not an RDSResult.
	 */
	private HashMap<Long, ArrayList<ViewDetailEntity>> getViewDetailsID(Object os, boolean isAggregate, boolean isError) {
		
		HashMap<Long, ArrayList<ViewDetailEntity>> viewId = new HashMap<Long, ArrayList<ViewDetailEntity>>(0);
		if(os instanceof RDSResult)
		{
			ArrayList<ViewDetailEntity> vList = new ArrayList<ViewDetailEntity>(0);
			vList.add(new ViewDetailEntity(((RDSResult)os).getAssetId(),isAggregate,isError));
			viewId.put(1l, vList);
		}
		return viewId;
	}
	
	private ArrayList<Object> getNaturalKey(ArrayList<Object> row) {

		ArrayList<Object> key = new ArrayList<Object>();
				
		for(Integer i:naturalKeyFieldIdx)
		{
			key.add(row.get(i));
		}
		return key;
	}

	/**
	 * Merges into localRegion2 in place. New keys take the incoming list; for existing keys an
	 * incoming entry is appended when not already present by equals, and an already present one is
	 * replaced and moved to the end only if the incoming one is an error.
	 */
	private HashMap<Long, ArrayList<ViewDetailEntity>> mergeValCntxMap(HashMap<Long, ArrayList<ViewDetailEntity>> mapObject2,HashMap<Long, ArrayList<ViewDetailEntity>> localRegion2) {
		ArrayList<ViewDetailEntity> vStg = null;
		ArrayList<ViewDetailEntity> vExist = null;

		for(Map.Entry<Long, ArrayList<ViewDetailEntity>> e:mapObject2.entrySet())
		{
			Long k = e.getKey();
			if(localRegion2.containsKey(k))
			{
				vExist = localRegion2.get(k);
				vStg = e.getValue();
				for(ViewDetailEntity v:vStg)
				{
					int idx = vExist.indexOf(v);
					if(idx==-1)
					{
						vExist.add(v);
					}
					else
					{
						if(v.getIsError())
						{
							vExist.remove(idx);
							vExist.add(v);
						}
					}
				}
				localRegion2.put(k, vExist);
			}
			else
			{
				localRegion2.put(k, e.getValue());
			}
		}
		return localRegion2;
	}
	
	@SuppressWarnings({ "unchecked", "unused", "rawtypes" })
	public void run() {
		 
		RDSValuationContext valCtx = null;
		long startTime = -1;
		// Created per run call, so each run starts empty and hands its own maps to prodBuf.
		localRegion = new HashMap<ArrayList<Object>, ArrayList<Object>>();
		localRegionDetails = new HashMap<ArrayList<Object>, ArrayList<Object>>();
		localReRunRegionDetails = new HashMap<ArrayList<Object>, ArrayList<Object>>();
		localErrorRegion = new HashMap<ArrayList<Object>, HashMap<String, ArrayList<Object>>>();
		try {
			while (true) {
				// A batch without an eval map is the end marker; it carries the last batch's
				// valuation context.
				AllDataEntity allData = consBuf.take();
				if (allData.getEvalDataMap()==null) {
					RegionDataEntity regionData = new RegionDataEntity(
							localRegion, localRegionDetails,
							localReRunRegionDetails, localErrorRegion,valCtx);
					prodBuf.put(regionData);
					break;
				}
				HashMap<String, HashMap<String, Object>> objectCount = (HashMap<String, HashMap<String, Object>>) allData.getEvalDataMap();
				valCtx = allData.getValCtx();
				if(null!=valCtx)
				{
					startTime = valCtx.getStartTime();
				}
				else
				{
					startTime = -1;
				}
				long localStart = System.currentTimeMillis();

				ArrayList<RDSResultImpl> list = new ArrayList<RDSResultImpl>(Arrays.asList(objectCount.get("RDSResult").values().toArray(new RDSResultImpl[0])));
				log.info("LOCAL UPDATE START]");
				
				for (RDSResultImpl r : list) {

					masterMapObject = new ArrayList<Object>(0);
					masterMapObject.addAll(skeletonList);
					
					// entityValueMap is cleared after each kept row, so restoring the staging keys
					// first makes every configured entity get looked up again. Those keys already
					// exist, so the puts below only replace values and leave the iterated key set
					// unchanged.
					entityValueMap.putAll(entityValueMapStg);
					
					entityValueMap.put("RDSResult", r);
					for(String entityName: entityValueMap.keySet())
					{
						if(!"RDSResult".equals(entityName))
						{
							entityValueMap.put(entityName, JoinHelper.getInstance().getEntityLocal(r, entityName, objectCount, entityValueMap)); 
						}
					}
					// A missing entity or a null value leaves the column's placeholder.
					for(ReportTokenEntity key: nonAggList)
					{
						Object o = entityValueMap.get(key.getEntityName());
						if (o == null) {
							continue;
						}
						f = fieldIMap.get(key.getValue());
						Object value = null;
						if (f == null) {
							value = nonAggListMethod.get(key.getValue()).invoke(o,(Object[]) nullClass);
						} else {
							value = f.getValue(o, entityValueMap);
						}
						if (value != null) {
							masterMapObject.set(key.getIndex(),PBHelper.getDataInFormat(value));
						}
					}
					// mapObject takes the measure values; masterMapObject keeps only the
					// non-aggregated ones.
					mapObject = new ArrayList<Object>(0);
					mapObject.addAll(masterMapObject);
					
					HashMap<String, ArrayList<Object>>measureMapErrors = new HashMap<String, ArrayList<Object>>(0);
					RDSErrorDetail errorDetail = null;
					// Entries are stripped from r and set back one at a time below, so
					// getRiskMeasureName and the field getters see only the entry being processed.
					ArrayList<ResultEntry> riskObjectList =  getRiskObjects(r);
						for(ResultEntry res: riskObjectList)
						{
							r.removeResult(res);
						}
					boolean invalidMeasure = false;
					
					ReportTokenEntity rt = null;
					ResultEntry previousRes = null;
					
					boolean measureErrorAdded = false;

					for (ResultEntry res:riskObjectList) {

						boolean isError = isError(res);
						if(isError)
						{
							measureErrorAdded = true;
						}

						// Removes the previous entry before setting the current one; after the
						// loop r keeps the last entry.
						if (previousRes == null) {
							previousRes = res;
							
						} else {
							r.removeResult(previousRes);
							previousRes = res;
						}
						r.setResult(res);
						
						entityValueMap.put("RDSResult", r);

						// Re-joined per entry because the error detail depends on the entry now
						// set on r.
						if(isErrorDetail)
						{
							entityValueMap.put("RDSErrorDetail", JoinHelper.getInstance().getEntityLocal(r, "RDSErrorDetail", objectCount, entityValueMap));
						}

						HashSet<String> rMeasureNames = JoinHelper.getInstance().getRiskMeasureName(r, mapObject, res,isError);
						// a negative measure id marks a trade failure, recorded under "UNKNOWN"
						if(res.getMeasureId()<0)
						{
							invalidMeasure = true;
							if(rMeasureNames!=null)
							{
								for(String rmn: rMeasureNames)
								{
									if((rt = aggListMap.get(rmn))!=null)
									{
										Object o = entityValueMap.get(rt.getEntityName());
										f = fieldIMap.get(rt.getValue());
										Object value = f.getValue(o, entityValueMap);
										if (value!= null) {
											mapObject.set(rt.getIndex(),PBHelper.getDataInFormat(value));
										}
									}
								}
							}
							// A trade failure stores one row under UNKNOWN, reading [UNKNOWN, NaN,
							// ...] after the two inserts at index 0; a later failure in the same
							// result overwrites it, and continue skips regular measure handling.
							ArrayList<Object> errorObjects = null;
							if(isErrorDetail && isError)
							{
								errorDetail = (RDSErrorDetail) entityValueMap.get("RDSErrorDetail");
								errorObjects = errorUtils.getErrorData(errorDetail);
							}
							else
							{
								errorObjects = new ArrayList<Object>(errorSkeletonList);
							}
							errorObjects.add(0,Double.NaN);
							errorObjects.add(0,"UNKNOWN");
							measureMapErrors.put("UNKNOWN", errorObjects);
							continue;
						}
						
							if(rMeasureNames!=null)
							{
								for(String rmn: rMeasureNames)
								{
									if((rt = aggListMap.get(rmn))!=null)
									{
										Object o = entityValueMap.get(rt.getEntityName());
										f = fieldIMap.get(rt.getValue());
										Object value = f.getValue(o, entityValueMap);
										if (value != null) {
											mapObject.set(rt.getIndex(),PBHelper.getDataInFormat(value));
										}
										// For an error entry on a measure other than the two
										// trade-notional ones, the stored row reads [RV field for
										// the name, the value just written, detail data...].
										if(isError)
										{
											if(isErrorDetail && !isTradeMeasure(rmn))
											{
												errorDetail = (RDSErrorDetail) entityValueMap.get("RDSErrorDetail");
												ArrayList<Object> errorData = errorUtils.getErrorData(errorDetail);
												errorData.add(0,mapObject.get(rt.getIndex()));
												errorData.add(0,RVRefDataCache.getInstance().getRVFieldMap(rmn));
												measureMapErrors.put(rmn, errorData);
											}
										}
									}
								}
							}
					}
					
					// Skipped rows leave no trace in any region map.
					if(!isAggregate(mapObject))
					{
						continue;
					}
					
					ArrayList<Object>naturalKey = getNaturalKey(mapObject);
					ArrayList<Object>aggKey = getAggregateKeyMap(mapObject);
					ArrayList<Object> finalObj=null;
					// The first row for a natural key is stored as is; a later row is merged so
					// its unset aggregated slots take the stored values, and it replaces the
					// stored row.
					ArrayList<Object> alreadyComputed = localRegion.get(naturalKey);
					if(alreadyComputed==null)
					{
						alreadyComputed = mapObject;
						localRegion.put(naturalKey, alreadyComputed);
					}
					else if((finalObj = mergeObjects(mapObject,alreadyComputed))!=null)
					{
						localRegion.put(naturalKey, finalObj);
					}
					
					// COUNT becomes 1; ERRORCOUNT and TRADEERRORCOUNT take this result's flags as
					// 1 or 0 unless the row already holds 1. These slots must hold Integers.
					if(leafCache)
					{
						finalObj = localRegion.get(naturalKey);
						finalObj.set(countIndex, 1);
						if(((Integer)finalObj.get(errorCountIndex))!=1)
						{
							finalObj.set(errorCountIndex, measureErrorAdded?1:0);
						}
						if(((Integer)finalObj.get(tradeFailureCountIndex))!=1)
						{
							finalObj.set(tradeFailureCountIndex, invalidMeasure?1:0);
						}
						localRegion.put(naturalKey, finalObj);
						// With error rows from before and now, putAll lets the stored rows win for
						// measure names in both.
						if(isErrorDetail && measureMapErrors.size()!=0)
						{
							HashMap<String, ArrayList<Object>> alreadyErrData = localErrorRegion.get(naturalKey);
							if(alreadyErrData!=null)
							{
								measureMapErrors.putAll(alreadyErrData);
							}
							localErrorRegion.put(naturalKey, measureMapErrors);
						}
						
						// The latest aggregate key for this natural key replaces any earlier one.
						localRegionDetails.put(naturalKey, aggKey);
					}
					
					riskObjectList.clear();
					riskObjectList=null;
					entityValueMap.clear();
					masterMapObject=null;
					mapObject=null;


					}
				log.info("[AGG KEYS:" + localRegion.size() + "][NATURAL KEYS:" +  localReRunRegionDetails.size() + "]");
				log.info("FREE MEM [" + Runtime.getRuntime().totalMemory() + "][" + Runtime.getRuntime().freeMemory() + "][" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + "]");
				log.info("LOCAL UPDATE END [" + (System.currentTimeMillis()-localStart) + "ms]");
				// This clears the batch's own eval map, releasing its objects before the next
				// take.
				objectCount.clear();
				entityValueMap.clear();
				list.clear();
				objectCount=null;
				list=null;
				Runtime.getRuntime().runFinalization();
			}// while outer
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}// try outer
		
		// All-null marker, sent after the normal end marker or after an exception; an interrupt
		// during this put is ignored.
		try {
			RegionDataEntity regionData = new RegionDataEntity(null, null, null,null,null);
			prodBuf.put(regionData);
		} catch (InterruptedException e) {
		}
	}// run
}// LocalUpdateProcess
