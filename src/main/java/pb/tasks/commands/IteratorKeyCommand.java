/*
 * Finds the natural keys matching the request's criteria in a group region's DETAILS sub-region
 * and keeps, for each valuation job, only the keys of its latest ValidD. When the request carries
 * no criteria, the criteria of the portfolio with the same region and name in /RV/PortfolioGroup
 * are used instead. Each query row is cut down to the NATFIELDS values, those rows are grouped by
 * ValuationJobId and ordered by ValidD, and the rows with the greatest ValidD per job are returned
 * as the result set.
 */
package pb.tasks.commands;

import com.gemstone.gemfire.addon.command.CommandResults;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.QueryService;
import com.gemstone.gemfire.cache.query.SelectResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import pb.entities.CriteriaGroupEntity;
import pb.entities.PortfolioEntity;
import pb.entities.PortfolioGroupEntity;
import pb.entities.RequestEntity;
import pb.entities.ResponseEntity;

public class IteratorKeyCommand extends BaseCommand implements Command {
   static Logger log = Logger.getLogger(IteratorKeyCommand.class.getName());

   public CommandResults execute(RequestEntity requestEntity) {
      CommandResults results = new CommandResults();
      ResponseEntity response = new ResponseEntity();
      response.setResponseId(requestEntity.getRequestId());
      long startTime = System.currentTimeMillis();

      log.info("[NEW REQUEST][RECEIVED] [" + requestEntity.getRequestId() + "]");

      try {
         Region definition = CacheFactory.getAnyInstance().getRegion(requestEntity.getPortfolioGroupRegion() + "/DEFINITION");
         ArrayList objFieldArrayList = (ArrayList) definition.get("OBJFIELDS");
         ArrayList keyFieldArrayList = (ArrayList) definition.get("KEYFIELDS");
         ArrayList natFieldsArrayList = (ArrayList) definition.get("NATFIELDS");
         ArrayList fieldType = (ArrayList) definition.get("FIELDTYPE");
         ArrayList keyFieldTypeList = new ArrayList(keyFieldArrayList.size());

         Iterator iterator;
         for (iterator = keyFieldArrayList.iterator(); iterator.hasNext();) {
            String keyField = (String) iterator.next();
            // Example: OBJFIELDS [X, Y, Z], FIELDTYPE [t0, t1, t2] and KEYFIELDS [Z, X] give key
            // types [t2, t0].
            keyFieldTypeList.add(fieldType.get(objFieldArrayList.indexOf(keyField)));
         }

         int validDIndex = keyFieldArrayList.indexOf("RDSValuationContext:ValidD");
         int jobIdIndex = keyFieldArrayList.indexOf("RDSValuationContext:ValuationJobId");
         CriteriaGroupEntity criteriaGroup = requestEntity.getQuery().getCriteriaGroup();
         // A null group or one with no criteria triggers the portfolio lookup below.
         if (null == criteriaGroup || criteriaGroup.getCriteriaSet().size() == 0) {
            log.info("Criteria Group Entity is Null");
            String portfolioName = requestEntity.getPortfolioName();
            String portfolioGroupRegion = requestEntity.getPortfolioGroupRegion();

            // Fall back to the criteria of the matching portfolio
            Region portfolioGroups = CacheFactory.getAnyInstance().getRegion("/RV/PortfolioGroup");
            for (iterator = portfolioGroups.keySet().iterator(); iterator.hasNext();) {
               Integer groupKey = (Integer) iterator.next();
               PortfolioGroupEntity portfolioGroup = (PortfolioGroupEntity) portfolioGroups.get(groupKey);
               Iterator portfolioIterator = portfolioGroup.getPortfolioSet().iterator();

               while (portfolioIterator.hasNext()) {
                  PortfolioEntity portfolio = (PortfolioEntity) portfolioIterator.next();
                  // Matching trims the stored names and ignores case; if several portfolios match,
                  // the last one visited wins, and if none matches the request's own criteria
                  // group is kept.
                  if (portfolio.getPortfolioRegion().trim().equalsIgnoreCase(portfolioGroupRegion) && portfolio.getPortfolioName().trim().equalsIgnoreCase(portfolioName)) {
                     criteriaGroup = portfolio.getCriteriaGroup();
                  }
               }
            }
         }

         SelectResults keyResults = null;
         Region groupRegion = CacheFactory.getAnyInstance().getRegion(requestEntity.getPortfolioGroupRegion());
         String aggOQL = this.getAggOQL(criteriaGroup, keyFieldArrayList, keyFieldTypeList);
         log.info("[NEW REQUEST][QUERY][Select * from " + requestEntity.getPortfolioGroupRegion() + ".keySet k WHERE " + aggOQL + "]");
         QueryService queryService = groupRegion.getCache().getQueryService();
         // Rows of DETAILS are ArrayLists in KEYFIELDS order, which is what the natural-key
         // positions below index into.
         String queryString = "Select * from " + requestEntity.getPortfolioGroupRegion() + "/DETAILS" + " k WHERE " + aggOQL;
         keyResults = (SelectResults) queryService.newQuery(queryString).execute();
         int natPos = 0;
         int[] natPositions = new int[natFieldsArrayList.size()];

         for (Iterator natIterator = natFieldsArrayList.iterator(); natIterator.hasNext(); ++natPos) {
            String natField = (String) natIterator.next();
            // Example: KEYFIELDS [A, B, C, D] and NATFIELDS [C, A] give positions [2, 0], so a row
            // [a, b, c, d] becomes [c, a].
            natPositions[natPos] = keyFieldArrayList.indexOf(natField);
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

         keyResults.clear();
         // The query results are replaced in place by the natural-key rows, so everything after
         // this line sees only NATFIELDS values.
         keyResults.addAll(natKeyList);
         // The indexes are recomputed against NATFIELDS because the rows now hold only natural
         // fields; the KEYFIELDS positions found earlier no longer apply.
         validDIndex = natFieldsArrayList.indexOf("RDSValuationContext:ValidD");
         jobIdIndex = natFieldsArrayList.indexOf("RDSValuationContext:ValuationJobId");

         log.info("[NEW REQUEST][KEY QUERY-EXE][" + keyResults.size() + "][" + (System.currentTimeMillis() - startTime) + "]");
         startTime = System.currentTimeMillis();
         // Rows grouped by valuation job id, then sorted by ValidD
         HashMap jobMap = new HashMap();

         Iterator resultIterator;
         for (resultIterator = keyResults.iterator(); resultIterator.hasNext();) {
            Object dataObj = resultIterator.next();
            // Both values are cast to Long, so ValidD and ValuationJobId must be natural fields
            // stored as Long; a missing field gives index -1 and the get throws into the catch.
            Long validD = (Long) ((ArrayList) dataObj).get(validDIndex);
            Long jobId = (Long) ((ArrayList) dataObj).get(jobIdIndex);
            if (jobMap.containsKey(jobId)) {
               TreeMap dateMap = (TreeMap) jobMap.get(jobId);
               if (dateMap.containsKey(validD)) {
                  ((ArrayList) dateMap.get(validD)).add(dataObj);
               } else {
                  ArrayList rows = new ArrayList(0);
                  rows.add(dataObj);
                  dateMap.put(validD, rows);
               }
               jobMap.put(jobId, dateMap);
            } else {
               // A TreeMap keeps each job's ValidD values in ascending order, which lets lastKey
               // pick the latest one below.
               TreeMap dateMap = new TreeMap();
               ArrayList rows = new ArrayList(0);
               rows.add(dataObj);
               dateMap.put(validD, rows);
               jobMap.put(jobId, dateMap);
            }
         }
         ArrayList latestList = new ArrayList();

         Iterator entryIterator = jobMap.entrySet().iterator();

         while (entryIterator.hasNext()) {
            Map.Entry jobEntry = (Map.Entry) entryIterator.next();
            // Get last element of TreeMap (end of map) and add that list to "latest" list
            latestList.addAll((Collection) ((TreeMap) jobEntry.getValue()).get(((TreeMap) jobEntry.getValue()).lastKey()));
         }

         log.info("[NEW REQUEST][LATEST KEY][" + latestList.size() + "][" + (System.currentTimeMillis() - startTime) + "]");
         // Wrapping in a HashSet drops duplicate natural keys; no resultsKey is set on this
         // response.
         response.setResults(new HashSet(latestList));

         response.setStatus("SUCCESS");
         results.setDataObject(response);
      } catch (Exception ex) {
         ex.printStackTrace();
         response.setStatus("ERROR");
         response.setMessage(ex.getMessage());
         results.setDataObject(response);
      }
      log.info("Response Created [" + requestEntity.getRequestId() + "]");
      return results;
   }
}
