/*
 * Builds one shared cache of reference data, created on first use. Lookup tables are read from
 * property documents fetched through a configuration service, and display names come from a
 * persistence call. Id-to-name tables come from region queries, and measure definitions come from
 * an XML document. The constructor's order matters: the queries in loadFromCache take their region
 * names from entityRegionMap, which loadFromConfigSVC fills, and initMeasures reads
 * measureClassMap, which is filled just before it. All tables are static, and the getters answer
 * lookups with fixed fallbacks or hand out the live maps themselves.
 */
package pb.utils;

import com.citi.rds.model.risk.RDSAssetClassKey;
import com.citi.rds.model.risk.RDSDimensionClassKey;
import com.citi.rds.model.risk.RDSMeasureKey;
import com.citi.rds.model.risk.RDSSensitivityAssetClassKey;
import com.citi.rds.model.risk.RDSStatusKey;
import com.citi.rds.model.risk.RDSValuationJob;
import com.citi.rds.model.risk.RDSValuationJobKey;

import gfinet.config.GFIConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import pb.entities.FieldEntity;
import pb.entities.FieldInterface;
import pb.fields.RDSResult.BaseHelper;
import pb.measure.PBMeasureType;
import pb.measure.PBMeasures;

public final class RVRefDataCache {

	/**
	 * Keys carry a suffix: getISOCode reads "<code>.iso" and getISONo reads "<code>.no" from this
	 * one table.
	 */
	private static Properties isoMaps = new Properties();
	private static Properties podMaps = new Properties();
	private static Properties acctBusinessMaps = new Properties();
	private static Properties acctSubBusinessMaps = new Properties();
	private static Properties acctRegionMaps = new Properties();
	private static Properties acctStrtgyNmMaps = new Properties();
	private static Properties acctDeskMaps = new Properties();
	private static Properties custParentMaps = new Properties();
	private static Properties customerISDAMAMnemMap = new Properties();
	private static Properties customerISDAMANameMap = new Properties();
	private static Properties customerISDAMATypeCodeMap = new Properties();
	private static Properties customerISDAMATypeDescMap = new Properties();
	/**
	 * The five *IdFileMaps fields hold the raw document contents; the matching *IdMaps below are
	 * derived from them after each load.
	 */
	private static Properties acctBusinessIdFileMaps = new Properties();
	private static Properties acctSubBusinessIdFileMaps = new Properties();
	private static Properties acctDeskIdFileMaps = new Properties();
	private static Properties custParentIdFileMaps = new Properties();
	private static Properties tradeStatusIdFileMaps = new Properties();
	
	/**
	 * acctBusinessIdMaps copies its file map's entries unchanged, while the other four *IdMaps are
	 * inverted, with file values becoming keys and file keys becoming values.
	 */
	private static Properties acctBusinessIdMaps = new Properties();
	private static Properties acctSubBusinessIdMaps = new Properties();
	private static Properties acctDeskIdMaps = new Properties();
	private static Properties custParentIdMaps = new Properties();
	private static Properties tradeStatusIdMaps = new Properties();
	/**
	 * Filled from a document in loadFromConfigSVC, or from six fixed pairs in loadFromFiles;
	 * getSubOrdMap falls back to "UNKNOWN".
	 */
	private static Properties trdSubOrdCrvSubOrdMap = new Properties();
	/**
	 * Maps an entity name to the region name used in every query built here; overlay documents
	 * loaded later replace values for keys they repeat.
	 */
	private static Properties entityRegionMap = new Properties();
	
	/**
	 * Keyed "entityName:fieldName", with the display name as value; getRVFieldMap returns the key
	 * itself on a miss.
	 */
	private static Properties rvFieldMap = new Properties();
	
	private static Properties podIdMaps = new Properties();
	private static Properties podIdFileMaps = new Properties();
	
	/**
	 * Kept in step with classEntityNameMap: each loaded entry is stored in both directions.
	 */
	private static HashMap<String, Class> entityNameClassMap = new HashMap<String, Class>();
	private static HashMap<Class, String> classEntityNameMap = new HashMap<Class, String>();
	/**
	 * Filled from RVConstants.CACHEABLEENTITIES at the end of each file-loading method.
	 */
	private static HashSet<String> cachableEntitiesMap = new HashSet<String>(0);
	/**
	 * Seeded from the full valuation-job query and extended lazily by getValuationJobName on
	 * misses.
	 */
	private static HashMap<Long, String> JobNameMap = new HashMap<Long, String>();
	private static HashMap<Long, String> assetClassMap = new HashMap<Long, String>();
	private static HashMap<String, String> statusMap = new HashMap<String, String>();
	/**
	 * Keyed by the decimal string of the id, so callers must pass a String such as "17" rather
	 * than a long.
	 */
	private static HashMap<String, String>  sensClassMap = new HashMap<String, String>(); 
	private static HashMap<Long, String> dimClassLongMap = new HashMap<Long, String>();
	/**
	 * Keyed by the decimal string of the measure id; handed to BaseHelper.setMeasureName so each
	 * helper can resolve its measure names.
	 */
	private static HashMap<String, String> measureClassMap = new HashMap<String, String>();
	/**
	 * Keys are "RDSResult:" plus the measure name, with "_" plus the value dimension appended for
	 * measures built by initMeasures with a non-null argument.
	 */
	private static HashMap<String, FieldInterface> measureMap = new HashMap<String, FieldInterface>();
	/**
	 * Measure id to (dimension group to set of measureMap keys); the group is null when a measure
	 * has neither a dimension pair nor a default currency.
	 */
	private static HashMap<Long, HashMap<HashMap<String, String>, HashSet<String>>> measureDetailMap = new HashMap<Long, HashMap<HashMap<String, String>, HashSet<String>>>(0);
	

	/**
	 * Default value, replaced by the TRIGGERRISKMEASURE system property when that is set.
	 */
	private static String TRIGGERRISKMEASURE = "RDSResult:Notional"; 
	
	/**
	 * Stays 0 unless a dimension class named "Error" is returned by the query in loadFromCache.
	 */
	private static long ERRORID = 0;
	
	static RVRefDataCache rvRefCache = null;

	public String getTRIGGERRISKMEASURE() {
		return TRIGGERRISKMEASURE;
	}
	
	/**
	 * Order is required: the configuration documents must be loaded first because the queries in
	 * loadFromCache look up region names from entityRegionMap. The system property is applied last
	 * so it overrides the field default.
	 */
	private RVRefDataCache() {
		loadFromConfigSVC();
		loadFromDB();
		loadFromCache();
		loadFromSystemProperty();
	}
	
	/**
	 * If the constructor throws (for instance, a failed query in loadFromCache), rvRefCache stays
	 * null and the next call tries the whole load again.
	 */
	public static RVRefDataCache getInstance(){
		if (rvRefCache == null)
			rvRefCache = new RVRefDataCache();
		return rvRefCache;
	}
	
	private void loadFromSystemProperty() {
		String prop = System.getProperty("TRIGGERRISKMEASURE");
		if (prop != null)
			TRIGGERRISKMEASURE = prop;
	}
	
	/**
	 * Only a failure to obtain the configuration object is fatal. Each document is loaded in its
	 * own try, so a missing document leaves its map empty or partly loaded and loading continues.
	 * Every lookup uses the first URL returned for the document name.
	 */
	private void loadFromConfigSVC() {
		GFIConfiguration gfi = null;
		String ws_name = "RVWS_COMMON";
		try {
			gfi = GFIConfiguration.getInstance(new File(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "gfi-configuration.xml").toURL());
		} catch(Exception e) {
			e.printStackTrace(System.out);
			throw new IllegalStateException("Cannot read the configuration service: " + e, e);
		}
		// load entityClassMap
		try {
			// Each value is resolved with Class.forName; a class that cannot be found ends the
			// loop, keeping the entries already added and dropping the rest.
			Properties p = new Properties();
			p.load(gfi.getDocumentURL_WS(ws_name,"EntityClassMap.properties" )[0].openStream());
			for(Map.Entry<Object, Object> entry:p.entrySet()) {
					entityNameClassMap.put(entry.getKey().toString(), Class.forName(entry.getValue().toString()));
					classEntityNameMap.put(Class.forName(entry.getValue().toString()), entry.getKey().toString());
			} 
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		// load entityregionmap
		try {
			// The base region map is loaded first, then the optional BATCHNAME and JOBNAME
			// overlays. Properties.load replaces keys that already exist, so a job overlay wins
			// over a batch overlay, which wins over the base.
			entityRegionMap.load(gfi.getDocumentURL_WS(ws_name,"EntityRegionMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		
		try {
			if(System.getProperty("BATCHNAME") != null)
				entityRegionMap.load(gfi.getDocumentURL_WS(ws_name, System.getProperty("BATCHNAME") + ".EntityRegionMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		try {
			if(System.getProperty("JOBNAME") != null)
				entityRegionMap.load(gfi.getDocumentURL_WS(ws_name, System.getProperty("JOBNAME") + ".EntityRegionMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load ISOMap
		try {
			isoMaps.load(gfi.getDocumentURL_WS(ws_name,"ISOMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		// load POD Maps
		try {
			podMaps.load(gfi.getDocumentURL_WS(ws_name,"PodMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		
		// load AcctBusinessMap
		try {
			acctBusinessMaps.load(gfi.getDocumentURL_WS(ws_name,"AccountBusinessMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load AcctSubBusinessMap
		try {
			acctSubBusinessMaps.load(gfi.getDocumentURL_WS(ws_name,"AccountSubBusinessMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load AcctDeskMap
		try {
			acctDeskMaps.load(gfi.getDocumentURL_WS(ws_name,"AccountDeskMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load AcctRegion
		try {
			acctRegionMaps.load(gfi.getDocumentURL_WS(ws_name,"AccountRegionMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		
		// load AcctStrtgyNm
		try {
			acctStrtgyNmMaps.load(gfi.getDocumentURL_WS(ws_name,"AccountStrtgyNmMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		
		// load custParentMap
		try {
			custParentMaps.load(gfi.getDocumentURL_WS(ws_name,"CustomerParentMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load customerISDAMAMnemMap
		try {
			customerISDAMAMnemMap.load(gfi.getDocumentURL_WS(ws_name,"CustomerISDAMAMnemMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load customerISDAMANameMap
		try {
			customerISDAMANameMap.load(gfi.getDocumentURL_WS(ws_name,"CustomerISDAMANameMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load customerISDAMATypeCodeMap
		try {
			customerISDAMATypeCodeMap.load(gfi.getDocumentURL_WS(ws_name,"CustomerISDAMATypeCodeMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load customerISDAMATypeDescMap
		try {
			customerISDAMATypeDescMap.load(gfi.getDocumentURL_WS(ws_name,"CustomerISDAMATypeDescMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load AccountBusinessIdMaps
		try {
			// Business ids keep the file's direction: key to value, exactly as loaded.
			acctBusinessIdFileMaps.load(gfi.getDocumentURL_WS(ws_name,"AccountBusinessIdMap.properties")[0].openStream());
			
			Enumeration<Object> en = acctBusinessIdFileMaps.keys();
			while (en.hasMoreElements()) {
				Object key = en.nextElement();
				Object value = acctBusinessIdFileMaps.get(key);
				acctBusinessIdMaps.put(key, value);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load AccountSubBusinessIdMaps
		try {
			// Inverted: each file value becomes a key pointing at its file key. If two keys share
			// a value, whichever is enumerated last wins, and enumeration follows hash order.
			acctSubBusinessIdFileMaps.load(gfi.getDocumentURL_WS(ws_name,"AccountSubBusinessIdMap.properties")[0].openStream());
			
			Enumeration<Object> en = acctSubBusinessIdFileMaps.keys();
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				String value = acctSubBusinessIdFileMaps.getProperty(key);
				acctSubBusinessIdMaps.put(value, key);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load AccountDeskIdMaps
		try {
			acctDeskIdFileMaps.load(gfi.getDocumentURL_WS(ws_name,"AccountDeskIdMap.properties")[0].openStream());			
			
			Enumeration<Object> en = acctDeskIdFileMaps.keys();
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				String value = acctDeskIdFileMaps.getProperty(key);
				acctDeskIdMaps.put(value, key);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load CustomerParentIdMaps
		try {
			custParentIdFileMaps.load(gfi.getDocumentURL_WS(ws_name,"CustomerParentIdMap.properties")[0].openStream());	
			
			Enumeration<Object> en = custParentIdFileMaps.keys();
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				String value = custParentIdFileMaps.getProperty(key);
				custParentIdMaps.put(value, key);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load TradeStatusIdMaps
		try {
			tradeStatusIdFileMaps.load(gfi.getDocumentURL_WS(ws_name,"TradeStatusIdMap.properties")[0].openStream());	
			
			Enumeration<Object> en = tradeStatusIdFileMaps.keys();
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				String value = tradeStatusIdFileMaps.getProperty(key);
				tradeStatusIdMaps.put(value, key);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load PodIdMaps
		try {
			podIdFileMaps.load(gfi.getDocumentURL_WS(ws_name,"PodIdMap.properties")[0].openStream());	
			
			Enumeration<Object> en = podIdFileMaps.keys();
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				String value = podIdFileMaps.getProperty(key);
				podIdMaps.put(value, key);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load TradeCurveSubOrderMaps
		try {
			// The sub-order table comes from a document here, unlike loadFromFiles, which puts six
			// fixed pairs.
			trdSubOrdCrvSubOrdMap.load(gfi.getDocumentURL_WS(ws_name,"trdCrvSubOrdMap.properties")[0].openStream());
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}		
		
		for(String entity : RVConstants.CACHEABLEENTITIES)
			cachableEntitiesMap.add(entity);
	}

	/**
	 * Reads the same documents as loadFromConfigSVC, but directly from the COMMONPROPLOCATION
	 * directory. Unlike that method, it keeps going with no fatal case.
	 */
	private void loadFromFiles() {
		// load entityClassMap
		try {
			Properties p = new Properties();
			p.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "EntityClassMap.properties"));
			for(Map.Entry<Object, Object> entry:p.entrySet()) {
					entityNameClassMap.put(entry.getKey().toString(), Class.forName(entry.getValue().toString()));
					classEntityNameMap.put(Class.forName(entry.getValue().toString()), entry.getKey().toString());
			} 
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		// load entityregionmap
		try {
			// Base and JOBNAME overlay share one try, so if the base file fails to open, the
			// overlay is not attempted.
			entityRegionMap.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "EntityRegionMap.properties"));
			entityRegionMap.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + System.getProperty("JOBNAME") +".EntityRegionMap.properties"));
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		// load ISOMap
		try {
			isoMaps.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "ISOMap.properties"));
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		// load POD Maps
		try {
			podMaps.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "PodMap.properties"));
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		
		// load AcctBusinessMap
		try {
			acctBusinessMaps.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "AccountBusinessMap.properties"));
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load AcctSubBusinessMap
		try {
			acctSubBusinessMaps.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "AccountSubBusinessMap.properties"));
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load AcctDeskMap
		try {
			acctDeskMaps.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "AccountDeskMap.properties"));
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load AcctRegion
		try {
			acctRegionMaps.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "AccountRegionMap.properties"));
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		
		// load AcctStrtgyNm
		try {
			acctStrtgyNmMaps.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "AccountStrtgyNmMap.properties"));
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
		
		// load custParentMap
		try {
			custParentMaps.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "CustomerParentMap.properties"));
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load customerISDAMAMnemMap
		try {
			customerISDAMAMnemMap.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "CustomerISDAMAMnemMap.properties"));
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load customerISDAMANameMap
		try {
			customerISDAMANameMap.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "CustomerISDAMANameMap.properties"));
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load customerISDAMATypeCodeMap
		try {
			customerISDAMATypeCodeMap.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "CustomerISDAMATypeCodeMap.properties"));
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load customerISDAMATypeDescMap
		try {
			customerISDAMATypeDescMap.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "CustomerISDAMATypeDescMap.properties"));
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load AccountBusinessIdMaps
		try {
			acctBusinessIdFileMaps.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "AccountBusinessIdMap.properties"));
			
			Enumeration<Object> en = acctBusinessIdFileMaps.keys();
			while (en.hasMoreElements()) {
				Object key = en.nextElement();
				Object value = acctBusinessIdFileMaps.get(key);
				acctBusinessIdMaps.put(key, value);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load AccountSubBusinessIdMaps
		try {
			acctSubBusinessIdFileMaps.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "AccountSubBusinessIdMap.properties"));
			
			Enumeration<Object> en = acctSubBusinessIdFileMaps.keys();
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				String value = acctSubBusinessIdFileMaps.getProperty(key);
				acctSubBusinessIdMaps.put(value, key);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load AccountDeskIdMaps
		try {
			acctDeskIdFileMaps.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "AccountDeskIdMap.properties"));			
			
			Enumeration<Object> en = acctDeskIdFileMaps.keys();
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				String value = acctDeskIdFileMaps.getProperty(key);
				acctDeskIdMaps.put(value, key);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load CustomerParentIdMaps
		try {
			custParentIdFileMaps.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "CustomerParentIdMap.properties"));	
			
			Enumeration<Object> en = custParentIdFileMaps.keys();
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				String value = custParentIdFileMaps.getProperty(key);
				custParentIdMaps.put(value, key);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load TradeStatusIdMaps
		try {
			tradeStatusIdFileMaps.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "TradeStatusIdMap.properties"));	
			
			Enumeration<Object> en = tradeStatusIdFileMaps.keys();
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				String value = tradeStatusIdFileMaps.getProperty(key);
				tradeStatusIdMaps.put(value, key);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load PodIdMaps
		try {
			podIdFileMaps.load(new FileInputStream(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "PodIdMap.properties"));	
			
			Enumeration<Object> en = podIdFileMaps.keys();
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				String value = podIdFileMaps.getProperty(key);
				podIdMaps.put(value, key);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}

		// load TradeCurveSubOrderMaps
		trdSubOrdCrvSubOrdMap.put("SENIOR_SECURED", "sensec");
		trdSubOrdCrvSubOrdMap.put("SENIOR_UNSECURED", "sen");
		trdSubOrdCrvSubOrdMap.put("LIEN1", "lien1");
		trdSubOrdCrvSubOrdMap.put("LIEN2", "lien2");
		trdSubOrdCrvSubOrdMap.put("SUBORDINATE", "sub");
		trdSubOrdCrvSubOrdMap.put("SOVEREIGN", "sov");
		
		for(String entity : RVConstants.CACHEABLEENTITIES)
			cachableEntitiesMap.add(entity);
	}
	
	/**
	 * Each field becomes the key "entityName:fieldName" with its display name as value; any
	 * failure is printed and leaves the map empty or partly filled.
	 */
	private void loadFromDB() {
		try {
			for(FieldEntity f:PortfolioPersistUtil.getRVFields()) {
				rvFieldMap.setProperty(f.getEntityName() + ":" + f.getFieldName(),f.getDisplayName());
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Unlike the other loaders, this method has no catch, so a failed query or an unexpected
	 * result type propagates out of the constructor. Each result list is cast to the key type
	 * expected for its region.
	 */
	private void loadFromCache() {
		ArrayList<RDSValuationJobKey> valJob = (ArrayList<RDSValuationJobKey>) DSPClientWrapper.getInstance().executeRDSFullQuery(
				"SELECT * from " + getRegionName("RDSValuationJob"));
		for (RDSValuationJobKey r : valJob) {
			JobNameMap.put(r.getRDSI(), r.getValuationJobExtId());
		}
		ArrayList<RDSAssetClassKey> assetCls = (ArrayList<RDSAssetClassKey>) DSPClientWrapper.getInstance().executeRDSFullQuery(
				"SELECT * from " + getRegionName("RDSAssetClass"));
		for (RDSAssetClassKey r : assetCls) {
			assetClassMap.put(r.getRDSI(), r.getAssetClassName());
		}
		ArrayList<RDSSensitivityAssetClassKey> sensCls = (ArrayList<RDSSensitivityAssetClassKey>) DSPClientWrapper.getInstance().executeRDSFullQuery(
				"SELECT * from " + getRegionName("RDSSensitivityAssetClass"));
		for (RDSSensitivityAssetClassKey r : sensCls) {
			//Explicitly converting Long to String
			sensClassMap.put(String.valueOf(r.getRDSI()), r.getSensitivityAssetClassName()); 
		}
		
		ArrayList<RDSDimensionClassKey> dimCls = (ArrayList<RDSDimensionClassKey>) DSPClientWrapper.getInstance().executeRDSFullQuery(
				"SELECT * from " + getRegionName("RDSDimensionClass"));
		// If several rows are named "Error", ERRORID ends up holding the id of the last one
		// iterated.
		for (RDSDimensionClassKey r : dimCls) {
			dimClassLongMap.put(r.getRDSI(), r.getDimensionClassName());
			if("Error".equals(r.getDimensionClassName()))
				ERRORID = r.getRDSI();
		}
		ArrayList<RDSMeasureKey> measureCls= (ArrayList<RDSMeasureKey>) DSPClientWrapper.getInstance().executeRDSFullQuery(
				"select DISTINCT * from " + getRegionName("RDSMeasure"));
		for (RDSMeasureKey r : measureCls) {
			//Explicitly converting Long to String
			measureClassMap.put(String.valueOf(r.getRDSI()), r.getMeasureName());
		}
		// Only statuses whose StatusClass is ValuationContext are kept. The map is keyed by name
		// and the id is stored as a string, the reverse of the other id tables.
		ArrayList<RDSStatusKey> statusList= (ArrayList<RDSStatusKey>) DSPClientWrapper.getInstance().executeRDSFullQuery(
				"SELECT DISTINCT * FROM " + getRegionName("RDSStatus") + " where StatusClass='ValuationContext'");
		for (RDSStatusKey r : statusList) {
			statusMap.put( r.getStatusName(), String.valueOf(r.getRDSI()));
		}
		// Registers every measure twice: once under its plain name and once under the name
		// suffixed "_ValueUnderlying_0". Both runs share measureDetailMap, so an id collects keys
		// from both.
		initMeasures(null);
		initMeasures("ValueUnderlying_0");
	}
	
	public String getAssetClassName(long id) {
		return assetClassMap.get(id);
	}
	
	/**
	 * On a miss, the job is fetched by id. An id that returns nothing is cached as its own decimal
	 * text, for example 42 becomes "42", so later calls skip the fetch.
	 */
	public String getValuationJobName(long id) {
		if(!JobNameMap.containsKey(id)) {
			Object o = DSPClientWrapper.getInstance().RDSGet(id, RVRefDataCache.getInstance().getRegionName("RDSValuationJob"));
			if(o != null)
				JobNameMap.put(id, ((RDSValuationJob)o).getValuationJobExtId());
			else
				JobNameMap.put(id, String.valueOf(id));
		}
		return JobNameMap.get(id);
	}
	
	public String getSensClassName(String id) {
		return sensClassMap.get(id);
	}
	
	public String getStatusID(String name) {
		return statusMap.get(name);
	}
	
	public HashMap<String, String> getAllMeasureIDMap() {
		return measureClassMap;
	}
	public String getMeasureName(String id) {
		return measureClassMap.get(id);
	}
	public String getDimClassName(long id) {
		return dimClassLongMap.get(id);
	}
	/**
	 * Null or unknown sub-order codes both yield "UNKNOWN" instead of null.
	 */
	public String getSubOrdMap(String id) {
		if(id != null && trdSubOrdCrvSubOrdMap.containsKey(id))
			return trdSubOrdCrvSubOrdMap.getProperty(id);
		else
			return "UNKNOWN";
	}
	
	public HashMap<String, Class> getEntityClassMap() {
		return entityNameClassMap;
	}
	
	public Class getEntityClass(String entityName) {
		return entityNameClassMap.get(entityName);
	}
	
	/**
	 * Scans classEntityNameMap with isInstance, so subclasses match too. If an object is an
	 * instance of several mapped classes, the name returned depends on HashMap iteration order.
	 * Returns null when nothing matches.
	 */
	public String getEntityName(Object obj) {

		for(Map.Entry<Class, String> entry:classEntityNameMap.entrySet()) {
			if (entry.getKey().isInstance(obj)) {
				return entry.getValue();
			}
		}
		return null;
	}

	public Properties getAcctBusinessMaps() {
		return acctBusinessMaps;
	}

	public Properties getAcctSubBusinessMaps() {
		return acctSubBusinessMaps;
	}

	public Properties getAcctDeskMaps() {
		return acctDeskMaps;
	}
	public Properties getPodMaps() {
		return podMaps;
	}
	public Properties getTradeStatusIdMaps() {
		return tradeStatusIdMaps;
	}
	
	/**
	 * Missing keys give the string "0" rather than null; the other *IdMapVal getters follow the
	 * same rule.
	 */
	public String getAcctBusinessIdMapVal(String key)  {
		if (acctBusinessIdMaps.containsKey(key))
			return acctBusinessIdMaps.getProperty(key);
		else
			return "0";
	}	

	/**
	 * Falls back to the key itself, so an unmapped "entity:field" is shown unchanged.
	 */
	public String getRVFieldMap(String key)  {
		if (rvFieldMap.containsKey(key))
			return rvFieldMap.getProperty(key);
		else
			return key;
	}	
	
	/**
	 * Returns null for an unknown entity, and the query strings built from it would then contain
	 * the text "null".
	 */
	public String getRegionName(String key)  {
		return entityRegionMap.getProperty(key);
		}
	
	public String getAcctSubBusinessIdMapVal(String key)  {
		if (acctSubBusinessIdMaps.containsKey(key))
			return acctSubBusinessIdMaps.getProperty(key);
		else
			return "0";
	}	
	
	public String getAcctDeskIdMapVal(String key)  {
		if (acctDeskIdMaps.containsKey(key))
			return acctDeskIdMaps.getProperty(key);
		else
			return "0";
	}	

	public String getPodIdMapVal(String key)  {
		if (podIdMaps.containsKey(key))
			return podIdMaps.getProperty(key);
		else
			return "0";
	}	

	public String getCustParentIdMapVal(String key)  {
		
		if (custParentIdMaps.containsKey(key))
			return custParentIdMaps.getProperty(key);
		else
			return "0";
	}	

	public String getTradeStatusIdMapVal(String key)  {
		if (tradeStatusIdMaps.containsKey(key))
			return tradeStatusIdMaps.getProperty(key);
		else
			return "0";
	}	
	
	public String getAcctSubBusiness(String key) {
		if (acctSubBusinessMaps.containsKey(key))
			return acctSubBusinessMaps.getProperty(key);
		else
			return "UNKNOWN";
	}
	
	public String getAcctDesk(String key) {
		if (acctDeskMaps.containsKey(key))
			return acctDeskMaps.getProperty(key);
		else
			return "UNKNOWN";
	}
	
	
	public String getAcctBusiness(String key) {
		if (acctBusinessMaps.containsKey(key))
			return acctBusinessMaps.getProperty(key);
		else
			return "UNKNOWN";
	}

	public String getAcctRegion(String key) {
		if (acctRegionMaps.containsKey(key))
			return acctRegionMaps.getProperty(key);
		else
			return "UNKNOWN";
	}
	
	/**
	 * Unlike the neighbouring getters, a miss returns null rather than "UNKNOWN".
	 */
	public String getAcctStrtgyNm(String key) {
		if (acctStrtgyNmMaps.containsKey(key))
			return acctStrtgyNmMaps.getProperty(key);
		else
			return null;
	}

	public Properties getCustParentMap() {
		return custParentMaps;
	}

	public String getCustParent(String key) {
		if (custParentMaps.containsKey(key))
			return custParentMaps.getProperty(key);
		else
			return "UNKNOWN";
	}
	
	/**
	 * The static getters return the live Properties objects, so a caller's changes are visible to
	 * every user of the cache.
	 */
	public static Properties getCustomerISDAMAMnemMap() {
		return customerISDAMAMnemMap;
	}

	public  String getCustomerISDAMAMnemMap(String key) {
		if (customerISDAMAMnemMap.containsKey(key))
			return customerISDAMAMnemMap.getProperty(key);
		else
			return "UNKNOWN";
	}

	public static Properties getCustomerISDAMANameMap() {
		return customerISDAMANameMap;
	}

	public  String getCustomerISDAMANameMap(String key) {
		if (customerISDAMANameMap.containsKey(key))
			return customerISDAMANameMap.getProperty(key);
		else
			return "UNKNOWN";
	}

	public static Properties getCustomerISDAMATypeCodeMap() {
		return customerISDAMATypeCodeMap;
	}

	public  String getCustomerISDAMATypeCodeMap(String key) {
		if (customerISDAMATypeCodeMap.containsKey(key))
			return customerISDAMATypeCodeMap.getProperty(key);
		else
			return "UNKNOWN";
	}

	public static Properties getCustomerISDAMATypeDescMap() {
		return customerISDAMATypeDescMap;
	}

	public  String getCustomerISDAMATypeDescMap(String key) {
		if (customerISDAMATypeDescMap.containsKey(key))
			return customerISDAMATypeDescMap.getProperty(key);
		else
			return "UNKNOWN";
	}

	public String getPod(String key) {
		if (podMaps.containsKey(key))
			return podMaps.getProperty(key);
		else
			return "UNKNOWN";
	}
	
	/**
	 * For a code "ABC", this reads the key "ABC.iso"; getISONo reads "ABC.no". A missing key or a
	 * null code gives null.
	 */
	public String getISOCode(String code) {
		return isoMaps.getProperty(code+".iso");
	}
	
	public String getISONo(String code) {
		return isoMaps.getProperty(code+".no");
	}
	
	public boolean isCachableEntity(String entityName) {
		return cachableEntitiesMap.contains(entityName);
	}
	
	/**
	 * Returns a new array of the current keys; later changes to measureMap are not reflected in
	 * it.
	 */
	public String[] getAllMeasureNames() {
		return measureMap.keySet().toArray(new String[]{});
	}
	
	public FieldInterface getMeasureFieldImpl(String name) {
		return measureMap.get(name);
	}
	/**
	 * Returns null for an id that no loaded measure references.
	 */
	public HashMap<HashMap<String, String>, HashSet<String>> getMeasureDetailMap(long id) {
		return measureDetailMap.get(id);
	}
	public long getERRORID() {
		return ERRORID;
	}
	/**
	 * Reads Measures.xml anew on each call. If the configuration object cannot be obtained, gfi
	 * stays null and the resulting exception is caught by the outer handler, so no measures are
	 * added. A failure while building one measure is printed and skipped without affecting the
	 * others.
	 */
	public void initMeasures(String valueDim) {
		try {
			JAXBContext jc = JAXBContext.newInstance("pb.measure");
			Unmarshaller u = jc.createUnmarshaller();
			GFIConfiguration gfi = null;
			String ws_name = "RVWS_COMMON";
			try {
				gfi = GFIConfiguration.getInstance(new File(System.getProperty("COMMONPROPLOCATION") + File.separatorChar + "gfi-configuration.xml").toURL());
			} catch(Exception e) {
				e.printStackTrace(System.out);
			}
			PBMeasures measures = u.unmarshal(new StreamSource(gfi.getDocumentURL_WS(ws_name,"Measures.xml")[0].openStream()), PBMeasures.class).getValue();
			for(PBMeasureType measure:measures.getPBMeasure()) {
				String mName = measure.getName();
				String[] bcNames = measure.getGfMeasureNames().getGfMeasureName().toArray(new String[]{});
				String dc = measure.getDefaultCrcy();
				String dim = measure.getDimType();
				String dimVal = measure.getDimValue();
				try {
					// The helper is created by reflection from a fixed class name, and its setters
					// run in order: dimension, measure names resolved through measureClassMap,
					// then default currency.
					BaseHelper inst = ((BaseHelper)Class.forName("pb.fields.RDSResult.BaseHelper").newInstance());
					inst.setDimensionType(dim);
					inst.setDimensionValue(dimVal);
					inst.setMeasureName(mName,bcNames,measureClassMap);
					inst.setDefaultCrcy(dc);
					// With valueDim "ValueUnderlying_0", a measure named "M" is stored as
					// "RDSResult:M_ValueUnderlying_0". The helper itself is told the value
					// dimension before the name changes.
					if(valueDim != null) {
						inst.setValueOfDimensionClass(valueDim);
						mName += "_" + valueDim;
					}
					measureMap.put("RDSResult:"+mName, inst);
					// Records, for every underlying measure id, which measureMap keys it feeds,
					// grouped by dimension and currency.
					for(Long id:inst.getMeasureIds()) {
						HashMap<HashMap<String, String>, HashSet<String>> dimToMeasures = measureDetailMap.get(id);
						if(dimToMeasures == null)
							dimToMeasures = new HashMap<HashMap<String, String>, HashSet<String>>(0);
						// Example: dim "D", dimVal "V" and currency "C" give the group {D=V,
						// Currency=C}; a measure with none of these gives null. HashMap keys
						// compare by content, so equal groups share one set.
						HashMap<String, String> grp = new HashMap<String, String>(0);
						if(dim != null && dimVal != null)
							grp.put(dim, dimVal);
						if(dc != null)
							grp.put("Currency", dc);
						grp = grp.size() ==0 ? null:grp;
						HashSet<String> dims = dimToMeasures.get(grp);
						if(dims == null)
							dims = new HashSet<String>(0);
						dims.add("RDSResult:"+mName);
						dimToMeasures.put(grp,dims);
						measureDetailMap.put(id,dimToMeasures);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
			}
		
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Returns -1 for a blank id and for zero or several matches, otherwise the single RDSI. Single
	 * quotes are doubled before being placed in the query. With srcSys "A" and jobExtId "J", the
	 * WHERE clause reads: SrcSys ='A' AND ValuationJobExtId ='J'.
	 */
	public long getValuationJobID(String jobExtId, String srcSys) {
		if(jobExtId == null || jobExtId.trim().length() == 0)
			return -1;
		String query = "SELECT RDSI FROM " + getInstance().getRegionName("RDSValuationJob");
		if(srcSys != null)
			query += " WHERE SrcSys ='" + srcSys.replace("'", "''") + "'";
		// jobExtId is known to be non-null here, so srcSys alone decides between starting the
		// WHERE clause and appending with AND.
		if(jobExtId != null && srcSys == null)
			query += " WHERE ValuationJobExtId ='" + jobExtId.replace("'", "''") + "'";
		else if(jobExtId != null && srcSys != null)
			query += " AND ValuationJobExtId ='" + jobExtId.replace("'", "''") + "'";
		ArrayList<Long> jobIds =  (ArrayList<Long>) DSPClientWrapper.getInstance().executeRDSFullQuery(query);
		if(jobIds.size() == 1)
			return jobIds.get(0);
		return -1;
	}
	/**
	 * Follows the same rules as getValuationJobID against the batch region, returning -1 for a
	 * blank id or for anything other than exactly one match.
	 */
	public long getValuationBatchID(String batchExtId, String srcSys) {
		if(batchExtId == null || batchExtId.trim().length() == 0)
			return -1;
		String query = "SELECT RDSI FROM " + getInstance().getRegionName("RDSValuationBatch");
		if(srcSys != null)
			query += " WHERE SrcSys ='" + srcSys.replace("'", "''") + "'";
		// Adds AND when the source-system filter already opened the WHERE clause, otherwise opens
		// it.
		query += (srcSys != null ? " AND" : " WHERE") + " ValuationBatchExtId ='" + batchExtId.replace("'", "''") + "'";
		ArrayList<Long> jobIds =  (ArrayList<Long>) DSPClientWrapper.getInstance().executeRDSFullQuery(query);
		if(jobIds.size() == 1)
			return jobIds.get(0);
		return -1;
	}
}
