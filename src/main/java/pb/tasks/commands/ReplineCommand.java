/*
 * Answers a data request for a cached region. It builds an OQL key query from the request's
 * criteria, or from a stored portfolio's criteria when the request has none. It then keeps only
 * the keys of the latest valid date for each valuation job, fetches their values in batches and
 * projects the requested fields into rows. The region's DEFINITION subregion supplies the field
 * lists that drive both the key query and the projection. When the key query finds nothing and
 * app.use.db is "true", the data comes from RVPersistenceHelper's service instead, and every
 * outcome is wrapped in a ResponseEntity inside the returned CommandResults.
 */
package pb.tasks.commands;

import com.gemstone.gemfire.addon.command.CommandResults;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.SelectResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import pb.db.util.RVPersistenceHelper;
import pb.entities.CriteriaEntity;
import pb.entities.CriteriaGroupEntity;
import pb.entities.HAggDataEntity;
import pb.entities.PortfolioEntity;
import pb.entities.PortfolioGroupEntity;
import pb.entities.RequestEntity;
import pb.entities.ResponseEntity;
import pb.utils.PBArrayBatchEnumerator;

public class ReplineCommand extends BaseCommand implements Command {

	static Logger log = Logger.getLogger(ReplineCommand.class.getName());

	/**
	 * Returns a ResponseEntity carrying the request id. Its status is SUCCESS with results_keys
	 * naming the requested fields and results_data holding one list per record, or ERROR when more
	 * than 50000 latest keys match; when an exception escapes, only its message is set and no
	 * status is assigned here.
	 */
	public CommandResults execute(RequestEntity entity) {

		CommandResults results = new CommandResults();
		ResponseEntity response = new ResponseEntity();

		response.setResponseId(entity.getRequestId());
		
		final long start = System.currentTimeMillis();
		long t = System.currentTimeMillis();
		log.info("[NEW REQUEST][RECEIVED] ["+entity.getRequestId()+"]");
		
		ArrayList objFields 	= null;
		ArrayList keyFieldTypes	= null;
		ArrayList natFields 	= null;
		ArrayList fieldTypes 	= null;
		
		int vDIndex 		= 0;
		int vIdIndex 		= 0;
	
		ArrayList results_keys = new ArrayList(0);
		// Because results_data is a HashSet, identical rows are kept only once.
		HashSet results_data = new HashSet();

		// When the QUERYDETAILS system property is set, Trade regions are queried like any other
		// region, through keySet and without the natural-key projection.
		String queryDetails = System.getProperty("QUERYDETAILS");
		
		try	{
						
			Region portfolioGroupDefRegion = CacheFactory.getAnyInstance().getRegion(entity.getPortfolioGroupRegion()+"/DEFINITION");
			objFields 	= (ArrayList) portfolioGroupDefRegion.get("OBJFIELDS");
			ArrayList keyFields 				= (ArrayList) portfolioGroupDefRegion.get("KEYFIELDS");
			natFields 	= (ArrayList) portfolioGroupDefRegion.get("NATFIELDS");
			fieldTypes 	= (ArrayList) portfolioGroupDefRegion.get("FIELDTYPE");
			
			// keyFieldTypes lines up with keyFields: each key field's type is read from FIELDTYPE
			// at that field's position in OBJFIELDS, since OBJFIELDS and FIELDTYPE share
			// positions.
			keyFieldTypes = new ArrayList(keyFields.size());
			
			for(Object key : keyFields) {
				keyFieldTypes.add(fieldTypes.get(objFields.indexOf(key)));
			}
			
			// These are the positions of the valid date and valuation job id inside each key list,
			// used to group the keys further down.
			vDIndex 		= keyFields.indexOf("RDSValuationContext:ValidD");
			vIdIndex 		= keyFields.indexOf("RDSValuationContext:ValuationJobId");

			CriteriaGroupEntity cge = entity.getQuery().getCriteriaGroup();
			// With no criteria in the request, every portfolio group in /RV/PortfolioGroup is
			// scanned for a portfolio whose region and name match the request's, ignoring case and
			// the stored side's surrounding spaces. The scan does not stop at a match, so the last
			// matching portfolio supplies cge; with no match, cge stays as it was.
			if(null == cge || cge.getCriteriaSet().size()==0) {
				log.info("Criteria Group Entity is Null");
				
				String portFolioName = entity.getPortfolioName();
				String portFolioRegion = entity.getPortfolioGroupRegion();
				
				Region portfolioGroupRegion = CacheFactory.getAnyInstance().getRegion("/RV/PortfolioGroup");
				
				Iterator iter = portfolioGroupRegion.keySet().iterator();
				while (iter.hasNext()) {
					int id = (Integer)iter.next();	
					PortfolioGroupEntity portGroupEntity = (PortfolioGroupEntity)portfolioGroupRegion.get(id);
					
					Set<PortfolioEntity> portfolioSet = portGroupEntity.getPortfolioSet();
				
					for(PortfolioEntity portfolio : portfolioSet) {
						if(portfolio.getPortfolioRegion().trim().equalsIgnoreCase(portFolioRegion) && 
								portfolio.getPortfolioName().trim().equalsIgnoreCase(portFolioName)) {
								cge = portfolio.getCriteriaGroup();	
						}
					}
				}
			}
			
			SelectResults keyResults = null;

			boolean trade = false;
			boolean localMode = true;
			
			// A region path containing "Trade" anywhere turns on the trade handling below.
			if (entity.getPortfolioGroupRegion().contains("Trade"))
				trade = true;
			
			Region dataRegion = CacheFactory.getAnyInstance().getRegion(entity.getPortfolioGroupRegion());
		
			String queryStrForKeys = getAggOQL(cge, keyFields, keyFieldTypes);
			log.info("[NEW REQUEST][QUERY]"+"["+"Select * from "+entity.getPortfolioGroupRegion()+".keySet "+"k WHERE "	+queryStrForKeys+"]");
			
			// A region with a pool name is queried through Region.query; otherwise the local
			// cache's QueryService runs the query.
			if(dataRegion.getAttributes().getPoolName()!=null)
				localMode = false;
			
			log.info("LOCAL :"+localMode);

			// Trade regions without QUERYDETAILS query the /DETAILS subregion, and other regions
			// query the keySet of the region itself. In both cases each result is read below as a
			// list of key field values.
			String queryToRun = "Select * from "+entity.getPortfolioGroupRegion()+((trade && queryDetails==null)?"/DETAILS":".keySet ")+" k WHERE " + queryStrForKeys;

			if(localMode) {
				keyResults = (SelectResults) dataRegion.getCache().getQueryService().newQuery(queryToRun).execute();
			} else {
				keyResults = dataRegion.query(queryToRun);
			}
				
			// In trade mode each result row is cut down to the natural fields, in NATFIELDS order,
			// and those lists replace the results. For example, keyFields [A, ValidD, B,
			// ValuationJobId] with natFields [ValidD, ValuationJobId] give positions [1, 3],
			// turning row [a, 100, b, 7] into [100, 7].
			if (trade && queryDetails==null) {
				log.info("REPLINE TRADE QUERY");
				int[] natPositions = new int[natFields.size()];
				int j = 0;
				for(String natField:(Iterable<String>) natFields) {
					natPositions[j++] = keyFields.indexOf(natField);
				}

				ArrayList natKeyList = new ArrayList(0);
				for(Object key:keyResults) {
					ArrayList row = (ArrayList) key;
					ArrayList natKey = new ArrayList(0);
					
					for(int i = 0;i<natPositions.length;i++) {
						natKey.add(row.get(natPositions[i]));
					}
					
					natKeyList.add(natKey);
				}			
				
				keyResults.clear();
				keyResults.addAll(natKeyList);

				// The date and job id positions are recomputed against natFields because the rows
				// now hold only natural fields; in the example above they become 0 and 1.
				vDIndex 		= natFields.indexOf("RDSValuationContext:ValidD");
				vIdIndex 		= natFields.indexOf("RDSValuationContext:ValuationJobId");
			} 

			log.info("[NEW REQUEST][KEY QUERY-EXE]"+"["+keyResults.size()+"]["+(System.currentTimeMillis()-t)+"]");

			
			if(keyResults.size()!=0) {
				t = System.currentTimeMillis();
				// latestVidMap maps each job id to a TreeMap from valid date to the keys with that
				// date, both read as Long, so each TreeMap's last key is that job's newest date.
				HashMap latestVidMap = new HashMap();
				Long vidKey		= null;
				Long valDateKey = null;
				TreeMap vIdMap = null;
				ArrayList arr   = null;
				
				// group keys by valuation job id, then by valid date
				for(Object key:keyResults) {
					
					valDateKey	= (Long)((ArrayList)key).get(vDIndex);
					vidKey 		= (Long)((ArrayList)key).get(vIdIndex);
					if(latestVidMap.containsKey(vidKey)) {
						vIdMap = (TreeMap)latestVidMap.get(vidKey);

						if(vIdMap.containsKey(valDateKey)) {
							((ArrayList)vIdMap.get(valDateKey)).add(key);
						} else {
							arr = new ArrayList(0);
							arr.add(key);
							vIdMap.put(valDateKey,arr);
						}

						latestVidMap.put(vidKey,vIdMap);
					} else {
						vIdMap = new TreeMap();
						arr = new ArrayList(0);
						arr.add(key);
						vIdMap.put(valDateKey,arr);
						latestVidMap.put(vidKey,vIdMap);
					}
				}
				
				ArrayList latestKeys = new ArrayList();
				
				// keep only the keys of the latest valid date per job id
				for(Map.Entry e:(Set<Map.Entry>)latestVidMap.entrySet()) {
					latestKeys.addAll((Collection)((TreeMap)e.getValue()).get(((TreeMap)e.getValue()).lastKey()));
				}
					
				log.info("[NEW REQUEST][LATEST KEY]"+"["+latestKeys.size()+"]["+(System.currentTimeMillis()-t)+"]");

				// Above 50000 latest keys the request is answered with ERROR before any values are
				// fetched.
				if(latestKeys.size()>50000) {
					response.setStatus("ERROR");
					response.setMessage("Query Result Count("+latestKeys.size()+") exceeds limit("+50000+"). Please narrow your lookup");
					results.setDataObject(response);
					return results;
				}
				
				t = System.currentTimeMillis();
				Map dataMap 		= new HashMap();
				// Keys are passed to getAll in batches formed by PBArrayBatchEnumerator with size
				// 5000, and each batch's key-to-value map is merged into dataMap.
				PBArrayBatchEnumerator keyBatches 			= new PBArrayBatchEnumerator(latestKeys,5000);
				ArrayList keyBatch				= null;
						
				while (keyBatches.hasMoreElements()) {
					keyBatch = (ArrayList) keyBatches.nextElement();
					log.info("GETALL FROM REGION-START");
					dataMap.putAll(dataRegion.getAll(keyBatch));
					log.info("GETALL FROM REGION-DONE");
				}					
				
				log.info("[NEW REQUEST][DATA QUERY-EXE]"+"["+dataMap.size()+"]["+(System.currentTimeMillis()-t)+"]");

				// Each requested field id becomes its position in OBJFIELDS, so every record lists
				// its values in the same order as results_keys.
				ArrayList resultField = new ArrayList(entity.getQuery().getFieldIdSet());
				log.info(objFields);
				
				ArrayList fieldPositions = new ArrayList(0);
				for (Object field:resultField) {
					fieldPositions.add(objFields.indexOf(field));
					log.info(objFields.indexOf(field)+":"+field);
				}
				
				results_keys.addAll(resultField);
				
				ArrayList record = null;
				for (Object value:dataMap.values()) {
					record= new ArrayList(fieldPositions.size());
					// Trade values are already the field list, while other regions store
					// HAggDataEntity values whose getPVal list is indexed by the same positions.
					ArrayList basicFieldsValues	= trade?(ArrayList) value:((HAggDataEntity) value).getPVal();
					
					for(Integer position:(ArrayList<Integer>)fieldPositions) {
						record.add(basicFieldsValues.get(position));	
					}

					results_data.add(record);
				}

				log.info("RETURN ROWS["+results_data.size()+"]");

				// The working collections are emptied once results_data is built; the rows in
				// results_data are new lists and do not depend on them.
				dataMap.clear();
				dataMap = null;
				keyResults.clear();
				latestVidMap.clear();
				latestKeys.clear();
				vIdMap = null;
				arr = null;
			} else {
				// The database is used only when the key query found nothing and the propUtil
				// bean's app.use.db property equals "true"; otherwise an empty SUCCESS response
				// follows.
				Properties pu = (Properties) RVPersistenceHelper.getAppContext().getBean("propUtil");
				String dbUse = pu.getProperty("app.use.db");
				ResponseEntity dbResponse = null; 	
				
				if(results_data.size()==0 && dbUse!=null && dbUse.equals("true")) {
					
					String validDate = null;
					log.info("Getting requested data from db...");
					entity.getQuery().setCriteriaGroup(cge); // the portfolio's criteria when the request has none
					
					log.debug("re before size="+ entity.getQuery().getCriteriaGroup().getCriteriaSet().size());
		
					// The ValidD criterion is removed, and its first value is passed on as
					// validDate; any RDSResult ERRORCOUNT criterion is dropped too. Removal goes
					// through the iterator, so the criteria group object itself loses these
					// entries.
					Iterator iter = entity.getQuery().getCriteriaGroup().getCriteriaSet().iterator();
					while (iter.hasNext()) {
						CriteriaEntity ce = (CriteriaEntity)iter.next();
						
						if (ce.getEntityName().equals("RDSValuationContext") && ce.getFieldName().equals("ValidD")) {
							Iterator iter2 = ce.getFieldValueSet().iterator();
							while (iter2.hasNext()) {
								validDate = (String)iter2.next();
								break;
							}
							
							iter.remove();
						} else if (ce.getEntityName().equals("RDSResult") && ce.getFieldName().equals("ERRORCOUNT")){
							iter.remove();
						}
					}
					
					log.debug("re after size="+ entity.getQuery().getCriteriaGroup().getCriteriaSet().size());
					
					String businessName = System.getProperty("BUSINESS_NAME");
					log.info("Business Name=" + businessName);
					try {
						dbResponse = RVPersistenceHelper.getRVService().getRegionData(entity,validDate,businessName,objFields, fieldTypes);
						results_keys = dbResponse.getResultsKey();
						results_data = dbResponse.getResults();
						log.info("Data returned from db. size=" + results_data.size());
					} catch (Exception e) {
						// A failed database call still answers SUCCESS, with a support message and
						// no results.
						response.setStatus("SUCCESS");
						response.setMessage("No Data Available. Please contact Support.");
						results.setDataObject(response);
						e.printStackTrace();
						return results;
					}
					dbResponse.print();
				} 
			}
				
			response.setStatus("SUCCESS");
			response.setResultsKey(results_keys);
			response.setResults(results_data);
			
			results.setDataObject(response);
		
		} catch(Exception e) {	
			e.printStackTrace();
			response.setMessage(e.getMessage());
			results.setDataObject(response);	
		}
		
		// The elapsed time since receipt is logged only for requests that reach this point; the
		// early returns above skip it.
		log.error("[TIMING]:"+(System.currentTimeMillis()-start));
		log.info("Response Created ["+entity.getRequestId()+"]");
		return results;
	}
}
