/*
 * Builds and holds process-wide static lookup state for a cache definition, backed by a Spring
 * context loaded from rvBeans.xml. init lazily creates the context, loads cache regions once when
 * the propUtil property app.use.db is "true", and reads the objFields and aggFields lists from the
 * definition's properties. It then splits object field positions into aggregate and key/indicative
 * groups and records each field's type. When DB use is on, it also turns the metadata into column
 * order arrays. The static getters only return what init last built, so init must run first; until
 * then they give null or empty lists.
 */
package pb.db.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import pb.db.core.RVService;
import pb.db.types.DisplayName;
import pb.db.types.MetaData;
import pb.db.types.Region;
import pb.utils.PBHelper;

public class RVPersistenceHelper {

	static Logger log = Logger.getLogger(RVPersistenceHelper.class.getName());
	/**
	 * Created once from rvBeans.xml, by whichever of init or getAppContext runs first.
	 */
	private static ApplicationContext appContext = null;
	
	private static Map<String, List<MetaData>> metaDataMap = null;
	/**
	 * Filled on the first getMetaDataByRegion call; later calls return it whatever region they
	 * pass.
	 */
	private static List<MetaData> metaData = null;
	private static List<Region> regionList = null;
	private static List<DisplayName> displayNames = null;
	/**
	 * Ordered objFields of the latest definition; positions in this list are the values stored in
	 * keyIndicIdxs and aggrIdxs.
	 */
	private static List<String> objFldList = new ArrayList<String>();
	private static List<String> keyIndicFldList = new ArrayList<String>();
	private static List<String> objFldTypeList = new ArrayList<String>();
	private static List<String> aggrFldList = new ArrayList<String>();
	private static ArrayList<Integer> keyIndicIdxList = new ArrayList<Integer>();
	private static ArrayList<Integer> aggrIdxList = new ArrayList<Integer>();
	private static int[] keyIndicIdxs;
	private static int[] aggrIdxs;
	/**
	 * Metadata order ids for key/indicative and aggregate columns, set only when app.use.db is
	 * "true".
	 */
	private static int[] mdKeyIndicColOrds;
	private static int[] mdAggrColOrders;
	
	public static void init(String cacheName) {
		if(appContext == null){
			log.info("Loading Spring AppContext done");
			appContext = new ClassPathXmlApplicationContext("rvBeans.xml");
		} 
		// Any value other than "true", ignoring case, including a missing property, turns off
		// every DB load in init.
		String useDb = ((Properties) getAppContext().getBean("propUtil")).getProperty("app.use.db");
		if (regionList == null && useDb != null && useDb.equalsIgnoreCase("true")) {
			regionList = getRVService().getCacheRegions();
			log.info("Loading Regions done");
		}
		
		// A null definition leaves all field state as the previous call left it.
		Properties cacheDefinitionProps = PBHelper.getCacheDefinitionProps(cacheName,false);
		if (cacheDefinitionProps != null) {
			String aggPath = null;
			// aggPath is only chosen while metaData is unset; for example REGION_TYPE=CPTY gives
			// "/RV/CptyAgg", and an unlisted value leaves it null.
			if(metaData == null){
				String regionType = System.getProperty("REGION_TYPE");
				if("GLOBAL_ISSUER".equals(regionType)){
					aggPath = "/RV/IssuerAggGlobal";
				}
				else if("GLOBAL_CPTY".equals(regionType)){
					aggPath = "/RV/CptyAggGlobal";
				}
				else if("ISSUER".equals(regionType)){
					aggPath = "/RV/IssuerAgg";
				}
				else if("CPTY".equals(regionType)){
					aggPath = "/RV/CptyAgg";
				}
				else if("TRADE".equals(regionType)){
					aggPath = "/RV/TradeAgg";
				}
			}
			log.info("Template="+System.getProperty("AGGTEMP"));
			// A definition without objFields or aggFields makes split throw a
			// NullPointerException.
			objFldList = Arrays.asList(cacheDefinitionProps.getProperty("objFields").split(","));
			aggrFldList = new ArrayList<String>(Arrays.asList(cacheDefinitionProps.getProperty("aggFields").split(",")));
			// the lists describe this definition only
			keyIndicIdxList.clear();
			keyIndicFldList.clear();
			aggrIdxList.clear();
			objFldTypeList.clear();
			// Split object fields into aggregate fields and key/indicative fields
			for (String fieldName : objFldList) {
				if (aggrFldList.contains(fieldName)) {
					aggrIdxList.add(objFldList.indexOf(fieldName));
				} else {
					keyIndicIdxList.add(objFldList.indexOf(fieldName));
					keyIndicFldList.add(fieldName);
				}
			}
			int keyIndicPos = 0;
			keyIndicIdxs = new int[keyIndicIdxList.size()];
			for (Integer idx : keyIndicIdxList) {
				keyIndicIdxs[keyIndicPos++] = idx;
			}
			int aggrPos = 0;
			aggrIdxs = new int[aggrIdxList.size()];
			for (Integer idx : aggrIdxList) {
				aggrIdxs[aggrPos++] = idx;
			}
			// Each entry is the definition's property named by the field, or null if absent, so
			// types line up with objFldList by position.
			for (String fieldName : objFldList) {
				objFldTypeList.add(cacheDefinitionProps.getProperty(fieldName));
			}
			// Must follow the list rebuild above, because the column order methods read
			// keyIndicFldList and aggrFldList through getFieldList.
			if (useDb != null && useDb.equalsIgnoreCase("true")) {
				mdKeyIndicColOrds = getMDKeyIndicColOrders(aggPath);
				mdAggrColOrders = getMDAggrColOrders(aggPath);
			}
		}
	}

	public static RVService getRVService () {
		return (RVService)getAppContext().getBean("rvService");
	}
	
	public static List<MetaData> getMetaDataByRegion(String region) {
		if (metaData == null) {
			metaData = getRVService().getMetaDataByRegion(region);
			log.info("Loading MetaData done");
		}
		return metaData;
	}

	public static int[] getMdKeyIndicColOrds() {
		return mdKeyIndicColOrds;
	}

	public static int[] getMdAggrColOrders() {
		return mdAggrColOrders;
	}

	/**
	 * Walks metadata in its own order and writes the order id of each column named in
	 * keyIndicFldList. The array is sized by the field count, so unmatched fields leave trailing
	 * zeros, and more matches than fields throw ArrayIndexOutOfBoundsException.
	 */
	public static int[] getMDKeyIndicColOrders(String region) {
		List<MetaData> metaDataList = getMetaDataByRegion(region);
		List<String> keyIndicList = getFieldList(Constants.KEY_INDIC_FLDS);
		HashSet<String> keyIndicSet = new HashSet<String>(keyIndicList);
		int[] keyIndicColOrds = new int [keyIndicList.size()];
		int cnt = 0;
		for (MetaData metaData : metaDataList) {
			if (keyIndicSet.contains(metaData.getColumnName())) {
				keyIndicColOrds[cnt++] = metaData.getOrderId();
			}
		}
		return keyIndicColOrds;
	}
	
	/**
	 * Same walk as getMDKeyIndicColOrders but matched against aggrFldList; result order follows
	 * the metadata, not the field list.
	 */
	public static int[] getMDAggrColOrders(String region) {
		List<MetaData> metaDataList = getMetaDataByRegion(region);
		List<String> aggrList = getFieldList(Constants.AGGR_FLDS);
		int[] aggrColOrds = new int [aggrList.size()];
		int cnt = 0;
		for (MetaData metaData : metaDataList) {
			if (aggrList.contains(metaData.getColumnName())) {
				aggrColOrds[cnt++] = metaData.getOrderId();
			}
		}
		return aggrColOrds;
	}
	
	public static ApplicationContext getAppContext () {
		if(appContext == null){
			log.info("Loading Spring AppContext done");
			appContext = new ClassPathXmlApplicationContext("rvBeans.xml");
		}
		return appContext;
	}
	
	/**
	 * Returns the shared array itself, so caller changes affect every later reader; an unknown
	 * type gives null.
	 */
	public static int[] getFieldIdx(String type) {
		if(Constants.KEY_INDIC_IDX.equals(type)) {
			return keyIndicIdxs;
		}
		else if(Constants.AGGR_IDX.equals(type)) {
			return aggrIdxs;
		}		
		return null;
	}
	
	/**
	 * Selects one of the shared lists by type constant; an unknown type gives null.
	 */
	public static List<String> getFieldList(String type) {
		if(Constants.OBJ_FLDS.equals(type)) {
			return objFldList;
		}
		else if(Constants.OBJ_FLD_TYPES.equals(type)) {
			return objFldTypeList;
		}
		else if(Constants.AGGR_FLDS.equals(type)) {
			return aggrFldList;
		}
		else if(Constants.KEY_INDIC_FLDS.equals(type)) {
			return keyIndicFldList;
		}
		return null;
	}
	
	/**
	 * Loaded once from the service and cached for the life of the process.
	 */
	public static List<DisplayName> getDisplayNames() {
		if (displayNames == null) {
			displayNames = getRVService().getDisplayNames();
			log.info("Loading DisplayNames done");
		}
		return displayNames;
	}
}
