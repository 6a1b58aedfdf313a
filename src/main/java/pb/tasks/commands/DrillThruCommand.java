/*
 * Answers a drill-through request by turning the request's criteria into an OQL filter over a
 * group region, collecting the child keys that match, then reading those keys from the detail
 * region and projecting the requested fields into rows. Each region's layout comes from its
 * DEFINITION sub-region, whose OBJFIELDS and FIELDTYPE lists are read as position-aligned. Regions
 * whose name contains "Trade" are queried through their DETAILS sub-region and hold plain
 * ArrayList rows; other regions hold HAggDataEntity aggregates. Error requests pair each detail
 * row with its entries in the ERROR_DETAILS region. When no key matches and app.use.db is "true",
 * rows come from the database instead.
 */
package pb.tasks.commands;

import com.gemstone.gemfire.addon.command.CommandResults;
import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;
import com.gemstone.gemfire.cache.query.SelectResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import pb.db.util.RVPersistenceHelper;
import pb.entities.CriteriaEntity;
import pb.entities.HAggDataEntity;
import pb.entities.HViewDetailEntity;
import pb.entities.RequestEntity;
import pb.entities.ResponseEntity;

public class DrillThruCommand extends BaseCommand implements Command {
   static Logger log = Logger.getLogger(DrillThruCommand.class.getName());

   /**
    * Builds a ResponseEntity and wraps it in the returned CommandResults; exceptions are caught,
    * so a results object is returned in every case.
    */
   public CommandResults execute(RequestEntity requestEntity) {
      CommandResults results = new CommandResults();
      ResponseEntity response = new ResponseEntity();
      response.setResponseId(requestEntity.getRequestId());
      long startTime = System.currentTimeMillis();

      log.info("[NEW REQUEST][RECEIVED] [" + requestEntity.getRequestId() + "]");

      // resultsKey names the columns in the same order as the values of each row; resultRows is a
      // HashSet, so two detail rows that project to identical values become one output row.
      ArrayList resultsKey = new ArrayList(0);
      HashSet resultRows = new HashSet();

      try {
         // 0 selects the aggregate path (HAggDataEntity values); 1 selects the trade path, which
         // queries the DETAILS sub-region and reads natural keys from its rows.
         int node = 0;
         if (requestEntity.getPortfolioGroupRegion().contains("Trade")) {
            node = 1;
         }

         // Retrieve the Group Region Definition details
         Region groupDefinition = CacheFactory.getAnyInstance().getRegion(requestEntity.getPortfolioGroupRegion() + "/DEFINITION");
         ArrayList objFieldArrayList = (ArrayList) groupDefinition.get("OBJFIELDS");
         ArrayList keyFieldArrayList = (ArrayList) groupDefinition.get("KEYFIELDS");
         ArrayList natFieldsArrayList = (ArrayList) groupDefinition.get("NATFIELDS");
         ArrayList fieldType = (ArrayList) groupDefinition.get("FIELDTYPE");
         ArrayList keyFieldTypeList = new ArrayList(keyFieldArrayList.size());
         Iterator keyFieldIterator = keyFieldArrayList.iterator();

         while (keyFieldIterator.hasNext()) {
            String keyField = (String) keyFieldIterator.next();
            // Maps each key field to its type through its position in OBJFIELDS, e.g. OBJFIELDS
            // [X, Y, Z], FIELDTYPE [t0, t1, t2], KEYFIELDS [Z, X] gives [t2, t0].
            keyFieldTypeList.add(fieldType.get(objFieldArrayList.indexOf(keyField)));
         }

         // The returned text is appended after WHERE in both queries below, with k as the alias.
         String aggOQL = this.getAggOQL(requestEntity.getQuery().getCriteriaGroup(), keyFieldArrayList, keyFieldTypeList);

         // Check whether error criteria have been passed
         boolean errorReq = this.isErrorReq(requestEntity.getQuery().getCriteriaGroup());
         log.info("ERROR REQ " + errorReq);

         SelectResults keyResults;
         // A set, so a child key referenced by several aggregates is fetched only once.
         HashSet childKeys = new HashSet();
         Region keyLookup = CacheFactory.getAnyInstance().getRegion(requestEntity.getPortfolioGroupRegion());

         // Query Based on Criteria
         if (node == 0) {
            log.info("[NEW REQUEST][QUERY][Select * from " + requestEntity.getPortfolioGroupRegion() + ".keySet k WHERE " + aggOQL + "]");
            // Selecting from the region's keySet returns keys, not values; the getAll that follows
            // fetches the matching aggregates in one bulk call.
            keyResults = (SelectResults) CacheFactory.getAnyInstance().getQueryService().newQuery("Select * from " + requestEntity.getPortfolioGroupRegion() + ".keySet k WHERE " + aggOQL).execute();
            log.info("[NEW REQUEST][KEY QUERY-EXE][" + keyResults.size() + "][" + (System.currentTimeMillis() - startTime) + "]");
            Map aggDataMap = keyLookup.getAll(keyResults.asList());
            log.info("[NEW REQUEST][DATA QUERY-EXE][" + aggDataMap.size() + "][" + (System.currentTimeMillis() - startTime) + "]");
            Iterator aggIterator = aggDataMap.values().iterator();
            while (aggIterator.hasNext()) {
               HAggDataEntity aggData = (HAggDataEntity) aggIterator.next();
               Iterator detailIterator = aggData.getCKeyList().iterator();
               while (detailIterator.hasNext()) {
                  HViewDetailEntity detail = (HViewDetailEntity) detailIterator.next();
                  // In an error request only details with a positive error count contribute their
                  // child key; otherwise every detail does.
                  if (errorReq && detail.getErrCount() > 0) {
                     childKeys.add(detail.getChildKey());
                  } else if (!errorReq) {
                     childKeys.add(detail.getChildKey());
                  }
               }
            }
         } else { // Trade Specific
            log.info("DRILL THRU TRADE QUERY");
            log.info("[NEW REQUEST][QUERY][TRADE][Select * from " + requestEntity.getPortfolioGroupRegion() + "/DETAILS" + " k WHERE " + aggOQL + "]");
            // Each result row is an ArrayList laid out in KEYFIELDS order, which is why
            // natural-key positions are looked up in keyFieldArrayList.
            keyResults = (SelectResults) CacheFactory.getAnyInstance().getQueryService().newQuery("Select * from " + requestEntity.getPortfolioGroupRegion() + "/DETAILS" + " k WHERE " + aggOQL).execute();
            log.info("[NEW REQUEST][KEY QUERY-EXE][" + keyResults.size() + "][" + (System.currentTimeMillis() - startTime) + "]");
            // Positions of the natural key fields within the key fields
            int[] natPositions = new int[natFieldsArrayList.size()];
            int natPos = 0;
            Iterator natIterator = natFieldsArrayList.iterator();
            while (natIterator.hasNext()) {
               // Example: KEYFIELDS [A, B, C, D] and NATFIELDS [C, A] give natPositions [2, 0], so
               // a row [a, b, c, d] yields the natural key [c, a]. A natural field missing from
               // KEYFIELDS gives -1, and row.get(-1) throws into the outer catch.
               natPositions[natPos] = keyFieldArrayList.indexOf(natIterator.next());
               ++natPos;
            }
            ArrayList natKeyList = new ArrayList(0);

            Iterator rowIterator = keyResults.iterator();
            while (rowIterator.hasNext()) {
               ArrayList row = (ArrayList) rowIterator.next();
               ArrayList natKey = new ArrayList(0);
               for (int i = 0; i < natPositions.length; ++i) {
                  natKey.add(row.get(natPositions[i]));
               }
               natKeyList.add(natKey);
            }
            // The natural-key lists are used directly as the keys of the detail region; equal
            // lists collapse in the set.
            childKeys.addAll(natKeyList);
         }

         // The limit is inclusive: 10000 keys proceed, 10001 return ERROR with no rows.
         if (childKeys.size() > 10000) {
            response.setStatus("ERROR");
            response.setMessage("Trade count(" + childKeys.size() + ") exceeds limit(" + 10000 + "). Please narrow your lookup!");
            response.setResponseId(requestEntity.getRequestId());
            results.setDataObject(response);
            return results;
         }

         // An empty key set skips the detail lookup and goes to the database fallback below.
         if (childKeys.size() != 0) {
            Region detailDefinition = CacheFactory.getAnyInstance().getRegion(requestEntity.getPortfolioDetailRegion() + "/DEFINITION");
            ArrayList detailObjFields = (ArrayList) detailDefinition.get("OBJFIELDS");
            ArrayList detailKeyFields = (ArrayList) detailDefinition.get("KEYFIELDS");
            ArrayList detailFieldType = (ArrayList) detailDefinition.get("FIELDTYPE");
            ArrayList detailKeyFieldTypes = new ArrayList(detailKeyFields.size());
            Iterator detailKeyIterator = detailKeyFields.iterator();
            while (detailKeyIterator.hasNext()) {
               String detailObj = (String) detailKeyIterator.next();
               detailKeyFieldTypes.add(detailFieldType.get(detailObjFields.indexOf(detailObj)));
            }

            long detailStartTime = System.currentTimeMillis();
            int detailNode = 0;
            // Same "Trade" rule as for the group region: 1 means the detail values are plain
            // ArrayList rows, 0 means HAggDataEntity whose getPVal holds the row.
            if (requestEntity.getPortfolioDetailRegion().contains("Trade")) {
               detailNode = 1;
            }

            Map detailDataMap = CacheFactory.getAnyInstance().getRegion(requestEntity.getPortfolioDetailRegion()).getAll(childKeys);
            log.info("[NEW REQUEST][DATA QUERY-EXE][" + detailDataMap.size() + "][" + (System.currentTimeMillis() - detailStartTime) + "]");
            // Copy of the requested field ids; its iteration order fixes the column order in the
            // non-error path.
            ArrayList detailArray = new ArrayList(requestEntity.getQuery().getFieldIdSet());

            if (errorReq) {
               ArrayList nonErrorFields = new ArrayList(0);
               ArrayList errorFields = new ArrayList(0);
               Iterator fieldIterator = detailArray.iterator();

               String field;
               while (fieldIterator.hasNext()) {
                  field = (String) fieldIterator.next();
                  // Fields prefixed RDSErrorDetail are read from error rows; all other fields are
                  // read from the detail row.
                  if (field.startsWith("RDSErrorDetail")) {
                     errorFields.add(field);
                  } else {
                     nonErrorFields.add(field);
                  }
               }

               ArrayList nonErrorPositions = new ArrayList(0);
               fieldIterator = nonErrorFields.iterator();
               while (fieldIterator.hasNext()) {
                  field = (String) fieldIterator.next();
                  nonErrorPositions.add(Integer.valueOf(detailObjFields.indexOf(field)));
                  log.info("NonErrorField : [" + detailObjFields.indexOf(field) + "][" + field + "]");
               }

               ArrayList errorPositions = new ArrayList(0);
               fieldIterator = errorFields.iterator();
               while (fieldIterator.hasNext()) {
                  field = (String) fieldIterator.next();
                  // Positions come from errorColumns rather than detailObjFields because they
                  // index into the error rows read below.
                  errorPositions.add(Integer.valueOf(errorColumns.indexOf(field)));
                  log.info("ErrorField : [" + errorColumns.indexOf(field) + "][" + field + "]");
               }

               // Columns always list non-error fields first and error fields after, whatever the
               // requested order, matching how each row is assembled below.
               resultsKey.addAll(nonErrorFields);
               resultsKey.addAll(errorFields);

               Region errorRegion = CacheFactory.getAnyInstance().getRegion(requestEntity.getPortfolioDetailRegion() + "/ERROR_DETAILS");
               // If the ERROR_DETAILS region does not exist yet, it is obtained through RegionUtil
               // with local scope and the default data policy, so getAll below has a region to
               // call.
               if (errorRegion == null) {
                  errorRegion = RegionUtil.getRegion(requestEntity.getPortfolioDetailRegion() + "/ERROR_DETAILS", Scope.LOCAL, DataPolicy.DEFAULT, null);
               }

               log.info("Got the Region [" + errorRegion.getName() + "]");
               Map errorDataMap = errorRegion.getAll(childKeys);
               log.info("Got the Error Data for all the Key Size [" + errorDataMap.size() + "]");

               Iterator keyIterator = detailDataMap.keySet().iterator();
               while (keyIterator.hasNext()) {
                  Object key = keyIterator.next();
                  // detailNode chooses how the stored value is unwrapped into its value list.
                  ArrayList detailRow = detailNode != 0 ? (ArrayList) detailDataMap.get(key) : ((HAggDataEntity) detailDataMap.get(key)).getPVal();
                  ArrayList nonErrorValues = new ArrayList();
                  Iterator positionIterator = nonErrorPositions.iterator();
                  while (positionIterator.hasNext()) {
                     Integer position = (Integer) positionIterator.next();
                     nonErrorValues.add(detailRow.get(position.intValue()));
                  }

                  HashMap errorDetails = (HashMap) errorDataMap.get(key);
                  // Keys with no error entry produce no output row at all in an error request,
                  // even though their detail values were read.
                  if (errorDetails == null) {
                     continue;
                  }

                  // One output row per error entry of the key
                  Iterator errorIterator = errorDetails.values().iterator();
                  while (errorIterator.hasNext()) {
                     ArrayList errorRow = (ArrayList) errorIterator.next();
                     ArrayList row = new ArrayList(detailArray.size());
                     row.addAll(nonErrorValues);
                     Iterator errorPositionIterator = errorPositions.iterator();
                     while (errorPositionIterator.hasNext()) {
                        Integer position = (Integer) errorPositionIterator.next();
                        row.add(errorRow.get(position.intValue()));
                     }
                     resultRows.add(row);
                  }
               }
               // Rows already hold their values, so clearing the fetched maps here does not change
               // the response.
               errorDataMap.clear();
            } else {
               ArrayList fieldPositions = new ArrayList(0);
               Iterator details = detailArray.iterator();
               while (details.hasNext()) {
                  String field = (String) details.next();
                  // A requested field absent from OBJFIELDS maps to -1, and the get below then
                  // throws into the outer catch.
                  fieldPositions.add(Integer.valueOf(detailObjFields.indexOf(field)));
                  log.info("[" + detailObjFields.indexOf(field) + "][" + field + "]");
               }
               resultsKey.addAll(detailArray);

               details = detailDataMap.values().iterator();
               while (details.hasNext()) {
                  Object detail = details.next();
                  ArrayList detailObjArray;
                  if (detailNode != 0) {
                     detailObjArray = (ArrayList) detail;
                  } else {
                     detailObjArray = ((HAggDataEntity) detail).getPVal();
                  }

                  ArrayList row = new ArrayList(fieldPositions.size());
                  Iterator positionIterator = fieldPositions.iterator();
                  while (positionIterator.hasNext()) {
                     Integer position = (Integer) positionIterator.next();
                     row.add(detailObjArray.get(position.intValue()));
                  }

                  resultRows.add(row);
               }
            }

            log.info(resultRows.size());
            detailDataMap.clear();
            keyResults.clear();
         } else {
            // Reached when no child key matched; unless app.use.db is exactly "true", the response
            // is SUCCESS with empty rows.
            String useDB = ((Properties) RVPersistenceHelper.getAppContext().getBean("propUtil")).getProperty("app.use.db");
            if (useDB != null && useDB.equals("true")) {
               String validD = null;
               log.info("Getting requested data from db...");
               log.info("re before size=" + requestEntity.getQuery().getCriteriaGroup().getCriteriaSet().size());
               // Remove the Valuation Context Filter
               Iterator criteriaIterator = requestEntity.getQuery().getCriteriaGroup().getCriteriaSet().iterator();

               while (criteriaIterator.hasNext()) {
                  CriteriaEntity criteria = (CriteriaEntity) criteriaIterator.next();
                  // The first value of the ValidD criterion is kept and passed to the database
                  // call separately, and the criterion itself is removed from the request.
                  if (criteria.getEntityName().equals("RDSValuationContext") && criteria.getFieldName().equals("ValidD")) {
                     Iterator valueIterator = criteria.getFieldValueSet().iterator();
                     if (valueIterator.hasNext()) {
                        validD = (String) valueIterator.next();
                     }
                     // Removing through the iterator avoids a ConcurrentModificationException on
                     // the criteria set.
                     criteriaIterator.remove();
                  }
                  // Remove the Error Criteria
                  else if (criteria.getEntityName().equals("RDSResult") && criteria.getFieldName().equals("ERRORCOUNT")) {
                     criteriaIterator.remove();
                  }
               }

               log.info("re after size=" + requestEntity.getQuery().getCriteriaGroup().getCriteriaSet().size());
               // A request whose group and detail regions are the same is sent to the database as
               // type REPLINE.
               if (requestEntity.getPortfolioGroupRegion().equals(requestEntity.getPortfolioDetailRegion())) {
                  requestEntity.setRequestType("REPLINE");
               }

               Region detailDefinition = CacheFactory.getAnyInstance().getRegion(requestEntity.getPortfolioDetailRegion() + "/DEFINITION");
               ArrayList objDimFieldList = (ArrayList) detailDefinition.get("OBJFIELDS");
               ArrayList objFieldType = (ArrayList) detailDefinition.get("FIELDTYPE");

               String businessName = System.getProperty("BUSINESS_NAME");
               log.info("Business Name=" + businessName);

               ResponseEntity dbResponse;
               try {
                  // The database response supplies both the column names and the rows, replacing
                  // the empty ones built above.
                  dbResponse = RVPersistenceHelper.getRVService().getRegionData(requestEntity, validD, businessName, objDimFieldList, objFieldType);
                  resultsKey = dbResponse.getResultsKey();
                  resultRows = dbResponse.getResults();
                  log.info("Data returned from db. size=" + resultRows.size());
               } catch (Exception e) {
                  // A failed database call is reported as SUCCESS with a "No Data Available"
                  // message and no rows.
                  response.setStatus("SUCCESS");
                  response.setMessage("No Data Available. Please contact Support.");
                  results.setDataObject(response);
                  e.printStackTrace();
                  response.setResponseId(requestEntity.getRequestId());
                  return results;
               }

               // Same inclusive 10000 limit as for cache keys, applied here to the rows returned
               // by the database.
               if (resultRows.size() > 10000) {
                  response.setStatus("ERROR");
                  response.setMessage("Trade count(" + resultRows.size() + ") exceeds limit(" + 10000 + "). Please narrow your lookup!");
                  results.setDataObject(response);
                  response.setResponseId(requestEntity.getRequestId());
                  return results;
               }

               if (resultRows.size() == 0) {
                  response.setStatus("SUCCESS");
                  response.setMessage("No Data Available. Please contact Support.");
                  results.setDataObject(response);
                  response.setResponseId(requestEntity.getRequestId());
                  return results;
               }

               dbResponse.print();
            }
         }

         // Reached by both cache paths and by the database path when it returns between 1 and
         // 10000 rows.
         response.setStatus("SUCCESS");
         response.setResultsKey(resultsKey);
         response.setResults(resultRows);
         results.setDataObject(response);
      } catch (Exception ex) {
         ex.printStackTrace();
         response.setMessage(ex.getMessage());
         results.setDataObject(response);
      }
      log.info("Response Created [" + requestEntity.getRequestId() + "]");
      return results;
   }
}
