/*
 * Resolves, for valuation results, the related reference, market, position and trade records that
 * report fields need, either one row at a time or for a whole batch. The batch path (getEntityBulk
 * with getEntityKeyBulk) builds a query text from the source records and runs it through
 * DSPClientWrapper against the region RVRefDataCache names for the wanted entity. Before that it
 * may fetch intermediate records, such as bond positions before curve mappings. getKeyMap indexes
 * each fetched list into objectList under string keys. The per-row path (getEntityLocal via
 * getEntityKeyLocal) builds one key in exactly those string formats and looks it up in objectList,
 * so the two sets of key formats must stay in step. The remaining methods turn template lines into
 * field tokens and field handlers, and choose the output field names a result entry feeds from its
 * dimensions and the row's currency columns.
 */
package pb.utils;

import com.citi.rds.model.indicative.RDSAccount;
import com.citi.rds.model.indicative.RDSBondCurveMap;
import com.citi.rds.model.indicative.RDSBondCurveMapping;
import com.citi.rds.model.indicative.RDSBondProduct;
import com.citi.rds.model.indicative.RDSCorporateHierarchy;
import com.citi.rds.model.indicative.RDSCreditCurveDefinition;
import com.citi.rds.model.indicative.RDSIndexConstituents;
import com.citi.rds.model.indicative.RDSLoanFacility;
import com.citi.rds.model.indicative.RDSProductSchedule;
import com.citi.rds.model.indicative.RDSReferenceEntity;
import com.citi.rds.model.indicative.RDSReferenceObligation;
import com.citi.rds.model.market.RDSClosingPrice;
import com.citi.rds.model.market.RDSCreditCurveOfficialLevel;
import com.citi.rds.model.market.RDSFxClosingRate;
import com.citi.rds.model.market.RDSYieldCurve;
import com.citi.rds.model.position.RDSBondPosition;
import com.citi.rds.model.risk.RDSAssetClass;
import com.citi.rds.model.risk.RDSDataSet;
import com.citi.rds.model.risk.RDSErrorDetail;
import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.risk.RDSResultImpl;
import com.citi.rds.model.risk.RDSScenario;
import com.citi.rds.model.risk.RDSSensitivityAssetClass;
import com.citi.rds.model.risk.RDSValuationBatch;
import com.citi.rds.model.risk.RDSValuationContext;
import com.citi.rds.model.risk.RDSValuationJob;
import com.citi.rds.model.trade.RDSCDSCashflow;
import com.citi.rds.model.trade.RDSCDSContract;
import com.citi.rds.model.trade.RDSDerivativeTradeIdMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import pb.entities.FieldInterface;
import pb.entities.ReportTokenEntity;

/**
 * One instance is shared through getInstance. It holds values fixed at construction: the
 * reference-data cache handle, the trigger measure name, and the positions of the trade and issuer
 * currency fields in the configured field list. It also holds one Calendar that getDimensionValue
 * overwrites on each DefaultTimes conversion.
 */
public final class JoinHelper {
	static Logger log = Logger.getLogger(JoinHelper.class.getName());
	/**
	 * Stays null until a constructor call completes, so a failed construction is attempted again
	 * on the next getInstance call.
	 */
	static JoinHelper join = null;
	RVRefDataCache rvRDC = null;
	/**
	 * Reused by getDimensionValue for every DefaultTimes value. It is set to GMT, so the as-of
	 * year and month are read in GMT rather than in the local zone.
	 */
	Calendar keyAsOfD = null;
	/**
	 * Measure name read once from the cache. When it appears among an entry's measures,
	 * getRiskMeasureName also adds the two notional fields.
	 */
	String TRIGGERRISKMEASURE = null;

	/**
	 * Position of RDSResult:TrdCrcy in the configured objFields list. getRiskMeasureName uses it
	 * as an index into resultRow. It is -1 when the field is not configured, and then the TRADE
	 * currency match is skipped.
	 */
	int trdCrcyIndex = -1;
	/**
	 * Position of RDSResult:IssrCrcy, read the same way. At -1 the CURVE currency match is
	 * skipped.
	 */
	int issrCrcyIndex = -1;
	private JoinHelper() {
		// Any failure here is rethrown as IllegalStateException, so getInstance throws and keeps
		// no instance. This includes a template without an objFields entry, which leaves
		// aggFieldData null and fails on split.
		try {
			keyAsOfD = Calendar.getInstance();
			keyAsOfD.setTimeZone(TimeZone.getTimeZone("GMT"));

			// The template name comes from the aggTemplate system property. Its objFields entry is
			// a comma-separated list of Entity:Field names.
			Properties cProps = PBHelper.getCacheDefinitionProps(
					System.getProperty("aggTemplate"), false);
			String aggFieldData = cProps.getProperty("objFields");
			ArrayList<String> defaultFieldList = new ArrayList(Arrays.asList(aggFieldData.split(",")));
			// indexOf needs an exact whole-entry match, so each name must appear without
			// surrounding spaces. For example, objFields "RDSResult:CR01,RDSResult:TrdCrcy" gives
			// trdCrcyIndex 1 and issrCrcyIndex -1.
			trdCrcyIndex = defaultFieldList.indexOf("RDSResult:TrdCrcy");
			issrCrcyIndex = defaultFieldList.indexOf("RDSResult:IssrCrcy");

			// The cache handle must be set before any other method runs. Nearly every lookup below
			// reads asset-class names, region names, dimension names or the error id from it.
			rvRDC = RVRefDataCache.getInstance();
			TRIGGERRISKMEASURE = rvRDC.getTRIGGERRISKMEASURE();
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new IllegalStateException("Cannot set up the joins: " + e, e);
		}
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards. If the
	 * constructor throws, join stays null and the exception reaches the caller.
	 */
	public static JoinHelper getInstance() {
		if (join == null)
			join = new JoinHelper();
		return join;
	}

	public static void main(String[] args) {

	}

	/**
	 * Maps the entity part of each Entity:Field name to null, so duplicates collapse. For example,
	 * "RDSResult:CR01" and "RDSResult:TrdCrcy" give the single key RDSResult. getEntityKeyLocal
	 * treats a null value like a missing one, so while a value stays null that entity is resolved
	 * through objectList.
	 */
	public HashMap<String, Object> getEntityList(String[] fields) {
		HashMap<String, Object> entityMap = new HashMap<String, Object>();
		for (String elem : fields)
			entityMap.put(elem.split(":")[0], null);
		return entityMap;
	}

	/**
	 * Same as the array form, but only FIELD tokens count; getTokenList has already cut their
	 * values down to Entity:Field. Literal text tokens are skipped.
	 */
	public HashMap<String, Object> getEntityList(
			ArrayList<ReportTokenEntity> tokenList) {
		HashMap<String, Object> entityMap = new HashMap<String, Object>();
		Iterator<ReportTokenEntity> iter = tokenList.iterator();
		while (iter.hasNext()) {
			ReportTokenEntity entry = iter.next();
			if (entry.getType().equals("FIELD"))
				entityMap.put(entry.getValue().split(":")[0], null);
		}
		return entityMap;
	}

	/**
	 * Looks a key up in the per-entity map that objectList holds under entityName. The result is
	 * null for a null key, for an entity with no map and for a key that is not present. An
	 * exception is printed and also gives null. The timing debug line is written only when a
	 * lookup was actually tried, not on the early returns.
	 */
	private Object getObjectFromLocal(Object key, String entityName,
			HashMap<String, HashMap<String, Object>> objectList) {
		long sTime = System.currentTimeMillis();
		Object entry = null;
		if (key == null)
			return entry;
		try {
			HashMap<String, Object> cache = objectList.get(entityName);
			if (cache == null)
				return entry;
			entry = cache.get(key);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		log.debug("[Time][" + key.toString() + "][" + entityName + "]["
				+ (System.currentTimeMillis() - sTime) + "ms]");
		return entry;
	}

	/**
	 * Works out the key under which the wanted entity is stored in objectList for one source
	 * object, in the string formats getKeyMap uses. From an RDSResult it either reads an id
	 * directly or first finds an intermediate entity, then recurses with that intermediate as the
	 * new source. The intermediate is taken from entityList when present and non-null, otherwise
	 * resolved through getEntityLocal. If the intermediate is not found, the recursive call gets
	 * null, matches no instanceof test and returns null, so the final lookup also yields null.
	 */
	private Object getEntityKeyLocal(Object entity, String entityName,
			HashMap<String, Object> entityList,
			HashMap<String, HashMap<String, Object>> objectList) {
		if (entity instanceof RDSResult) {
			RDSResult result = (RDSResult) entity;
			// CDS contracts and bond positions are both keyed by the result's asset id as text.
			// For a hit it must equal the getRDSI text that getKeyMap uses for those two types.
			if (entityName.equals("RDSCDSContract"))
				return String.valueOf(result.getAssetId());
			if (entityName.equals("RDSBondPosition"))
				return String.valueOf(result.getAssetId());
			// The result object is its own key, so the RDSResult map is searched with the object
			// itself rather than with a string.
			if (entityName.equals("RDSResult"))
				return result;
			// The asset-class name chooses the route. A CDS result reaches its curve definition
			// through its contract. Bond, Preferreds and Loan results go through their bond curve
			// mapping. Any other class matches none of the later cases and ends with null.
			if(entityName.equals("RDSCreditCurveDefinition")) {
				if ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))) {
					if (entityList.containsKey("RDSCDSContract") && entityList.get("RDSCDSContract")!=null)
						return getEntityKeyLocal(entityList.get("RDSCDSContract"), entityName, entityList, objectList);
					else {
						Object cdsContract = getEntityLocal(entity, "RDSCDSContract", objectList, entityList);
						return getEntityKeyLocal(cdsContract, entityName, entityList, objectList);
					}
				} else if ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))
						|| "Preferreds".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId())) 					
						|| "Loan".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId())) ) {
					if (entityList.containsKey("RDSBondCurveMapping") && entityList.get("RDSBondCurveMapping")!=null)
						return getEntityKeyLocal(entityList.get("RDSBondCurveMapping"), entityName, entityList, objectList);
					else {
						Object curveMapping = getEntityLocal(entity, "RDSBondCurveMapping", objectList, entityList);
						return getEntityKeyLocal(curveMapping, entityName, entityList, objectList);
					}
				} 
			}
			// Official levels are keyed by curve id, so the curve definition is found first. The
			// recursion then lands in the RDSCreditCurveDefinition case near the end: curve id 42
			// gives "CrvI = 42".
			if(entityName.equals("RDSCreditCurveOfficialLevel")) {
				if (entityList.containsKey("RDSCreditCurveDefinition") && entityList.get("RDSCreditCurveDefinition")!=null)
					return getEntityKeyLocal(entityList.get("RDSCreditCurveDefinition"), entityName, entityList, objectList);
				else {
					Object defn = getEntityLocal(entity, "RDSCreditCurveDefinition", objectList, entityList);
					return getEntityKeyLocal(defn, entityName, entityList, objectList);
				}
			}
			// These four entities hang directly off ids carried on the result, so no intermediate
			// lookup is needed.
			if (entityName.equals("RDSValuationContext"))
				return String.valueOf(result.getValuationContextId());
			if (entityName.equals("RDSDataSet"))
				return String.valueOf(result.getDataSetId());
			if (entityName.equals("RDSScenario"))
				return String.valueOf(result.getScenarioId());
			if (entityName.equals("RDSAssetClass"))
				return String.valueOf(result.getAssetClassId());
			// Batch and job ids are carried on the valuation context, not on the result. The
			// context is therefore resolved first and then asked for them.
			if (entityName.equals("RDSValuationBatch")) {
				if (entityList.containsKey("RDSValuationContext") && entityList.get("RDSValuationContext")!=null)
					return getEntityKeyLocal(entityList.get("RDSValuationContext"), entityName, entityList, objectList);
				else {
					Object valContext = getEntityLocal(entity, "RDSValuationContext", objectList, entityList);
					return getEntityKeyLocal(valContext, entityName, entityList, objectList);
				}
			}
			if (entityName.equals("RDSValuationJob")) {
				if (entityList.containsKey("RDSValuationContext") && entityList.get("RDSValuationContext")!=null)
					return getEntityKeyLocal(entityList.get("RDSValuationContext"), entityName, entityList, objectList);
				else {
					Object valContext = getEntityLocal(entity, "RDSValuationContext", objectList, entityList);
					return getEntityKeyLocal(valContext, entityName, entityList, objectList);
				}
			}
			// Index constituents and reference obligations are keyed from contract fields (issuer
			// id, CUSP identifier). The contract is resolved first without any asset-class check.
			if (entityName.equals("RDSIndexConstituents")) {
				if (entityList.containsKey("RDSCDSContract") && entityList.get("RDSCDSContract")!=null)
					return getEntityKeyLocal(entityList.get("RDSCDSContract"), entityName, entityList, objectList);
				else {
					Object cdsContract = getEntityLocal(entity, "RDSCDSContract", objectList, entityList);
					return getEntityKeyLocal(cdsContract, entityName, entityList, objectList);
				}
			}
			if (entityName.equals("RDSReferenceObligation")) {
				if (entityList.containsKey("RDSCDSContract") && entityList.get("RDSCDSContract")!=null)
					return getEntityKeyLocal(entityList.get("RDSCDSContract"), entityName, entityList, objectList);
				else {
					Object cdsContract = getEntityLocal(entity, "RDSCDSContract", objectList, entityList);
					return getEntityKeyLocal(cdsContract, entityName, entityList, objectList);
				}
			}
			// For CDS the curve definition's ticker is preferred. Only when no definition is found
			// does the key come from the contract, as "EntityI = n". Every non-CDS class goes
			// through the bond curve mapping.
			if (entityName.equals("RDSReferenceEntity")) {
				if ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))) {
					if (entityList.containsKey("RDSCreditCurveDefinition") && entityList.get("RDSCreditCurveDefinition")!=null)
						return getEntityKeyLocal(entityList.get("RDSCreditCurveDefinition"), entityName, entityList, objectList);
					else {
						Object curveDefn = getEntityLocal(entity, "RDSCreditCurveDefinition", objectList, entityList);
						if(curveDefn != null)
							return getEntityKeyLocal(curveDefn, entityName, entityList, objectList);
						else if (entityList.containsKey("RDSCDSContract") && entityList.get("RDSCDSContract")!=null)
							return getEntityKeyLocal(entityList.get("RDSCDSContract"), entityName, entityList, objectList);
						else {
							Object cdsContract = getEntityLocal(entity, "RDSCDSContract", objectList, entityList);
							return getEntityKeyLocal(cdsContract, entityName, entityList, objectList);
						}
					}
				} else {
					if (entityList.containsKey("RDSBondCurveMapping") && entityList.get("RDSBondCurveMapping")!=null)
						return getEntityKeyLocal(entityList.get("RDSBondCurveMapping"), entityName, entityList, objectList);
					else {
						Object bondCurveMap = getEntityLocal(entity, "RDSBondCurveMapping", objectList, entityList);
						return getEntityKeyLocal(bondCurveMap, entityName, entityList, objectList);
					}
				} 
			}
			// Cashflows and trade-id mappings are keyed by the contract's trade id and are
			// resolved only for CDS results. For other classes this case falls through.
			if ( (entityName.equals("RDSCDSCashflow") || entityName.equals("RDSDerivativeTradeIdMapping"))) {
				if ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))) {
					if (entityList.containsKey("RDSCDSContract") && entityList.get("RDSCDSContract")!=null)
						return getEntityKeyLocal(entityList.get("RDSCDSContract"), entityName, entityList, objectList);
					else {
						Object cdsContract = getEntityLocal(entity, "RDSCDSContract", objectList, entityList);
						return getEntityKeyLocal(cdsContract, entityName, entityList, objectList);
					}
				} 
			}
			
			// The FX rate key is a currency pair taken from the instrument. For CDS it uses the
			// contract's issue currency. For Bond it uses the bond product's first non-blank
			// currency. Preferreds and Loan results get no key here and end with null.
			if(entityName.equals("RDSFxClosingRate") ) {
				if ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))) {
					if (entityList.containsKey("RDSCDSContract") && entityList.get("RDSCDSContract")!=null)
						return getEntityKeyLocal(entityList.get("RDSCDSContract"), entityName, entityList, objectList);
					else {
						Object cdsContract = getEntityLocal(entity, "RDSCDSContract", objectList, entityList);
						return getEntityKeyLocal(cdsContract, entityName, entityList, objectList);
					}
				} else if ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))) {
					if (entityList.containsKey("RDSBondProduct") && entityList.get("RDSBondProduct")!=null)
						return getEntityKeyLocal(entityList.get("RDSBondProduct"), entityName, entityList, objectList);
					else {
						Object bondProduct = getEntityLocal(entity, "RDSBondProduct", objectList, entityList);
						return getEntityKeyLocal(bondProduct, entityName, entityList, objectList);
					}
				}
			}
			
			// Closing prices, curve maps, curve mappings, product schedules, bond products and
			// loan facilities are all keyed from the bond position's instrument identifier. For
			// bond-like results the position is therefore resolved first.
			if(entityName.equals("RDSClosingPrice")) {
				if ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))
						|| "Preferreds".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))					
						|| "Loan".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))) {
					if (entityList.containsKey("RDSBondPosition") && entityList.get("RDSBondPosition")!=null)
						return getEntityKeyLocal(entityList.get("RDSBondPosition"), entityName, entityList, objectList);
					else {
						Object bondPos = getEntityLocal(entity, "RDSBondPosition", objectList, entityList);
						return getEntityKeyLocal(bondPos, entityName, entityList, objectList);
					}
				}
			}
			
			if(entityName.equals("RDSBondCurveMap")) {
				if ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId())) 
						|| "Preferreds".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))
						|| "Loan".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId())) ) {
					if (entityList.containsKey("RDSBondPosition") && entityList.get("RDSBondPosition")!=null)
						return getEntityKeyLocal(entityList.get("RDSBondPosition"), entityName, entityList, objectList);
					else {
						Object bondPos = getEntityLocal(entity, "RDSBondPosition", objectList, entityList);
						return getEntityKeyLocal(bondPos, entityName, entityList, objectList);
					}
				}
			}
			
			if(entityName.equals("RDSBondCurveMapping") ) {
				if ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))
						|| "Preferreds".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))					
						|| "Loan".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId())) ) {
					if (entityList.containsKey("RDSBondPosition") && entityList.get("RDSBondPosition")!=null)
						return getEntityKeyLocal(entityList.get("RDSBondPosition"), entityName, entityList, objectList);
					else {
						Object bondPos = getEntityLocal(entity, "RDSBondPosition", objectList, entityList);
						return getEntityKeyLocal(bondPos, entityName, entityList, objectList);
					}
				}
			}
			
			// Product schedules are resolved only for Bond results; Preferreds and Loan fall
			// through to null.
			if(entityName.equals("RDSProductSchedule") && ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId())))) {
				if (entityList.containsKey("RDSBondPosition") && entityList.get("RDSBondPosition")!=null)
					return getEntityKeyLocal(entityList.get("RDSBondPosition"), entityName, entityList, objectList);
				else {
					Object bondPos = getEntityLocal(entity, "RDSBondPosition", objectList, entityList);
					return getEntityKeyLocal(bondPos, entityName, entityList, objectList);
				}
			}
			
			// A CDS result reaches its bond product through the contract's CUSP identifier rather
			// than through a position.
			if(entityName.equals("RDSBondProduct")) {
				if ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId())) 
						|| "Preferreds".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))
						|| "Loan".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId())) ) {
					if (entityList.containsKey("RDSBondPosition") && entityList.get("RDSBondPosition")!=null)
						return getEntityKeyLocal(entityList.get("RDSBondPosition"), entityName, entityList, objectList);
					else {
						Object bondPos = getEntityLocal(entity, "RDSBondPosition", objectList, entityList);
						return getEntityKeyLocal(bondPos, entityName, entityList, objectList);
					}
				} else if ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))) {
					if (entityList.containsKey("RDSCDSContract") && entityList.get("RDSCDSContract")!=null)
						return getEntityKeyLocal(entityList.get("RDSCDSContract"), entityName, entityList, objectList);
					else {
						Object cdsContract = getEntityLocal(entity, "RDSCDSContract", objectList, entityList);
						return getEntityKeyLocal(cdsContract, entityName, entityList, objectList);
					}
				}
			}
			
			// Loan facilities are resolved only for Loan results, again through the position.
			if(entityName.equals("RDSLoanFacility") && ("Loan".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId())))) {
				if (entityList.containsKey("RDSBondPosition") && entityList.get("RDSBondPosition")!=null)
					return getEntityKeyLocal(entityList.get("RDSBondPosition"), entityName, entityList, objectList);
				else {
					Object bondPos = getEntityLocal(entity, "RDSBondPosition", objectList, entityList);
					return getEntityKeyLocal(bondPos, entityName, entityList, objectList);
				}
			}
			
			// The account comes from the contract's firm mnemonic for CDS and from the position's
			// account identifier for the bond-like classes. Both routes give an "ActMnem = '...'"
			// key.
			if (entityName.equals("RDSAccount") ) {
				if ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))) {
					if (entityList.containsKey("RDSCDSContract") && entityList.get("RDSCDSContract")!=null)
						return getEntityKeyLocal(entityList.get("RDSCDSContract"), entityName, entityList, objectList);
					else {
						Object cdsContract = getEntityLocal(entity, "RDSCDSContract", objectList, entityList);
						return getEntityKeyLocal(cdsContract, entityName, entityList, objectList);
					}
				} else if ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))
						|| "Preferreds".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))					
						|| "Loan".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId())) ) {
					if (entityList.containsKey("RDSBondPosition") && entityList.get("RDSBondPosition")!=null)
						return getEntityKeyLocal(entityList.get("RDSBondPosition"), entityName, entityList, objectList);
					else {
						Object bondPos = getEntityLocal(entity, "RDSBondPosition", objectList, entityList);
						return getEntityKeyLocal(bondPos, entityName, entityList, objectList);
					}
				}
			}
			
			// The counterparty account is resolved only for CDS. Its key comes from the contract's
			// CPTY account role.
			if (entityName.equals("RVCustAccount") && ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity).getAssetClassId()))) ) {
				if (entityList.containsKey("RDSCDSContract") && entityList.get("RDSCDSContract")!=null)
					return getEntityKeyLocal(entityList.get("RDSCDSContract"), entityName, entityList, objectList);
				else {
					Object cdsContract = getEntityLocal(entity, "RDSCDSContract", objectList, entityList);
					return getEntityKeyLocal(cdsContract, entityName, entityList, objectList);
				}
			}
			
			if (entityName.equals("RDSValuationContext"))
				return String.valueOf(result.getValuationContextId());
			// The error key is the value of the first dimension, across all result entries, whose
			// class id equals the cache's error id. With no such dimension the remaining checks
			// run on and the method returns null.
			if (entityName.equals("RDSErrorDetail")) {
				Object key = null;
				Iterator<RDSResult.ResultEntry> iter = (Iterator<RDSResult.ResultEntry>)result.valuesResult().iterator();
				while(iter.hasNext()) {
					RDSResult.ResultEntry riskObj = iter.next();
					Iterator<RDSResult.ResultEntry.DimensionEntry> iter2 = (Iterator<RDSResult.ResultEntry.DimensionEntry>)riskObj.valuesDimension().iterator();
					while (iter2.hasNext()) {
						RDSResult.ResultEntry.DimensionEntry obj = iter2.next();
						if (obj.getDimensionClassIId() == rvRDC.getERRORID())
							return String.valueOf(obj.getDimensionValue());
					}
				}
			}
			
			// The corporate hierarchy is keyed from the account's code, so the account is resolved
			// first. The account in turn comes through a contract or a position.
			if(entityName.equals("RDSCorporateHierarchy")) {
				if (entityList.containsKey("RDSAccount") && entityList.get("RDSAccount")!=null)
					return getEntityKeyLocal(entityList.get("RDSAccount"), entityName, entityList, objectList);
				else {
					Object account = getEntityLocal(entity, "RDSAccount", objectList, entityList);
					return getEntityKeyLocal(account, entityName, entityList, objectList);
				}
			}
		}
		
		// The raw code is the key with no prefix, matching getKeyMap, which stores hierarchies
		// under getRaceMicroCtrlC as it is.
		if (entity instanceof RDSAccount && entityName.equals("RDSCorporateHierarchy")) {
				return ((RDSAccount) entity).getRaceMicroCtrlC();
		}
		
		// A curve map gives only the id form. getKeyMap stores every definition under "CrCrvId =
		// n" as well as under its RDSI and the ticker form.
		if(entity instanceof RDSBondCurveMap && entityName.equals("RDSCreditCurveDefinition"))
			return "CrCrvId = " + ((RDSBondCurveMap)entity).getCrCrvId();
		
		if(entity instanceof RDSBondCurveMapping) {
			if(entityName.equals("RDSCreditCurveDefinition")) {
				RDSBondCurveMapping key = (RDSBondCurveMapping) entity;
				// An id counts as set only when it is above zero and not Long.MIN_VALUE; otherwise
				// the definition is matched on ticker, lower-cased seniority and currency. The
				// text must equal getKeyMap's form exactly. For example, ticker T, seniority SNR
				// and currency USD give "( CrCrvDefnTicker='T' AND CrCrvDefnSubord='snr' AND
				// CrCrvDefnCrcy='USD' ) ", trailing space included.
				if(key.getCrCrvId() != Long.MIN_VALUE && key.getCrCrvId() > 0)
					return "CrCrvId = " + key.getCrCrvId();
				return "( CrCrvDefnTicker='"
				+ key.getCrCrvIssrTickr()
				+ "' AND CrCrvDefnSubord='"
				+ (key.getCrCrvSeniority() == null ? "" : key
						.getCrCrvSeniority().toLowerCase())
						+ "' AND CrCrvDefnCrcy='" + key.getCrCrvCrcy() + "' ) ";
			} else if(entityName.equals("RDSReferenceEntity")) {
				// When a curve definition is known, the reference entity is found by its ticker
				// entry, and a definition without one gives null. Only when no definition is found
				// is the mapping's own issuer ticker used.
				Object defn = null;
				if (entityList.containsKey("RDSCreditCurveDefinition") && entityList.get("RDSCreditCurveDefinition")!=null)
					defn = entityList.get("RDSCreditCurveDefinition");
				else {
					defn = getEntityLocal(entity, "RDSCreditCurveDefinition", objectList, entityList);
				}
				if(defn != null) {
					RDSCreditCurveDefinition.CreditCurveDefinition data = ((RDSCreditCurveDefinition)defn).getCreditCurveDefn("ticker");
					if(data!=null) return "CrRefEntMARXTckr = '" + data.getCrCrvKeyVal() + "'";
				}  else if(((RDSBondCurveMapping)entity).getCrCrvIssrTickr() != null) {
					return "CrRefEntMARXTckr = '" + ((RDSBondCurveMapping)entity).getCrCrvIssrTickr() + "'";
				}
			}
		}
		
		// The product's currency is the first non-blank of its issue, coupon, redemption and
		// payment currencies. If all four are blank the result is null, so no FX rate is looked
		// up.
		if(entity instanceof RDSBondProduct && entityName.equals("RDSFxClosingRate")) {
			RDSBondProduct product = (RDSBondProduct) entity;
			String currency = product.getIssCrcyC();
			if (currency == null || currency.trim().length() == 0){
				currency = product.getCpnCrcyC();
				if (currency == null || currency.trim().length() == 0){
					currency = product.getRedmptCrcyC();
					if (currency == null || currency.trim().length() == 0){
						currency = product.getPymCrcyC();
						if (currency == null || currency.trim().length() == 0){
							return null;
						}
					}
				}
			}
			
			String quoteCurrency = null;
			String baseCurrency = null;

			// EUR, AUD, NZD and GBP take USD as quote and themselves as base; every other currency
			// is the other way round. So EUR gives "USD^EUR" and JPY gives "JPY^USD". getKeyMap
			// stores each rate under both orders, so either order would find it.
			if (currency.equals("EUR") || currency.equals("AUD")
					|| currency.equals("NZD") || currency.equals("GBP")) {
				quoteCurrency = "USD";
				baseCurrency = currency;
			} else {
				quoteCurrency = currency;
				baseCurrency = "USD";
			}

			// Same key format as the RDSFxClosingRate entries built in getKeyMap
			return quoteCurrency + "^" + baseCurrency;
		}
		
		// A CDS contract is the source for most CDS-side keys. When the contract itself is asked
		// for, the object is returned as its own key.
		if(entity instanceof RDSCDSContract) {
			RDSCDSContract product = (RDSCDSContract) entity;
			if(entityName.equals("RDSFxClosingRate")) {
				String quoteCurrency = null;
				String baseCurrency = null;

				if ((product.getIssCrcyC().equals("EUR") || product
						.getIssCrcyC().equals("AUD")
						|| product.getIssCrcyC().equals("NZD") || product
						.getIssCrcyC().equals("GBP"))) {
					quoteCurrency = "USD";
					baseCurrency = product.getIssCrcyC();
				} else {
					quoteCurrency = product.getIssCrcyC();
					baseCurrency = "USD";
				}

				return quoteCurrency + "^" + baseCurrency;
			} else if(entityName.equals("RDSCreditCurveDefinition")) {
				// Uses the same id rule as the curve mapping. The ticker form here is built from
				// the issuer short name and the subordination text mapped by the cache, with no
				// lower-casing.
				if(product.getActvCrCrvId() != Long.MIN_VALUE && product.getActvCrCrvId() > 0)
					return "CrCrvId = " + product.getActvCrCrvId();
				return "( CrCrvDefnTicker='"+product.getIssrShrtN()+"' AND CrCrvDefnSubord='"
				+ rvRDC.getSubOrdMap(product.getIssrSubord())+ "' AND CrCrvDefnCrcy='"
				+ product.getIssCrcyC()+"' ) ";
			} else if(entityName.equals("RDSCDSContract")) {
				return product;
			} else if(entityName.equals("RDSReferenceEntity")) {
				return "EntityI = "+product.getMarxIssrI();
			} else if(entityName.equals("RDSReferenceObligation")) {
				// Only a CUSP alternate identifier gives a key. Without one the obligation cannot
				// be found and null is returned.
				RDSCDSContract.InstrumentIdentifier identifier = product.getAltFi("CUSP");
				if(identifier != null)
					return "CrRefOblgCUSIP = '"+identifier.getFiAltI()+"'";
				return null;
			} else if(entityName.equals("RDSIndexConstituents")) {
				return "IdxMARXI = "+product.getMarxIssrI();
			} else if(entityName.equals("RVCustAccount")) {
				// A contract without a CPTY account role gets no key here and falls through to
				// null.
				RDSCDSContract.AccountRole acctIdentifier = product.getActRole("CPTY");
				if (acctIdentifier!=null)
					return "ActMnem = '"+acctIdentifier.getActAltI()+"'";
			} else if(entityName.equals("RDSAccount")) {
				return "ActMnem = '"+product.getFirmActMnem()+"'";
			} else if(entityName.equals("RDSCDSCashflow")) {
				return String.valueOf(product.getTrdI());
			} else if(entityName.equals("RDSDerivativeTradeIdMapping")) {
				return String.valueOf(product.getTrdI());
			} else if(entityName.equals("RDSBondProduct")) {
				RDSCDSContract.InstrumentIdentifier identifier = product.getAltFi("CUSP");
				if(identifier != null)
					return "Cusip = '"+identifier.getFiAltI()+"'";
			}
		}
		
		// Position keys use the alternate identifier and its type. For curve maps and curve
		// mappings, any type other than CUSP is treated as ISIN. Column spellings follow each
		// getKeyMap branch: "CUSP"/"ISIN" for maps and "Cusip"/"Isin" for mappings.
		if(entity instanceof RDSBondPosition) {
			if(entityName.equals("RDSAccount"))
				return "ActMnem = '"+((RDSBondPosition)entity).getActAltI()+"'";
			else if(entityName.equals("RDSBondCurveMap")) {
				if ("CUSP".equals(((RDSBondPosition)entity).getFiAltITyp()))
	    			return "CUSP = '"+((RDSBondPosition)entity).getFiAltI()+"'";
	    		else
	    			return "ISIN = '"+((RDSBondPosition)entity).getFiAltI()+"'";
			} else if(entityName.equals("RDSBondCurveMapping")) {
				if ("CUSP".equals(((RDSBondPosition)entity).getFiAltITyp()))
	    			return "Cusip = '"+((RDSBondPosition)entity).getFiAltI()+"'";
	    		else
	    			return "Isin = '"+((RDSBondPosition)entity).getFiAltI()+"'";
			} else if(entityName.equals("RDSBondProduct")) {
				// Bond products are looked up by ISIN only when the type is exactly "ISIN". Every
				// other type, CUSP included, uses the Cusip form.
				return ("ISIN".equals(((RDSBondPosition)entity).getFiAltITyp()) ? "ISIN = '" : "Cusip = '")+((RDSBondPosition)entity).getFiAltI()+"'"; 
			} else if(entityName.equals("RDSProductSchedule")) {
				// Schedules, closing prices and loan facilities are keyed from the identifier
				// whatever its type. Only the closing-price key also carries the type.
				return "Cusip = '"+((RDSBondPosition)entity).getFiAltI()+"'"; 
			} else if(entityName.equals("RDSClosingPrice")) {
				RDSBondPosition product = (RDSBondPosition) entity;
				return "( FiAltITyp='"+product.getFiAltITyp()+"' AND FiAltI='"+product.getFiAltI()+"' )"; 
			} else if(entityName.equals("RDSLoanFacility")) {
				return "LnFcltyCusp = '"+((RDSBondPosition)entity).getFiAltI()+"'"; 
			}
		}
		
		if(entity instanceof RDSValuationContext) {
			RDSValuationContext product = (RDSValuationContext) entity;
			if(entityName.equals("RDSValuationBatch"))
				return String.valueOf(product.getValuationBatchId());
			else if(entityName.equals("RDSValuationJob"))
				return String.valueOf(product.getValuationJobId());
		}
		
		// A definition without a "ticker" entry gives no reference-entity key. Official levels are
		// keyed by the definition's curve id.
		if(entity instanceof RDSCreditCurveDefinition) {
			if(entityName.equals("RDSReferenceEntity")) {
				RDSCreditCurveDefinition product = (RDSCreditCurveDefinition) entity;
				RDSCreditCurveDefinition.CreditCurveDefinition data = product.getCreditCurveDefn("ticker");
				if(data!=null) return "CrRefEntMARXTckr = '"+data.getCrCrvKeyVal()+"'";
			} else if(entityName.equals("RDSCreditCurveOfficialLevel")) {
				RDSCreditCurveDefinition product = (RDSCreditCurveDefinition) entity;
				return "CrvI = " +product.getCrCrvId();
			} 
		}
		return null;
	}

	/**
	 * Returns toString of the value; a null argument throws NullPointerException.
	 */
	public String getDataInFormat(Object data) {
		return data.toString();
	}

	/**
	 * Builds the key, then looks it up in objectList. Building the key may call back here to
	 * resolve intermediates, each from the same caches.
	 */
	public Object getEntityLocal(Object entity, String entityName,
			HashMap<String, HashMap<String, Object>> objectList,
			HashMap<String, Object> entityList) {
		Object key = getEntityKeyLocal(entity, entityName, entityList,
				objectList);
		Object obj = getObjectFromLocal(key, entityName, objectList);
		return obj;
	}

	/**
	 * Indexes fetched records by the same key strings getEntityKeyLocal builds, choosing the key
	 * rules from the type of the first element. The list must not be empty, since get(0) throws
	 * otherwise. A type not listed gives an empty map, and a later record with the same key
	 * replaces an earlier one.
	 */
	public HashMap<String, Object> getKeyMap(ArrayList objList, String className) {
		HashMap<String, Object> objMap = new HashMap<String, Object>();
		if(objList.get(0) instanceof RDSCDSCashflow) {
			Iterator<RDSCDSCashflow> iter = objList.iterator();
			while(iter.hasNext()) {
				RDSCDSCashflow data = iter.next();
				objMap.put(String.valueOf(data.getTrdI()), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSFxClosingRate) {
			Iterator<RDSFxClosingRate> iter = objList.iterator();
			while(iter.hasNext()) {
				RDSFxClosingRate data = iter.next();
				// Both orders of the pair are stored, so a rate with quote EUR and base USD is
				// found by "EUR^USD" and also by "USD^EUR".
				objMap.put(data.getQuoteCrcy()+"^"+data.getBaseCrcy(), (Object)data);
				objMap.put(data.getBaseCrcy()+"^"+data.getQuoteCrcy(), (Object)data);

			}
		}else if(objList.get(0) instanceof RDSResult) {
			Iterator<RDSResult> iter = objList.iterator();
			while(iter.hasNext()) {
				RDSResult data = iter.next();
				objMap.put(String.valueOf(data.getRDSI()), (Object)data);
			}
		}else if(objList.get(0) instanceof RDSErrorDetail) {
			Iterator<RDSErrorDetail> iter = objList.iterator();
			while(iter.hasNext()) {
				RDSErrorDetail data = iter.next();
				objMap.put(String.valueOf(data.getRDSI()), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSCDSContract) {
			Iterator<RDSCDSContract> iter = objList.iterator();
			while(iter.hasNext()) {
				RDSCDSContract data = iter.next();
				objMap.put(String.valueOf(data.getRDSI()), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSBondPosition) {
			Iterator<RDSBondPosition> iter = objList.iterator();
			while(iter.hasNext()) {
				RDSBondPosition data = iter.next();
				objMap.put(String.valueOf(data.getRDSI()), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSYieldCurve) {
			Iterator<RDSYieldCurve> iter = objList.iterator();
			while(iter.hasNext()) {
				RDSYieldCurve data = iter.next();
				objMap.put(String.valueOf(data.getRDSI()), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSCreditCurveDefinition) {
			Iterator<RDSCreditCurveDefinition> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSCreditCurveDefinition data = iter.next();
				// Each definition is stored under three keys, so an RDSI id, a curve id or a
				// ticker/subordination/currency clause all reach the same definition.
				objMap.put(String.valueOf(data.getRDSI()), (Object)data);
				objMap.put("CrCrvId = "+String.valueOf(data.getCrCrvId()), (Object)data);
				objMap.put("( CrCrvDefnTicker='"+data.getCrCrvDefnTicker()+"' AND CrCrvDefnSubord='"+data.getCrCrvDefnSubord()+"' AND CrCrvDefnCrcy='"+data.getCrCrvDefnCrcy()+"' ) ", (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSClosingPrice) {
			Iterator<RDSClosingPrice> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSClosingPrice data = iter.next();
				// The key text, spacing included, equals the per-row form built from a bond
				// position.
				objMap.put("( FiAltITyp='"+data.getFiAltITyp()+"' AND FiAltI='"+data.getFiAltI()+"' )", (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSReferenceObligation) {
			Iterator<RDSReferenceObligation> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSReferenceObligation data = iter.next();
				objMap.put("CrRefOblgCUSIP = '"+data.getCrRefOblgCUSIP()+"'", (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSReferenceEntity) {
			Iterator<RDSReferenceEntity> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSReferenceEntity data = iter.next();
				// Two keys per entity: the issuer-id form used from CDS contracts and the ticker
				// form used from curve definitions and mappings.
				objMap.put("EntityI = "+String.valueOf(data.getEntityI()), (Object)data);
				objMap.put("CrRefEntMARXTckr = '"+data.getCrRefEntMARXTckr()+"'", (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSIndexConstituents) {
			Iterator<RDSIndexConstituents> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSIndexConstituents data = iter.next();
				objMap.put("IdxMARXI = "+String.valueOf(data.getIdxMARXI()), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSBondCurveMap) {
			Iterator<RDSBondCurveMap> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSBondCurveMap data = iter.next();
				// Curve maps and curve mappings differ only in the spelling of the column names
				// inside their keys. Both store each record under its CUSIP form and its ISIN
				// form.
				objMap.put("CUSP = '"+data.getCUSP()+"'", (Object)data);
				objMap.put("ISIN = '"+data.getISIN()+"'", (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSBondCurveMapping) {
			Iterator<RDSBondCurveMapping> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSBondCurveMapping data = iter.next();
				objMap.put("Cusip = '"+data.getCusip()+"'", (Object)data);
				objMap.put("Isin = '"+data.getIsin()+"'", (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSProductSchedule) {
			Iterator<RDSProductSchedule> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSProductSchedule data = iter.next();
				objMap.put("Cusip = '"+data.getCusip()+"'", (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSBondProduct) {
			Iterator<RDSBondProduct> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSBondProduct data = iter.next();
				// Bond products are stored under the Cusip and ISIN forms, the two forms a
				// position can produce.
				objMap.put("Cusip = '"+data.getCusip()+"'", (Object)data);
				objMap.put("ISIN = '"+data.getISIN()+"'", (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSLoanFacility) {
			Iterator<RDSLoanFacility> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSLoanFacility data = iter.next();
				objMap.put("LnFcltyCusp = '"+data.getLnFcltyCusp()+"'", (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSAccount) {
			Iterator<RDSAccount> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSAccount data = iter.next();
				objMap.put("ActMnem = '"+data.getActMnem()+"'", (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSScenario) {
			Iterator<RDSScenario> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSScenario data = iter.next();
				objMap.put(String.valueOf(data.getRDSI()), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSValuationJob) {
			Iterator<RDSValuationJob> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSValuationJob data = iter.next();
				objMap.put(String.valueOf(data.getRDSI()), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSValuationBatch) {
			Iterator<RDSValuationBatch> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSValuationBatch data = iter.next();
				objMap.put(String.valueOf(data.getRDSI()), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSAssetClass) {
			Iterator<RDSAssetClass> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSAssetClass data = iter.next();
				objMap.put(String.valueOf(data.getRDSI()), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSValuationContext) {
			Iterator<RDSValuationContext> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSValuationContext data = iter.next();
				objMap.put(String.valueOf(data.getRDSI()), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSDataSet) {
			Iterator<RDSDataSet> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSDataSet data = iter.next();
				objMap.put(String.valueOf(data.getRDSI()), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSSensitivityAssetClass) {
			Iterator<RDSSensitivityAssetClass> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSSensitivityAssetClass data = iter.next();
				objMap.put(String.valueOf(data.getRDSI()), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSCreditCurveOfficialLevel) {
			Iterator<RDSCreditCurveOfficialLevel> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSCreditCurveOfficialLevel data = iter.next();
				objMap.put("CrvI = " + String.valueOf(data.getCrvI()), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSDerivativeTradeIdMapping) {
			Iterator<RDSDerivativeTradeIdMapping> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSDerivativeTradeIdMapping data = iter.next();
				objMap.put((data.getTrdI()).toString(), (Object)data);
			}
		}
		else if(objList.get(0) instanceof RDSCorporateHierarchy) {
			Iterator<RDSCorporateHierarchy> iter = null;
			iter = objList.iterator();
			while(iter.hasNext()) {
				RDSCorporateHierarchy data = iter.next();
				objMap.put(data.getRaceMicroCtrlC(), (Object)data);
			}
		}
		return objMap;
	}

	/**
	 * Fetches every entityName record related to the source list in one query and returns the
	 * query's result, or null when no key can be built. The list must not be empty because its
	 * first element is read first. If that element is already of the wanted entity, the list
	 * itself is returned. Building the key may fill objectList with intermediate records as a side
	 * effect.
	 */
	public ArrayList getEntityBulk(ArrayList entity, String entityName,
			HashMap<String, HashMap<String, Object>> objectList, long asOfD, long validD) {
		if (rvRDC.getEntityName(entity.get(0)).equals(entityName))
			return entity;
		
		Object key = getEntityKeyBulk(entity, entityName, objectList, asOfD, validD);
		if (key == null)
			return null;
		
		StringBuffer query = new StringBuffer();
		// A HashSet of ids becomes an RDSI id-set query. For example, {5, 7} gives " RDSI IN
		// SET(5L,7L)" once the last comma is replaced by the closing bracket. The date filters are
		// not added on this path, and an empty set gives null.
		if(key instanceof HashSet) {
			if(((HashSet)key).size() == 0)
				return null;
				
			query.append(" RDSI IN SET(");
			Iterator<Object> iter = ((HashSet)key).iterator();
			while(iter.hasNext()) {
				query.append(iter.next().toString()+"L,");
			}
			query.setCharAt(query.length()-1,')');
			return DSPClientWrapper.getInstance().RDSBulkQuery(query.toString(), rvRDC.getRegionName(entityName));
		}
		else if(asOfD == -1 && validD == -1)
			return DSPClientWrapper.getInstance().RDSBulkQuery(String.valueOf(key), rvRDC.getRegionName(entityName));
		
		// The key may hold OR terms, so it is bracketed before the date filters are added
		query.append(" ( ").append(String.valueOf(key)).append(" ) ");
		// With both dates at -1 the key text was sent unchanged above. Otherwise each date given
		// adds an upper bound: asOfD 100 with validD -1 gives " ( key )  AND AsOfD <= 100L ".
		if(asOfD != -1)
			query.append(" AND AsOfD <= ").append(String.valueOf(asOfD)).append("L ");
		if(validD != -1)
			query.append(" AND ValidD <= ").append(String.valueOf(validD)).append("L ");
		
		return DSPClientWrapper.getInstance().RDSBulkQuery(query.toString(), rvRDC.getRegionName(entityName));
	}

	/**
	 * Builds the key for a whole list in one of two forms: a HashSet of ids, which getEntityBulk
	 * turns into an RDSI query, or a query text of SET lists and OR terms. For RDSResult sources
	 * the asset class is read from the first result only, so the whole list follows that class's
	 * branch. When the wanted entity hangs off an intermediate, the intermediate records come from
	 * objectList if present; otherwise they are fetched with getEntityBulk and stored there via
	 * getKeyMap. The method then recurses with them as the new source. A null or empty list, or a
	 * combination not covered, gives null.
	 */
	private Object getEntityKeyBulk(ArrayList entity, String entityName,
			HashMap<String, HashMap<String, Object>> objectList, long asOfD, long validD) {
		
		if (entity == null || entity.size() == 0)
			return null;
		
		if (entity.get(0) instanceof RDSResult) {
			if (((entityName.equals("RDSCDSCashflow")
					|| entityName.equals("RDSDerivativeTradeIdMapping") || entityName.equals("RDSIndexConstituents")) && ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))))) {
				// Reusing a cached map means every contract in that map feeds the key, not only
				// those tied to this list.
				if (objectList.containsKey("RDSCDSContract") && objectList.get("RDSCDSContract")!=null) {
					HashMap<String, Object> chunk = objectList.get("RDSCDSContract");
					ArrayList cache = new ArrayList();
					cache.addAll(chunk.values());
					return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
				} else {
					// The fetch recurses too: for RDSCDSContract the results give an asset-id
					// HashSet, fetched by RDSI. The contracts are cached before becoming the
					// source for the final key.
					ArrayList chunk = getEntityBulk(entity, "RDSCDSContract", objectList, asOfD, validD);
					if(chunk == null || chunk.size() == 0) return null;
					objectList.put("RDSCDSContract", getKeyMap(chunk,"RDSCDSContract"));
					return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
				}
			}
			
			// Collects the values of every error-class dimension across all results and entries.
			// The set, which may be empty, goes to the RDSI path, where an empty set gives null.
			if(entityName.equals("RDSErrorDetail") ) {
				HashSet keyStore = new HashSet();
				Object errorDetail = null;
				Iterator<RDSResult> iter = (Iterator<RDSResult>)(entity.iterator());
				while(iter.hasNext()) {
					RDSResult result = iter.next();
					Iterator<RDSResult.ResultEntry> iter2 = (Iterator<RDSResult.ResultEntry>)result.valuesResult().iterator();
					while(iter2.hasNext()) {
						RDSResult.ResultEntry riskObj = iter2.next();
						Iterator<RDSResult.ResultEntry.DimensionEntry> iter3 = (Iterator<RDSResult.ResultEntry.DimensionEntry>)riskObj.valuesDimension().iterator();
						while (iter3.hasNext()) {
							RDSResult.ResultEntry.DimensionEntry obj = iter3.next();
							if (obj.getDimensionClassIId() == rvRDC.getERRORID())
								keyStore.add(obj.getDimensionValue());
						}
					}
				}
				return keyStore;
			}
			
			if(entityName.equals("RDSFxClosingRate") ) {
				if ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))) {
					if (objectList.containsKey("RDSCDSContract") && objectList.get("RDSCDSContract")!=null) {
						HashMap<String, Object> chunk = objectList.get("RDSCDSContract");
						ArrayList cache = new ArrayList();
						cache.addAll(chunk.values());
						return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
					} else {
						ArrayList chunk = getEntityBulk(entity, "RDSCDSContract", objectList, asOfD, validD);
						if(chunk == null || chunk.size() == 0) return null;
						objectList.put("RDSCDSContract", getKeyMap(chunk,"RDSCDSContract"));
						return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
					}
				} else if ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))) {
					if (objectList.containsKey("RDSBondProduct") && objectList.get("RDSBondProduct")!=null) {
						HashMap<String, Object> chunk = objectList.get("RDSBondProduct");
						ArrayList cache = new ArrayList();
						cache.addAll(chunk.values());
						return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
					} else {
						ArrayList chunk = getEntityBulk(entity, "RDSBondProduct", objectList, asOfD, validD);
						if(chunk == null || chunk.size() == 0) return null;
						objectList.put("RDSBondProduct", getKeyMap(chunk,"RDSBondProduct"));
						return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
					}
				}
			}
			
			// Positions are fetched straight by the results' asset ids, but only for the bond-like
			// classes; other classes fall through.
			if(entityName.equals("RDSBondPosition") ) {
				if ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())) || "Preferreds".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())) || "Loan".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())) ) {
					HashSet keyStore = new HashSet();
					Iterator<RDSResult> iter = (Iterator<RDSResult>)(entity.iterator());
					while(iter.hasNext())
						keyStore.add(iter.next().getAssetId());
					return keyStore;
				}
			}
			
			// Worked path for a Bond list with no cached positions. The positions are fetched by
			// asset id and cached under RDSBondPosition. They are then passed back in, and the
			// RDSBondPosition branch builds a "Cusip in SET(...) OR Isin in SET(...)" clause.
			if(entityName.equals("RDSBondCurveMapping") ) {
				if ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))
						|| "Preferreds".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))					
						|| "Loan".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))) {
					if (objectList.containsKey("RDSBondPosition") && objectList.get("RDSBondPosition")!=null) {
						HashMap<String, Object> chunk = objectList.get("RDSBondPosition");
						ArrayList cache = new ArrayList();
						cache.addAll(chunk.values());
						return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
					} else {
						ArrayList chunk = getEntityBulk(entity, "RDSBondPosition", objectList, asOfD, validD);
						if(chunk == null || chunk.size() == 0) return null;
						objectList.put("RDSBondPosition", getKeyMap(chunk,"RDSBondPosition"));
						return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
					}
				}
			}
			
			// Product schedules, and curve maps below, are reached only for Bond results;
			// Preferreds and Loan fall through here.
			if(entityName.equals("RDSProductSchedule") && ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())))) {
				if (objectList.containsKey("RDSBondPosition") && objectList.get("RDSBondPosition")!=null) {
					HashMap<String, Object> chunk = objectList.get("RDSBondPosition");
					ArrayList cache = new ArrayList();
					cache.addAll(chunk.values());
					return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
				} else {
					ArrayList chunk = getEntityBulk(entity, "RDSBondPosition", objectList, asOfD, validD);
					if(chunk == null || chunk.size() == 0) return null;
					objectList.put("RDSBondPosition", getKeyMap(chunk,"RDSBondPosition"));
					return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
				}
			}
			
			if(entityName.equals("RDSBondCurveMap") && ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())))) {
				if (objectList.containsKey("RDSBondPosition") && objectList.get("RDSBondPosition")!=null) {
					HashMap<String, Object> chunk = objectList.get("RDSBondPosition");
					ArrayList cache = new ArrayList();
					cache.addAll(chunk.values());
					return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
				} else {
					ArrayList chunk = getEntityBulk(entity, "RDSBondPosition", objectList, asOfD, validD);
					if(chunk == null || chunk.size() == 0) return null;
					objectList.put("RDSBondPosition", getKeyMap(chunk,"RDSBondPosition"));
					return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
				}
			}
			
			if(entityName.equals("RDSClosingPrice") ) {
				if ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())) || "Preferreds".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())) || "Loan".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())) ) {
					if (objectList.containsKey("RDSBondPosition") && objectList.get("RDSBondPosition")!=null) {
						HashMap<String, Object> chunk = objectList.get("RDSBondPosition");
						ArrayList cache = new ArrayList();
						cache.addAll(chunk.values());
						return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
					} else {
						ArrayList chunk = getEntityBulk(entity, "RDSBondPosition", objectList, asOfD, validD);
						if(chunk == null || chunk.size() == 0) return null;
						objectList.put("RDSBondPosition", getKeyMap(chunk,"RDSBondPosition"));
						return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
					}
				}
			}
			
			if(entityName.equals("RDSBondProduct")) {
				if ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())) 
						|| "Preferreds".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))
						|| "Loan".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())) ) {
					if (objectList.containsKey("RDSBondPosition") && objectList.get("RDSBondPosition")!=null) {
						HashMap<String, Object> chunk = objectList.get("RDSBondPosition");
						ArrayList cache = new ArrayList();
						cache.addAll(chunk.values());
						return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
					} else {
						ArrayList chunk = getEntityBulk(entity, "RDSBondPosition", objectList, asOfD, validD);
						if(chunk == null || chunk.size() == 0) return null;
						objectList.put("RDSBondPosition", getKeyMap(chunk,"RDSBondPosition"));
						return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
					}
				} else if ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))) {
					if (objectList.containsKey("RDSCDSContract") && objectList.get("RDSCDSContract")!=null) {
						HashMap<String, Object> chunk = objectList.get("RDSCDSContract");
						ArrayList cache = new ArrayList();
						cache.addAll(chunk.values());
						return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
					} else {
						ArrayList chunk = getEntityBulk(entity, "RDSCDSContract", objectList, asOfD, validD);
						if(chunk == null || chunk.size() == 0) return null;
						objectList.put("RDSCDSContract", getKeyMap(chunk,"RDSCDSContract"));
						return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
					}
				}
			}
			
			if(entityName.equals("RDSLoanFacility") && ("Loan".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))) ) {
				if (objectList.containsKey("RDSBondPosition") && objectList.get("RDSBondPosition")!=null) {
					HashMap<String, Object> chunk = objectList.get("RDSBondPosition");
					ArrayList cache = new ArrayList();
					cache.addAll(chunk.values());
					return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
				} else {
					ArrayList chunk = getEntityBulk(entity, "RDSBondPosition", objectList, asOfD, validD);
					if(chunk == null || chunk.size() == 0) return null;
					objectList.put("RDSBondPosition", getKeyMap(chunk,"RDSBondPosition"));
					return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
				}
			}
			
			// For CDS results the contract key is the set of the results' asset ids, which
			// getEntityBulk turns into an RDSI query.
			if (entityName.equals("RDSCDSContract") && ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())))) {
				HashSet keyStore = new HashSet();
				Iterator<RDSResult> iter = (Iterator<RDSResult>)(entity.iterator());
				while(iter.hasNext())
					keyStore.add(iter.next().getAssetId());
				return keyStore;
			}
			
			if (entityName.equals("RDSCreditCurveDefinition")) {
				if ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))) {
					if (objectList.containsKey("RDSCDSContract") && objectList.get("RDSCDSContract")!=null) {
						HashMap<String, Object> chunk = objectList.get("RDSCDSContract");
						ArrayList cache = new ArrayList();
						cache.addAll(chunk.values());
						return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
					} else {
						ArrayList chunk = getEntityBulk(entity, "RDSCDSContract", objectList, asOfD, validD);
						if(chunk == null || chunk.size() == 0) return null;
						objectList.put("RDSCDSContract", getKeyMap(chunk,"RDSCDSContract"));
						return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
					}
				} else if ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))
						|| "Preferreds".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))
						|| "Loan".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))) {
					if (objectList.containsKey("RDSBondCurveMapping") && objectList.get("RDSBondCurveMapping")!=null) {
						HashMap<String, Object> chunk = objectList.get("RDSBondCurveMapping");
						ArrayList cache = new ArrayList();
						cache.addAll(chunk.values());
						return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
					} else {
						ArrayList chunk = getEntityBulk(entity, "RDSBondCurveMapping", objectList, asOfD, validD);
						if(chunk == null || chunk.size() == 0) return null;
						objectList.put("RDSBondCurveMapping", getKeyMap(chunk,"RDSBondCurveMapping"));
						return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
					}
				} 
			}
			
			// Official levels need curve ids, so definitions are cached or fetched first; the
			// RDSCreditCurveDefinition branch near the end then builds the CrvI list.
			if(entityName.equals("RDSCreditCurveOfficialLevel")) {
				if (objectList.containsKey("RDSCreditCurveDefinition") && objectList.get("RDSCreditCurveDefinition")!=null) {
					HashMap<String, Object> chunk = objectList.get("RDSCreditCurveDefinition");
					ArrayList cache = new ArrayList();
					cache.addAll(chunk.values());
					return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
				} else {
					ArrayList chunk = getEntityBulk(entity, "RDSCreditCurveDefinition", objectList, asOfD, validD);
					if(chunk == null || chunk.size() == 0) return null;
					objectList.put("RDSCreditCurveDefinition", getKeyMap(chunk,"RDSCreditCurveDefinition"));
					return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
				}
			}
			
			// The context, data set, scenario and asset class are fetched straight by ids carried
			// on the results, with duplicates removed by the set.
			if (entityName.equals("RDSValuationContext")) {
				HashSet keyStore = new HashSet();
				RDSResult resultData =  null;
				Iterator<RDSResult> iter = (Iterator<RDSResult>)(entity.iterator());
				while(iter.hasNext()) {
					resultData = iter.next();
					keyStore.add(resultData.getValuationContextId());
				}
				return keyStore;
			}
			
			if (entityName.equals("RDSDataSet")) {
				HashSet keyStore = new HashSet();
				RDSResult resultData =  null;
				Iterator<RDSResult> iter = (Iterator<RDSResult>)(entity.iterator());
				while(iter.hasNext()) {
					resultData = iter.next();
					keyStore.add(resultData.getDataSetId());
				}
				return keyStore;
			}
			
			
			if (entityName.equals("RDSScenario")) {
				HashSet keyStore = new HashSet();
				RDSResult resultData =  null;
				Iterator<RDSResult> iter = (Iterator<RDSResult>)(entity.iterator());
				while(iter.hasNext()) {
					resultData = iter.next();
					keyStore.add(resultData.getScenarioId());
				}
				return keyStore;
			}
			
			if (entityName.equals("RDSAssetClass")) {
				HashSet keyStore = new HashSet();
				RDSResult resultData =  null;
				Iterator<RDSResult> iter = (Iterator<RDSResult>)(entity.iterator());
				while(iter.hasNext()) {
					resultData = iter.next();
					keyStore.add(resultData.getAssetClassId());
				}
				return keyStore;
			}
			
			if (entityName.equals("RDSAccount") ) {
				if ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))) {
					if (objectList.containsKey("RDSCDSContract") && objectList.get("RDSCDSContract")!=null) {
						HashMap<String, Object> chunk = objectList.get("RDSCDSContract");
						ArrayList cache = new ArrayList();
						cache.addAll(chunk.values());
						return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
					} else {
						ArrayList chunk = getEntityBulk(entity, "RDSCDSContract", objectList, asOfD, validD);
						if(chunk == null || chunk.size() == 0) return null;
						objectList.put("RDSCDSContract", getKeyMap(chunk,"RDSCDSContract"));
						return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
					}
				} else if ("Bond".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())) || "Preferreds".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())) || "Loan".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())) ) {
					if (objectList.containsKey("RDSBondPosition") && objectList.get("RDSBondPosition")!=null) {
						HashMap<String, Object> chunk = objectList.get("RDSBondPosition");
						ArrayList cache = new ArrayList();
						cache.addAll(chunk.values());
						return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
					} else {
						ArrayList chunk = getEntityBulk(entity, "RDSBondPosition", objectList, asOfD, validD);
						if(chunk == null || chunk.size() == 0) return null;
						objectList.put("RDSBondPosition", getKeyMap(chunk,"RDSBondPosition"));
						return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
					}
				}
			}
			
			// The counterparty account is resolved only for CDS lists, through the contracts' CPTY
			// roles.
			if (entityName.equals("RVCustAccount") && ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId())))) {
				if (objectList.containsKey("RDSCDSContract") && objectList.get("RDSCDSContract")!=null) {
					HashMap<String, Object> chunk = objectList.get("RDSCDSContract");
					ArrayList cache = new ArrayList();
					cache.addAll(chunk.values());
					return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
				} else {
					ArrayList chunk = getEntityBulk(entity, "RDSCDSContract", objectList, asOfD, validD);
					if(chunk == null || chunk.size() == 0) return null;
					objectList.put("RDSCDSContract", getKeyMap(chunk,"RDSCDSContract"));
					return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
				}
			}
			
			if (entityName.equals("RDSValuationBatch")) {
				if (objectList.containsKey("RDSValuationContext") && objectList.get("RDSValuationContext")!=null) {
					HashMap<String, Object> chunk = objectList.get("RDSValuationContext");
					ArrayList cache = new ArrayList();
					cache.addAll(chunk.values());
					return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
				} else {
					ArrayList chunk = getEntityBulk(entity, "RDSValuationContext", objectList, asOfD, validD);
					if(chunk == null || chunk.size() == 0) return null;
					objectList.put("RDSValuationContext", getKeyMap(chunk,"RDSValuationContext"));
					return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
				}
			}
			
			if (entityName.equals("RDSValuationJob")) {
				if (objectList.containsKey("RDSValuationContext") && objectList.get("RDSValuationContext")!=null) {
					HashMap<String, Object> chunk = objectList.get("RDSValuationContext");
					ArrayList cache = new ArrayList();
					cache.addAll(chunk.values());
					return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
				} else {
					ArrayList chunk = getEntityBulk(entity, "RDSValuationContext", objectList, asOfD, validD);
					if(chunk == null || chunk.size() == 0) return null;
					objectList.put("RDSValuationContext", getKeyMap(chunk,"RDSValuationContext"));
					return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
				}
			}
			
			// Reference obligations always go through contracts, with no asset-class check.
			if (entityName.equals("RDSReferenceObligation")) {
				if (objectList.containsKey("RDSCDSContract") && objectList.get("RDSCDSContract")!=null) {
					HashMap<String, Object> chunk = objectList.get("RDSCDSContract");
					ArrayList cache = new ArrayList();
					cache.addAll(chunk.values());
					return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
				} else {
					ArrayList chunk = getEntityBulk(entity, "RDSCDSContract", objectList, asOfD, validD);
					if(chunk == null || chunk.size() == 0) return null;
					objectList.put("RDSCDSContract", getKeyMap(chunk,"RDSCDSContract"));
					return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
				}
			}
			
			// For CDS the definitions are tried first, the same order as the per-row path. A
			// definition list that comes back non-empty is cached before its tickers are used.
			if (entityName.equals("RDSReferenceEntity")) {
				if ("CDS".equals(rvRDC.getAssetClassName(((RDSResult)entity.get(0)).getAssetClassId()))) {
					if (objectList.containsKey("RDSCreditCurveDefinition") && objectList.get("RDSCreditCurveDefinition")!=null) {
						HashMap<String, Object> chunk = objectList.get("RDSCreditCurveDefinition");
						ArrayList cache = new ArrayList();
						cache.addAll(chunk.values());
						return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
					} else {
						ArrayList chunk = getEntityBulk(entity, "RDSCreditCurveDefinition", objectList, asOfD, validD);
						if(chunk == null || chunk.size() == 0) {
							// No curve definitions found, fall back to the CDS contracts
							if (objectList.containsKey("RDSCDSContract") && objectList.get("RDSCDSContract")!=null) {
								HashMap<String, Object> cdsChunk = objectList.get("RDSCDSContract");
								ArrayList cdsCache = new ArrayList();
								cdsCache.addAll(cdsChunk.values());
								return getEntityKeyBulk(cdsCache, entityName, objectList, asOfD, validD);
							} else {
								ArrayList cdsChunk = getEntityBulk(entity, "RDSCDSContract", objectList, asOfD, validD);
								if(cdsChunk == null || cdsChunk.size() == 0) return null;
								objectList.put("RDSCDSContract", getKeyMap(cdsChunk,"RDSCDSContract"));
								return getEntityKeyBulk(cdsChunk, entityName, objectList, asOfD, validD);
							}
						} else {
							objectList.put("RDSCreditCurveDefinition", getKeyMap(chunk,"RDSCreditCurveDefinition"));
							return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
						}
					}
				} else{ // Non CDS results go through the bond curve mapping
					if (objectList.containsKey("RDSBondCurveMapping") && objectList.get("RDSBondCurveMapping")!=null) {
						HashMap<String, Object> chunk = objectList.get("RDSBondCurveMapping");
						ArrayList cache = new ArrayList();
						cache.addAll(chunk.values());
						return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
					} else {
						ArrayList chunk = getEntityBulk(entity, "RDSBondCurveMapping", objectList, asOfD, validD);
						if(chunk == null || chunk.size() == 0) return null;
						objectList.put("RDSBondCurveMapping", getKeyMap(chunk,"RDSBondCurveMapping"));
						return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
					}
				}
			}
			
			if (entityName.equals("RDSCorporateHierarchy")) {
				if (objectList.containsKey("RDSAccount") && objectList.get("RDSAccount")!=null) {
					HashMap<String, Object> chunk = objectList.get("RDSAccount");
					ArrayList cache = new ArrayList();
					cache.addAll(chunk.values());
					return getEntityKeyBulk(cache, entityName, objectList, asOfD, validD);
				} else {
					ArrayList chunk = getEntityBulk(entity, "RDSAccount", objectList, asOfD, validD);
					if(chunk == null || chunk.size() == 0) return null;
					objectList.put("RDSAccount", getKeyMap(chunk,"RDSAccount"));
					return getEntityKeyBulk(chunk, entityName, objectList, asOfD, validD);
				}
			}
		}
		
		// Blank or null codes are skipped, and an all-blank list gives null. Each code is quoted,
		// so codes A and B give " RaceMicroCtrlC in SET('A','B')", in set order.
		if (entity.get(0) instanceof RDSAccount && entityName.equals("RDSCorporateHierarchy")) {
			HashSet keyStore = new HashSet();
			RDSAccount account =  null;
			Iterator<RDSAccount> iter = (Iterator<RDSAccount>)(entity.iterator());
			while(iter.hasNext()) {
				account = iter.next();
				if (account.getRaceMicroCtrlC() == null || account.getRaceMicroCtrlC().trim().length() <= 0)
					continue;
				keyStore.add(((RDSAccount) account).getRaceMicroCtrlC());
			}
			
			if(keyStore.size() == 0)
				return null;
			
			StringBuffer ctrls = new StringBuffer();
			Iterator<Object> iter2 = keyStore.iterator();
			int count = 0;
			ctrls.append(" RaceMicroCtrlC in SET(");
			while(iter2.hasNext()) {
				ctrls.append(quoteLiteral(iter2.next()));
				count++;
				// Comparing count with the set size puts a comma between entries but not after the
				// last one. The same pattern recurs in the lists below.
				if (count < keyStore.size())
					ctrls.append(",");
			}
			ctrls.append(")");
			return ctrls.toString(); 
		}
		
		// Only curve ids above zero and not Long.MIN_VALUE are used. Maps without one add nothing,
		// and an empty set gives null.
		if(entity.get(0) instanceof RDSBondCurveMap && entityName.equals("RDSCreditCurveDefinition")) {
			HashSet keyStore = new HashSet();
			RDSBondCurveMap key = null;
			Iterator<RDSBondCurveMap> iter = (Iterator<RDSBondCurveMap>)(entity.iterator());
			while(iter.hasNext()) {
				key = iter.next();
				if(key.getCrCrvId() == Long.MIN_VALUE || key.getCrCrvId() <= 0) 
					continue;
				keyStore.add(key.getCrCrvId());
			}
			if(keyStore.size() == 0)
				return null;
			
			StringBuffer ctrls = new StringBuffer();
			Iterator<Object> iter2 = keyStore.iterator();
			int count = 0;
			ctrls.append("CrCrvId in SET(");
			while(iter2.hasNext()) {
				ctrls.append(iter2.next()).append("L,");
			}
			// Turning the trailing comma into the closing bracket relies on at least one id having
			// been appended, which the size check above ensures.
			ctrls.setCharAt(ctrls.length()-1,')');
			return ctrls.toString();
		}
		
		// Mappings with a valid curve id are fetched by id. Each of the others adds a
		// ticker/seniority/currency clause, with seniority lower-cased and a null seniority
		// written as ''. The parts are joined with OR; for example, ids {11} and one clause give
		// "CrCrvId in SET(11L) OR  ( CrCrvDefnTicker='T' AND ... ) ".
		if(entity.get(0) instanceof RDSBondCurveMapping) {
			if(entityName.equals("RDSCreditCurveDefinition")) {
				HashSet cusipStore = new HashSet();
				HashSet defIdStore = new HashSet();
				RDSBondCurveMapping key = null;
				Iterator<RDSBondCurveMapping> iter = (Iterator<RDSBondCurveMapping>)(entity.iterator());
				while(iter.hasNext()) {
					key = iter.next();
					if(key.getCrCrvId() == Long.MIN_VALUE || key.getCrCrvId() <= 0) {
						defIdStore.add(" ( CrCrvDefnTicker=" + quoteLiteral(key.getCrCrvIssrTickr()) 
				                + " AND CrCrvDefnSubord="+ quoteLiteral(key.getCrCrvSeniority() == null ? "" : key.getCrCrvSeniority().toLowerCase()) 
				                + " AND CrCrvDefnCrcy=" + quoteLiteral(key.getCrCrvCrcy()) + " ) ");
						
					} else
						cusipStore.add(((RDSBondCurveMapping) key).getCrCrvId());
				}
				if (cusipStore.size() == 0 && defIdStore.size() == 0)
					return null;
				
				StringBuffer ctrls = new StringBuffer();
				Iterator<Object> iter2 = null;
				if (cusipStore.size() != 0) {
					iter2 = cusipStore.iterator();
					ctrls.append("CrCrvId in SET(");
					while(iter2.hasNext()) {
						ctrls.append(iter2.next()).append("L,");
					}
					ctrls.setCharAt(ctrls.length()-1,')');
				}
				
				if (defIdStore.size() != 0) {
					iter2 = defIdStore.iterator();
					while(iter2.hasNext()) {
						if (ctrls.length() > 0)
							ctrls.append(" OR ");
						ctrls.append(iter2.next());
					}
				}
				return ctrls.toString();
			} else if(entityName.equals("RDSReferenceEntity")) {
				// Tickers come from two sources. The first is the ticker entry of every curve
				// definition, either cached or fetched from these mappings and then cached. The
				// second is each mapping's own non-blank issuer ticker. A null fetch result is
				// allowed here and only the mapping tickers are used.
				Iterator<RDSCreditCurveDefinition> iter2 = null;
				ArrayList results = null;
				Object defn = null;
				ArrayList keyStore = new ArrayList();
				if (objectList.containsKey("RDSCreditCurveDefinition") && objectList.get("RDSCreditCurveDefinition")!=null) {
					HashMap<String, Object> chunk = objectList.get("RDSCreditCurveDefinition");
					results = new ArrayList();
					results.addAll(chunk.values());
				} else {
					results = getEntityBulk(entity, "RDSCreditCurveDefinition", objectList, asOfD, validD);
					if(results != null && results.size() != 0)
						objectList.put("RDSCreditCurveDefinition", getKeyMap(results,"RDSCreditCurveDefinition"));
				}
				
				if(results != null) {
					iter2 = (Iterator<RDSCreditCurveDefinition>)results.iterator();
					while (iter2.hasNext()) {
						RDSCreditCurveDefinition data = null;
						data = iter2.next();
						RDSCreditCurveDefinition.CreditCurveDefinition defData = data.getCreditCurveDefn("ticker");
						if (defData != null)
							keyStore.add(defData.getCrCrvKeyVal());
					}
				}

				RDSBondCurveMapping key = null;
				Iterator<RDSBondCurveMapping> iter = (Iterator<RDSBondCurveMapping>)(entity.iterator());
				while(iter.hasNext()) {
					key = iter.next();
					String tickrData = key.getCrCrvIssrTickr();
					if(tickrData!=null && tickrData.trim().length()!= 0)
						keyStore.add(tickrData);
				}

				if(keyStore.size() == 0)
					return null;
				StringBuffer ctrls = new StringBuffer();
				iter2 = null;
				Iterator<Object> iter3 = keyStore.iterator();
				int count = 0;
				ctrls.append("CrRefEntMARXTckr in SET(");
				while(iter3.hasNext()) {
					ctrls.append(quoteLiteral(iter3.next()));
					count++;
					if (count < keyStore.size())
						ctrls.append(",");
				}
				ctrls.append(")");

				return ctrls.toString(); 
			}
		}
		
		// Builds one pair clause per distinct non-USD currency, with the same currency order and
		// quote/base rule as the per-row key. count2 counts down so OR goes between clauses only.
		// EUR and JPY give "(( QuoteCrcy ='USD' AND BaseCrcy ='EUR' )  OR ( QuoteCrcy ='JPY' AND
		// BaseCrcy ='USD' )  ) AND QuoteTenor='000'", with clause order following the set.
		if(entity.get(0) instanceof RDSBondProduct && entityName.equals("RDSFxClosingRate")) {
			HashSet keyStore = new HashSet();
			RDSBondProduct product = null;
			String currency = null;
			Iterator<RDSBondProduct> iter = (Iterator<RDSBondProduct>)(entity.iterator());
			while(iter.hasNext()) {
				product = iter.next();
				currency = product.getIssCrcyC();
				if (currency == null || currency.trim().length() == 0){
					currency = product.getCpnCrcyC();
					if (currency == null || currency.trim().length() == 0){
						currency = product.getRedmptCrcyC();
						if (currency == null || currency.trim().length() == 0) {
							currency = product.getPymCrcyC();
							if (currency == null || currency.trim().length() == 0) {	
								continue;
							}
						}
					}
				}
				// USD needs no rate, so a list whose products are all USD or blank gives null.
				if (!"USD".equals(currency))
					keyStore.add(currency);
			}
			if(keyStore.size() == 0)
				return null;

			StringBuffer ctrls = new StringBuffer();
			
			String quoteCurrency = null;
			String baseCurrency = null;
			ctrls.append("(");
			Iterator<Object> iter2 = keyStore.iterator();
			int count = 0;
			int count2 = keyStore.size();
			while(iter2.hasNext()) {
				currency = iter2.next().toString();
				if (currency.equals("EUR") || currency.equals("AUD") || currency.equals("NZD") || currency.equals("GBP")) {
					quoteCurrency = "USD";
					baseCurrency = currency;
				} else {
					quoteCurrency = currency;
					baseCurrency = "USD";
				}
				ctrls.append("( QuoteCrcy =" + quoteLiteral(quoteCurrency) + " AND BaseCrcy =" + quoteLiteral(baseCurrency) + " ) ");
				if (count2 > 1) ctrls.append(" OR ");
				count2--;
			}
			ctrls.append(" ) AND QuoteTenor='000'");
			return ctrls.toString();
		}
		
		if(entity.get(0) instanceof RDSCDSContract) {
			RDSCDSContract product = null;
			// Same clause shape as the bond-product case, built from each contract's issue
			// currency.
			if(entityName.equals("RDSFxClosingRate")) {
				HashSet keyStore = new HashSet();
				Iterator<RDSCDSContract> iter = (Iterator<RDSCDSContract>)(entity.iterator());
				while(iter.hasNext()) {
					product = iter.next();
					if (!product.getIssCrcyC().equals("USD"))
						keyStore.add(product.getIssCrcyC());
				}
				if(keyStore.size() == 0)
					return null;

				StringBuffer ctrls = new StringBuffer();
				String quoteCurrency = null;
				String baseCurrency = null;
				ctrls.append("(");
				Iterator<Object> iter2 = keyStore.iterator();
				int count = 0;
				int count2 = keyStore.size();
				while(iter2.hasNext()) {
					String currency = iter2.next().toString();
					if (currency.equals("EUR") || currency.equals("AUD") || currency.equals("NZD") || currency.equals("GBP")) {
						quoteCurrency = "USD";
						baseCurrency = currency;
					} else {
						quoteCurrency = currency;
						baseCurrency = "USD";
					}
					ctrls.append("( QuoteCrcy =" + quoteLiteral(quoteCurrency) + " AND BaseCrcy =" + quoteLiteral(baseCurrency) + " ) ");
					if (count2 > 1) ctrls.append(" OR ");
					count2--;
				}
				ctrls.append(" ) AND QuoteTenor='000'");
				return ctrls.toString(); 
			} else if(entityName.equals("RDSCreditCurveDefinition")) {
				HashSet cusipStore = new HashSet();
				HashSet defIdStore = new HashSet();
				Iterator<RDSCDSContract> iter = (Iterator<RDSCDSContract>)(entity.iterator());
				while(iter.hasNext()) {
					product = iter.next();
					// Any id at or below zero, Long.MIN_VALUE included, uses the clause form. Here
					// the clause also requires CrCrvDefnSrc 'pc', and the subordination is mapped
					// by the cache.
					if(product.getActvCrCrvId() <= 0) {
						defIdStore.add(" ( CrCrvDefnTicker=" + quoteLiteral(product.getIssrShrtN()) 
								+ " AND CrCrvDefnSubord=" + quoteLiteral(rvRDC.getSubOrdMap(product.getIssrSubord())) 
								+ " AND CrCrvDefnCrcy=" + quoteLiteral(product.getIssCrcyC()) + " AND CrCrvDefnSrc ='pc' ) ");
					} else	{
						cusipStore.add(product.getActvCrCrvId());
					}
				}

				if (cusipStore.size() == 0 && defIdStore.size() == 0)
					return null;

				StringBuffer ctrls = new StringBuffer();
				Iterator<Object> iter2 = null;
				if (cusipStore.size() != 0) {
					iter2 = cusipStore.iterator();
					ctrls.append("CrCrvId in SET(");
					while(iter2.hasNext()) {
						ctrls.append(iter2.next()).append("L,");
					}
					ctrls.setCharAt(ctrls.length()-1,')');
				}
				
				if (defIdStore.size() != 0) {
					iter2 = defIdStore.iterator();
					while(iter2.hasNext()) {
						if (ctrls.length() > 0)
							ctrls.append(" OR ");
						ctrls.append(iter2.next());
					}
				}
				return ctrls.toString();
			} else if(entityName.equals("RDSIndexConstituents")) {
				HashSet keyStore = new HashSet();
				Iterator<RDSCDSContract> iter = (Iterator<RDSCDSContract>)(entity.iterator());
				while(iter.hasNext()) {
					product = iter.next();
					if(product.getMarxIssrI() != Integer.MIN_VALUE && product.getMarxIssrI() > 0)
						keyStore.add(product.getMarxIssrI());
				}

				StringBuffer ctrls = new StringBuffer();
				Iterator<Object> iter2 = keyStore.iterator();
				int count = 0;
				ctrls.append("IdxMARXI in SET(");
				while(iter2.hasNext()) {
					ctrls.append(iter2.next());
					count++;
					if (count < keyStore.size())
						ctrls.append(",");
				}
				ctrls.append(")");
				return ctrls.toString(); 
			} else if(entityName.equals("RDSReferenceObligation")) {
				// Only contracts with a CUSP alternate identifier contribute a quoted CUSIP.
				HashSet keyStore = new HashSet();
				Iterator<RDSCDSContract> iter = (Iterator<RDSCDSContract>)(entity.iterator());
				while(iter.hasNext()) {
					product = iter.next();
					RDSCDSContract.InstrumentIdentifier identifier = product.getAltFi("CUSP");
					if(identifier!=null) keyStore.add(identifier.getFiAltI());
				}

				StringBuffer ctrls = new StringBuffer();
				Iterator<Object> iter2 = keyStore.iterator();
				int count = 0;
				ctrls.append("CrRefOblgCUSIP in SET(");
				while(iter2.hasNext()) {
					ctrls.append(quoteLiteral(iter2.next()));
					count++;
					if (count < keyStore.size())
						ctrls.append(",");
				}
				ctrls.append(")");

				return ctrls.toString();
			} else if(entityName.equals("RDSReferenceEntity")) {
				HashSet keyStore = new HashSet();
				Iterator<RDSCDSContract> iter = (Iterator<RDSCDSContract>)(entity.iterator());
				while(iter.hasNext()) {
					product = iter.next();
					if(product.getMarxIssrI() != Integer.MIN_VALUE && product.getMarxIssrI() > 0)
						keyStore.add(((RDSCDSContract) product).getMarxIssrI());
				}

				StringBuffer ctrls = new StringBuffer();
				Iterator<Object> iter2 = keyStore.iterator();
				int count = 0;
				ctrls.append("EntityI in SET(");
				while(iter2.hasNext()) {
					ctrls.append(iter2.next());
					count++;
					if (count < keyStore.size())
						ctrls.append(",");
				}
				ctrls.append(")");
				return ctrls.toString(); 
			} else if(entityName.equals("RDSAccount")) {
				HashSet keyStore = new HashSet();
				Iterator<RDSCDSContract> iter = (Iterator<RDSCDSContract>)(entity.iterator());
				while(iter.hasNext()) {
					product = iter.next();
					keyStore.add(((RDSCDSContract) product).getFirmActMnem());
				}

				StringBuffer ctrls = new StringBuffer();
				Iterator<Object> iter2 = keyStore.iterator();
				int count = 0;
				ctrls.append("ActMnem in SET(");
				while(iter2.hasNext()) {
					ctrls.append(quoteLiteral(iter2.next()));
					count++;
					if (count < keyStore.size())
						ctrls.append(",");
				}
				ctrls.append(")");

				return ctrls.toString(); 
			} else if(entityName.equals("RVCustAccount")) {
				HashSet keyStore = new HashSet();
				Iterator<RDSCDSContract> iter = (Iterator<RDSCDSContract>)(entity.iterator());
				while(iter.hasNext()) {
					product = iter.next();
					RDSCDSContract.AccountRole acctIdentifier = product.getActRole("CPTY");
					if(acctIdentifier!=null) 
						keyStore.add(acctIdentifier.getActAltI());
				}

				StringBuffer ctrls = new StringBuffer();
				Iterator<Object> iter2 = keyStore.iterator();
				int count = 0;
				ctrls.append("ActMnem in SET(");
				while(iter2.hasNext()) {
					ctrls.append(quoteLiteral(iter2.next()));
					count++;
					if (count < keyStore.size())
						ctrls.append(",");
				}
				ctrls.append(")");

				return ctrls.toString();
			} else if(entityName.equals("RDSCDSCashflow")) {
				HashSet keyStore = new HashSet();
				Iterator<RDSCDSContract> iter = (Iterator<RDSCDSContract>)(entity.iterator());
				while(iter.hasNext()) {
					product = iter.next();
					keyStore.add(product.getTrdI());
				}

				StringBuffer ctrls = new StringBuffer();
				Iterator<Object> iter2 = keyStore.iterator();
				int count = 0;
				ctrls.append("TrdI in SET(");
				while(iter2.hasNext()) {
					ctrls.append(iter2.next());
					count++;
					if (count < keyStore.size())
						ctrls.append(",");
				}
				ctrls.append(")");

				return ctrls.toString();
			} else if(entityName.equals("RDSDerivativeTradeIdMapping")) {
				HashSet keyStore = new HashSet();
				Iterator<RDSCDSContract> iter = (Iterator<RDSCDSContract>)(entity.iterator());
				while(iter.hasNext()) {
					product = iter.next();
					keyStore.add(product.getTrdI());
				}
				
				StringBuffer ctrls = new StringBuffer();
				Iterator<Object> iter2 = keyStore.iterator();
				int count = 0;
				ctrls.append("TrdI in SET(");
				while(iter2.hasNext()) {
					ctrls.append(quoteLiteral(iter2.next()));
					count++;
					if (count < keyStore.size())
						ctrls.append(",");
				}
				ctrls.append(")");
				return ctrls.toString();
			} else if(entityName.equals("RDSBondProduct")) {			
				// Bond products are reached from contracts through their CUSP identifiers, matched
				// against the Cusip column only.
				HashSet keyStore = new HashSet();
				Iterator<RDSCDSContract> iter = (Iterator<RDSCDSContract>)(entity.iterator());
				RDSCDSContract.InstrumentIdentifier identifier =  null;
				while(iter.hasNext()) {
					product = iter.next();
					identifier = product.getAltFi("CUSP");
					if(identifier != null) {
						keyStore.add(identifier.getFiAltI());
					} 
				}

				StringBuffer ctrls = new StringBuffer();
				Iterator<Object> iter2 = keyStore.iterator();
				int count = 0;
				ctrls.append("Cusip in SET(");
				while(iter2.hasNext()) {
					ctrls.append(quoteLiteral(iter2.next()));
					count++;
					if (count < keyStore.size())
						ctrls.append(",");
				}
				ctrls.append(")");
				return ctrls.toString();
			}
		}
		
		if(entity.get(0) instanceof RDSBondPosition) {
			if(entityName.equals("RDSAccount")) {
				HashSet keyStore = new HashSet();
				Iterator<RDSBondPosition> iter = (Iterator<RDSBondPosition>)(entity.iterator());
				while(iter.hasNext()) {
					keyStore.add(iter.next().getActAltI());
				}

				StringBuffer ctrls = new StringBuffer();
				Iterator<Object> iter2 = keyStore.iterator();
				int count = 0;
				ctrls.append("ActMnem in SET(");
				while(iter2.hasNext()) {
					ctrls.append(quoteLiteral(iter2.next()));
					count++;
					if (count < keyStore.size())
						ctrls.append(",");
				}
				ctrls.append(")");
				return ctrls.toString(); 
			} else if(entityName.equals("RDSBondCurveMap")) {
				HashSet cusipStore = new HashSet();
				HashSet isinStore = new HashSet();
				RDSBondPosition product = null;
				Iterator<RDSBondPosition> iter = (Iterator<RDSBondPosition>)(entity.iterator());
				while(iter.hasNext()) {
					product = iter.next();
					if ("CUSP".equals(product.getFiAltITyp())) {
						cusipStore.add(product.getFiAltI());
					} else {
						isinStore.add(product.getFiAltI());
					}
				}
				
				int count = 0;
				StringBuffer cusipCtrls = new StringBuffer();
				if(cusipStore.size() != 0) { 
					Iterator<Object> iter2 = cusipStore.iterator();
					count = 0;
					cusipCtrls.append("CUSP in SET(");
					while(iter2.hasNext()) {
						cusipCtrls.append(quoteLiteral(iter2.next()));
						count++;
						if (count < cusipStore.size())
							cusipCtrls.append(",");
					}
					cusipCtrls.append(")");
				}
				
				StringBuffer isinCtrls = new StringBuffer();
				if(isinStore.size() != 0) {
					Iterator<Object> iter2 = isinStore.iterator();
					count = 0;
					isinCtrls.append("ISIN in SET(");
					while(iter2.hasNext()) {
						isinCtrls.append(quoteLiteral(iter2.next()));
						count++;
						if (count < isinStore.size())
							isinCtrls.append(",");
					}
					isinCtrls.append(")");
				}
				
				StringBuffer result = new StringBuffer();
				if(cusipStore.size() != 0)
					result.append(cusipCtrls.toString());
				if(isinStore.size() != 0)
					result.append(result.length() > 0 ? " OR " : "").append(isinCtrls.toString());
				return result.toString();
			} else if(entityName.equals("RDSBondCurveMapping")) {
				HashSet cusipStore = new HashSet();
				HashSet isinStore = new HashSet();
				RDSBondPosition product = null;
				Iterator<RDSBondPosition> iter = (Iterator<RDSBondPosition>)(entity.iterator());
				while(iter.hasNext()) {
					product = iter.next();
					if ("CUSP".equals(product.getFiAltITyp())) {
						cusipStore.add(product.getFiAltI());
					} else {
						isinStore.add(product.getFiAltI());
					}
				}
				
				int count = 0;
				StringBuffer cusipCtrls = new StringBuffer();
				if(cusipStore.size() != 0) { 
					Iterator<Object> iter2 = cusipStore.iterator();
					count = 0;
					cusipCtrls.append("Cusip in SET(");
					while(iter2.hasNext()) {
						cusipCtrls.append(quoteLiteral(iter2.next()));
						count++;
						if (count < cusipStore.size())
							cusipCtrls.append(",");
					}
					cusipCtrls.append(")");
				}
				
				StringBuffer isinCtrls = new StringBuffer();
				if(isinStore.size() != 0) {
					Iterator<Object> iter2 = isinStore.iterator();
					count = 0;
					isinCtrls.append("Isin in SET(");
					while(iter2.hasNext()) {
						isinCtrls.append(quoteLiteral(iter2.next()));
						count++;
						if (count < isinStore.size())
							isinCtrls.append(",");
					}
					isinCtrls.append(")");
				}
				
				StringBuffer result = new StringBuffer();
				if(cusipStore.size() != 0)
					result.append(cusipCtrls.toString());
				if(isinStore.size() != 0)
					result.append(result.length() > 0 ? " OR " : "").append(isinCtrls.toString());
				return result.toString();
			} else if(entityName.equals("RDSBondProduct")) {
				HashSet cusipStore = new HashSet();
				Iterator<RDSBondPosition> iter = (Iterator<RDSBondPosition>)(entity.iterator());
				while(iter.hasNext()) {
					cusipStore.add(iter.next().getFiAltI());
				}
				
				StringBuffer cusipCtrls = new StringBuffer();
				Iterator<Object> iter2 = cusipStore.iterator();
				int count = 0;
				cusipCtrls.append("Cusip in SET(");
				while(iter2.hasNext()) {
					cusipCtrls.append(quoteLiteral(iter2.next()));
					count++;
					if (count < cusipStore.size())
						cusipCtrls.append(",");
				}
				cusipCtrls.append(")");
				return cusipCtrls + " OR " + cusipCtrls.toString().replaceFirst("Cusip", "ISIN");
			} else if(entityName.equals("RDSProductSchedule")) {
				HashSet cusipStore = new HashSet();
				Iterator<RDSBondPosition> iter = (Iterator<RDSBondPosition>)(entity.iterator());
				while(iter.hasNext()) {
					cusipStore.add(iter.next().getFiAltI());
				}
				
				StringBuffer cusipCtrls = new StringBuffer();
				Iterator<Object> iter2 = cusipStore.iterator();
				int count = 0;
				cusipCtrls.append("Cusip in SET(");
				while(iter2.hasNext()) {
					cusipCtrls.append(quoteLiteral(iter2.next()));
					count++;
					if (count < cusipStore.size())
						cusipCtrls.append(",");
				}
				cusipCtrls.append(")");
				return cusipCtrls.toString();
			} else if(entityName.equals("RDSLoanFacility")) {
				HashSet cusipStore = new HashSet();
				Iterator<RDSBondPosition> iter = (Iterator<RDSBondPosition>)(entity.iterator());
				while(iter.hasNext()) {
					cusipStore.add(iter.next().getFiAltI());
				}
				
				StringBuffer cusipCtrls = new StringBuffer();
				Iterator<Object> iter2 = cusipStore.iterator();
				int count = 0;
				cusipCtrls.append("LnFcltyCusp in SET(");
				while(iter2.hasNext()) {
					cusipCtrls.append(quoteLiteral(iter2.next()));
					count++;
					if (count < cusipStore.size())
						cusipCtrls.append(",");
				}
				cusipCtrls.append(")");
				return cusipCtrls.toString();
			}  else if(entityName.equals("RDSClosingPrice")) {
				HashSet cusipStore = new HashSet();
				RDSBondPosition product = null;
				Iterator<RDSBondPosition> iter = (Iterator<RDSBondPosition>)(entity.iterator());
				int count = 0;
				while(iter.hasNext()) {
					product = iter.next();
					cusipStore.add(" ( FiAltITyp = " + quoteLiteral(product.getFiAltITyp()) + " AND FiAltI = " + quoteLiteral(product.getFiAltI()) + " ) ");
				}
				
				StringBuffer isinCtrls = new StringBuffer();
				Iterator<Object> iter2 = cusipStore.iterator();
				isinCtrls.append("( ");
				while(iter2.hasNext()) {
					isinCtrls.append(iter2.next());
					count++;
					if (count < cusipStore.size())
						isinCtrls.append(" OR ");
				}
				isinCtrls.append(" )");
				return isinCtrls.toString();
			}
		}
		
		// Batch and job ids go back as HashSets, so getEntityBulk fetches them by RDSI.
		if(entity.get(0) instanceof RDSValuationContext) {
			if(entityName.equals("RDSValuationBatch")) {
				HashSet keyStore = new HashSet();
				Iterator<RDSValuationContext> iter = (Iterator<RDSValuationContext>)(entity.iterator());
				while(iter.hasNext())
					keyStore.add(iter.next().getValuationBatchId());
				return keyStore;
			} else if(entityName.equals("RDSValuationJob")) {
				HashSet keyStore = new HashSet();
				Iterator<RDSValuationContext> iter = (Iterator<RDSValuationContext>)(entity.iterator());
				while(iter.hasNext())
					keyStore.add(iter.next().getValuationJobId());
				return keyStore;
			}
		}
		
		// Definitions without a ticker entry add nothing to the reference-entity list. Official
		// levels use every definition's curve id with an L suffix, for example "CrvI in SET(42L)".
		if(entity.get(0) instanceof RDSCreditCurveDefinition) {
			if(entityName.equals("RDSReferenceEntity")) {
				HashSet keyStore = new HashSet();
				RDSCreditCurveDefinition product = null;
				Iterator<RDSCreditCurveDefinition> iter = (Iterator<RDSCreditCurveDefinition>)(entity.iterator());
				while(iter.hasNext()) {
					product = iter.next();
					RDSCreditCurveDefinition.CreditCurveDefinition dataItem = product.getCreditCurveDefn("ticker");
					if(dataItem !=null) keyStore.add(dataItem.getCrCrvKeyVal());
				}

				StringBuffer ctrls = new StringBuffer();
				Iterator<Object> iter2 = keyStore.iterator();
				int count = 0;
				ctrls.append("CrRefEntMARXTckr in SET(");
				while(iter2.hasNext()) {
					ctrls.append(quoteLiteral(iter2.next()));
					count++;
					if (count < keyStore.size())
						ctrls.append(",");
				}
				ctrls.append(")");

				return ctrls.toString();
			} else if(entityName.equals("RDSCreditCurveOfficialLevel")) {
				HashSet keyStore = new HashSet();
				RDSCreditCurveDefinition product = null;
				Iterator<RDSCreditCurveDefinition> iter = (Iterator<RDSCreditCurveDefinition>)(entity.iterator());
				while(iter.hasNext()) {
					product = iter.next();
					keyStore.add(product.getCrCrvId());
				}

				StringBuffer ctrls = new StringBuffer();
				Iterator<Object> iter2 = keyStore.iterator();
				int count = 0;
				ctrls.append("CrvI in SET(");
				while(iter2.hasNext()) {
					ctrls.append(iter2.next()).append("L");
					count++;
					if (count < keyStore.size())
						ctrls.append(",");
				}
				ctrls.append(")");

				return ctrls.toString();
			}
		}
		
		return null;
	}

	/**
	 * Wraps a value in single quotes and doubles any quote inside it, so a'b becomes 'a''b'. A
	 * null value is written as 'null', because String.valueOf gives that text.
	 */
	private static String quoteLiteral(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	public ArrayList<ReportTokenEntity> getTokenList(String templateLine) {
		ArrayList<ReportTokenEntity> fieldList = new ArrayList(0);
		String[] tokens = templateLine.split("@");
		for (String token : tokens) {
			ReportTokenEntity entity = new ReportTokenEntity();
			String[] vals = token.split(":");
			if (vals.length > 2) { // field:Entity:Field
				entity.setType("FIELD");
				entity.setValue(vals[1] + ":" + vals[2]);
			} else {
				entity.setType("");
				entity.setValue(token);
			}
			fieldList.add(entity);
		}
		return fieldList;
	}

	/**
	 * Finds a handler for each FIELD token. It first tries the one the cache registers for the
	 * Entity:Field name. Otherwise it makes the class pb.fields.<Entity>.<Field>Helper by
	 * reflection, so RDSResult:CR01 gives pb.fields.RDSResult.CR01Helper. A handler that cannot be
	 * made is logged at debug and left out, so callers must allow for fields missing from the map.
	 */
	public HashMap<String, FieldInterface> getFieldInterfaceMap(
			ArrayList<ReportTokenEntity> tokenList) {
		HashMap<String, FieldInterface> fieldMap = new HashMap<String, FieldInterface>();
		Iterator<ReportTokenEntity> iter = tokenList.iterator();
		while (iter.hasNext()) {
			ReportTokenEntity entry = iter.next();
			if (entry.getType().equals("FIELD")) {
				String[] fieldData = entry.getValue().split(":");
				FieldInterface fImpl;
				try {
					fImpl = rvRDC.getMeasureFieldImpl(entry.getValue());
					if (fImpl == null)
						fImpl = (FieldInterface) Class.forName(
								"pb.fields." + fieldData[0] + "."
										+ fieldData[1] + "Helper")
								.newInstance();
					fieldMap.put(entry.getValue(), fImpl);
				} catch (Exception e) {
					log.debug(e.getMessage());
				}
			}
		}
		return fieldMap;
	}

	/**
	 * Array form of the same lookup. A field without ':' fails on fieldData[1] only when the cache
	 * has no handler for it, and is then left out.
	 */
	public HashMap<String, FieldInterface> getFieldInterfaceMap(String[] fields) {
		HashMap<String, FieldInterface> fieldMap = new HashMap<String, FieldInterface>();
		for (String field : fields) {
			String[] fieldData = field.split(":");
			FieldInterface fImpl = null;
			try {
				fImpl = rvRDC.getMeasureFieldImpl(field);
				if (fImpl == null)
					fImpl = (FieldInterface) Class.forName(
							"pb.fields." + fieldData[0] + "." + fieldData[1]
									+ "Helper").newInstance();
				fieldMap.put(field, fImpl);

			} catch (Exception e) {
				log.debug(e.getMessage());
			}
		}
		return fieldMap;
	}

	/**
	 * Returns the output field names a result entry feeds, or null when the cache has no detail
	 * map for its measure id. The detail map's keys are dimension maps (name to value) and its
	 * values are sets of field names. Its null key holds names that apply whatever the dimensions.
	 */
	public HashSet<String> getRiskMeasureName(RDSResult result,
			ArrayList<Object> resultRow, RDSResult.ResultEntry data,
			boolean aggFlag) {
		HashSet<String> riskMeasure = new HashSet(3);
		// A negative measure id yields only the two notional fields, with no trigger or CR01
		// additions.
		if (data.getMeasureId() < 0) {
			riskMeasure.add("RDSResult:TrdNotional");
			riskMeasure.add("RDSResult:TrdNotionalABS");
			return riskMeasure;
		}
		HashMap<HashMap<String, String>, HashSet<String>> measureMap = rvRDC.getMeasureDetailMap(data.getMeasureId());
		if (measureMap == null)
			return null;
		boolean resolvedFlag = false;
		if (measureMap.get(null) != null) {
			riskMeasure.addAll(measureMap.get(null));
			resolvedFlag = true;
		}
		
		if (!resolvedFlag) {
			boolean currencyApplicable = false;
			boolean curveCurrency = false;
			// Holds the entry's dimensions as the cache's dimension names mapped to formatted
			// values, for example {Currency=EUR, IRTenor=5Y}.
			HashMap<String, String> key = getDimensionMap(result, data);
			// Scans the detail keys for a Currency rule. If no key names one, the entry's currency
			// is dropped before matching; if any asks for TRADE or CURVE, the currency is later
			// compared with the row.
			Iterator<HashMap<String, String>> iter = (Iterator<HashMap<String, String>>)measureMap.keySet().iterator();
			while(iter.hasNext()) {
				String currencyType = iter.next().get("Currency");
				if (currencyType == null)
					continue;
				currencyApplicable = true;
				if("TRADE".equals(currencyType) || "CURVE".equals(currencyType)) {
					curveCurrency = true;
					break;
				}
			}
			
			if (!currencyApplicable)
				key.remove("Currency");
			HashSet<String> values = measureMap.get(key);
			if (values != null) {
				riskMeasure.addAll(values);
				resolvedFlag = true;
			}
			
			// Example: an entry {Currency=EUR, IRTenor=5Y} on a row whose trade-currency column
			// holds EUR also tries {Currency=TRADE, IRTenor=5Y}. A match with the issuer column
			// tries CURVE instead. Both can add names.
			if (curveCurrency) {
				String origKey = key.get("Currency");
				if (origKey != null) {
					if (trdCrcyIndex != -1 && origKey.equals((String) resultRow.get(trdCrcyIndex))) {
						key.put("Currency","TRADE");
						values = measureMap.get(key);
						if (values != null) {
							riskMeasure.addAll(values);
							resolvedFlag = true;
						}
					}
					
					if (issrCrcyIndex != -1 && origKey.equals((String) resultRow.get(issrCrcyIndex))) {
						key.put("Currency","CURVE");
						values = measureMap.get(key);
						if (values != null) {
							riskMeasure.addAll(values);
							resolvedFlag = true;
						}
					}
					// Puts the real currency back so the single-dimension fallback below sees the
					// entry's own value.
					key.put("Currency",origKey);
				}
			}
			
			// Last attempt before aggregation: each dimension alone, such as {IRTenor=5Y}, is
			// tried as a key, and every hit adds its names.
			if (!resolvedFlag) {
				HashMap<String, String> altKey = new HashMap<String, String>(0);
				Iterator<Map.Entry<String, String>> aiter = key.entrySet().iterator();
				while(aiter.hasNext()) {
					altKey.clear();
					Map.Entry<String, String> entry = aiter.next();
					altKey.put(entry.getKey(),entry.getValue());
					if (measureMap.containsKey(altKey)) {
						riskMeasure.addAll(measureMap.get(altKey));
						resolvedFlag = true;
					}
				}
			}
		}
		
		// With aggFlag set and nothing matched, every name the measure has under any dimension key
		// is taken.
		if (!resolvedFlag && aggFlag) {
			Iterator<HashSet<String>> iter = measureMap.values().iterator();
			while (iter.hasNext())
				riskMeasure.addAll(iter.next());
		}
		
		// These additions run on every path that reaches here, including after the aggFlag union.
		String assetClass = rvRDC.getAssetClassName(result.getAssetClassId());
		boolean isBondLike = 
			("Bond".equals(assetClass) || "Preferreds".equals(assetClass) || "Loan".equals(assetClass));		
		if(riskMeasure.contains(TRIGGERRISKMEASURE)) {
			riskMeasure.add("RDSResult:TrdNotional");
			riskMeasure.add("RDSResult:TrdNotionalABS");
		}
		
		// CR01_Prop is added beside CR01 only for Bond, Preferreds and Loan results.
		if(isBondLike) {
			if(riskMeasure.contains("RDSResult:CR01")) {
					riskMeasure.add("RDSResult:CR01_Prop");
			}
		}
		return riskMeasure;
	}

	/**
	 * Dimensions whose formatted value is blank are left out. getDimensionValue formats only
	 * CSTenor, IRTenor, DefaultTimes and Currency, so no other dimension class ever appears in the
	 * map. A later dimension with the same class name replaces an earlier one.
	 */
	public HashMap<String, String> getDimensionMap(RDSResult result,
			RDSResult.ResultEntry data) {
		HashMap<String, String> dimMap = new HashMap<String, String>(0);
		Iterator<RDSResult.ResultEntry.DimensionEntry> iter = (Iterator<RDSResult.ResultEntry.DimensionEntry>)data
				.valuesDimension().iterator();
		while (iter.hasNext()) {
			String dimValue = "";
			RDSResult.ResultEntry.DimensionEntry key = iter.next();
			dimValue = getDimensionValue(key, result);
			if (dimValue == null || dimValue.trim().length() == 0)
				continue;
			dimMap.put(rvRDC.getDimClassName(key.getDimensionClassIId()),
					dimValue);
		}
		return dimMap;
	}

	/**
	 * Returns the value of the first error-class dimension across the result's entries, or null
	 * when there is none.
	 */
	private String getErrorDimensionValue(RDSResult result) {
		Iterator<RDSResult.ResultEntry> iter = (Iterator<RDSResult.ResultEntry>)result
				.valuesResult().iterator();
		while (iter.hasNext()) {
			RDSResult.ResultEntry riskObj = iter.next();
			Iterator<RDSResult.ResultEntry.DimensionEntry> iter2 = (Iterator<RDSResult.ResultEntry.DimensionEntry>)riskObj
					.valuesDimension().iterator();
			while (iter2.hasNext()) {
				RDSResult.ResultEntry.DimensionEntry key = iter2.next();
				if (key.getDimensionClassIId() == rvRDC.getERRORID())
					return key.getDimensionValue();
			}
		}
		return null;
	}

	/**
	 * Formats one dimension for matching. Tenors become value plus unit (5 and Y give "5Y"),
	 * currency stays as its value, and DefaultTimes becomes a month count. Every other class, and
	 * any failure, gives "".
	 */
	private String getDimensionValue(RDSResult.ResultEntry.DimensionEntry key,
			RDSResult result) {
		try {
			String dimName = rvRDC.getDimClassName(key.getDimensionClassIId());
			if ("CSTenor".equals(dimName)
					|| "IRTenor".equals(dimName)) {
				return key.getDimensionValue() + key.getDimensionUnit();
			} else if ("DefaultTimes".equals(dimName)) {
				// Months between the as-of date and the default date (yyyy-MM...)
				try {
					// keyAsOfD is shared instance state. It is overwritten here on each call
					// before its year and month are read.
					keyAsOfD.setTimeInMillis(result.getAsOfD());
					// Characters one to four of the value are the year and characters six and
					// seven the month, counted from 1, while Calendar.MONTH counts from 0. For
					// example, an as-of date in January of year Y and a value for March of Y give
					// (Y*12+3) - (Y*12+0) - 1 = 2, so "2M".
					int monthCount = Integer.valueOf(key.getDimensionValue()
							.substring(0, 4))
							* 12
							+ Integer.valueOf(key.getDimensionValue()
									.substring(5, 7));
					int asMonthCount = keyAsOfD.get(Calendar.YEAR) * 12
							+ keyAsOfD.get(Calendar.MONTH);
					int detMonth = monthCount - asMonthCount - 1;
					return detMonth + "M";
				} catch (Exception e) {
					e.printStackTrace(System.out);
					// A value too short or not numeric gives "", which drops the dimension from
					// getDimensionMap.
					return "";
				}
			} else if ("Currency".equals(dimName))
				return key.getDimensionValue();
		} catch (Exception e) {
			return "";
		}
		return "";
	}

	/**
	 * True as soon as any dimension of any entry belongs to the error class; a result with no
	 * entries gives false.
	 */
	public boolean isErrorEntry(RDSResult result) {
		Iterator<RDSResult.ResultEntry> iter = (Iterator<RDSResult.ResultEntry>)result
				.valuesResult().iterator();
		while (iter.hasNext()) {
			RDSResult.ResultEntry riskObj = iter.next();
			Iterator<RDSResult.ResultEntry.DimensionEntry> iter2 = (Iterator<RDSResult.ResultEntry.DimensionEntry>)riskObj
					.valuesDimension().iterator();
			while (iter2.hasNext()) {
				RDSResult.ResultEntry.DimensionEntry key = iter2.next();
				if (key.getDimensionClassIId() == rvRDC.getERRORID())
					return true;
			}
		}
		return false;

	}

	/**
	 * Copies the result's entries into a new list in iteration order.
	 */
	public ArrayList<RDSResult.ResultEntry> getRiskObjects(
			RDSResultImpl resultImpl) {
		ArrayList riskObjectList = new ArrayList();
		Iterator<RDSResult.ResultEntry> riskIter = (Iterator<RDSResult.ResultEntry>)resultImpl
				.valuesResult().iterator();
		while (riskIter.hasNext()) {
			RDSResult.ResultEntry data = (RDSResult.ResultEntry) riskIter
					.next();
			riskObjectList.add(data);
		}
		return riskObjectList;
	}

	/**
	 * Makes two lookups: the RDSResult stored under assetId, then the valuation context named by
	 * its context id, each in the region the cache gives. A missing record at either step, or any
	 * exception (printed), gives null.
	 */
	public RDSValuationContext getValuationContext(Object assetId) {
		try {
			Object data = DSPClientWrapper.getInstance().RDSGet(
					assetId, rvRDC.getRegionName("RDSResult"));
			RDSResult resultImpl = null;
			if (data == null)
				return null;
			resultImpl = (RDSResult) data;
			data = DSPClientWrapper.getInstance().RDSGet(
					resultImpl.getValuationContextId(),
					rvRDC.getRegionName("RDSValuationContext"));
			if (data == null)
				return null;
			return (RDSValuationContext) data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
