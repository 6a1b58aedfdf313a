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
import java.util.Set;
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
      ResponseEntity entity = new ResponseEntity();
      entity.setResponseId(requestEntity.getRequestId());
      long startTime = System.currentTimeMillis();

      log.info("[NEW REQUEST][RECEIVED] [" + requestEntity.getRequestId() + "]");

      try {
         Region definition = CacheFactory.getAnyInstance().getRegion(requestEntity.getPortfolioGroupRegion() + "/DEFINITION");
         ArrayList objFieldArrayList = (ArrayList) definition.get("OBJFIELDS");
         ArrayList objDimFieldArrayList = (ArrayList) definition.get("KEYFIELDS");
         ArrayList natFieldsArrayList = (ArrayList) definition.get("NATFIELDS");
         ArrayList fieldType = (ArrayList) definition.get("FIELDTYPE");
         ArrayList objTimeDimFieldList = new ArrayList(objDimFieldArrayList.size());

         String keyField;
         Iterator iterator;
         for (iterator = objDimFieldArrayList.iterator(); iterator.hasNext(); objTimeDimFieldList.add(fieldType.get(objFieldArrayList.indexOf(keyField)))) {
            keyField = (String) iterator.next();
         }

         int validDIndex = objDimFieldArrayList.indexOf("RDSValuationContext:ValidD");
         int jobIdIndex = objDimFieldArrayList.indexOf("RDSValuationContext:ValuationJobId");
         CriteriaGroupEntity criteriaGroup = requestEntity.getQuery().getCriteriaGroup();
         if (null == criteriaGroup || criteriaGroup.getCriteriaSet().size() == 0) {
            log.info("Criteria Group Entity is Null");
            String portfolioName = requestEntity.getPortfolioName();
            String portfolioGroupRegion = requestEntity.getPortfolioGroupRegion();

            // Fall back to the criteria of the matching portfolio
            Region portfolioGroups = CacheFactory.getAnyInstance().getRegion("/RV/PortfolioGroup");
            for (iterator = portfolioGroups.keySet().iterator(); iterator.hasNext();) {
               Integer groupKey = (Integer) iterator.next();
               PortfolioGroupEntity portfolioGroup = (PortfolioGroupEntity) portfolioGroups.get(Integer.valueOf(groupKey.intValue()));
               Iterator portfolioIterator = portfolioGroup.getPortfolioSet().iterator();

               while (portfolioIterator.hasNext()) {
                  PortfolioEntity portfolio = (PortfolioEntity) portfolioIterator.next();
                  if (portfolio.getPortfolioRegion().trim().equalsIgnoreCase(portfolioGroupRegion) && portfolio.getPortfolioName().trim().equalsIgnoreCase(portfolioName)) {
                     criteriaGroup = portfolio.getCriteriaGroup();
                  }
               }
            }
         }

         SelectResults keyResults = null;
         Region groupRegion = CacheFactory.getAnyInstance().getRegion(requestEntity.getPortfolioGroupRegion());
         String aggOQL = this.getAggOQL(criteriaGroup, objDimFieldArrayList, objTimeDimFieldList);
         log.info("[NEW REQUEST][QUERY][Select * from " + requestEntity.getPortfolioGroupRegion() + ".keySet k WHERE " + aggOQL + "]");
         try {
            QueryService queryService = groupRegion.getCache().getQueryService();
            String queryString = "Select * from " + requestEntity.getPortfolioGroupRegion() + "/DETAILS" + " k WHERE " + aggOQL;
            keyResults = (SelectResults) queryService.newQuery(queryString).execute();
            int natPos = 0;
            int[] natPositions = new int[natFieldsArrayList.size()];

            for (Iterator natIterator = natFieldsArrayList.iterator(); natIterator.hasNext(); ++natPos) {
               String natField = (String) natIterator.next();
               natPositions[natPos] = objDimFieldArrayList.indexOf(natField);
            }

            ArrayList natKeyList = new ArrayList(0);
            Iterator rowIterator = keyResults.iterator();

            while (rowIterator.hasNext()) {
               ArrayList row = (ArrayList) rowIterator.next();
               ArrayList detail = new ArrayList(0);
               for (int i = 0; i < natPositions.length; ++i) {
                  detail.add(row.get(natPositions[i]));
               }
               natKeyList.add(detail);
            }

            keyResults.clear();
            keyResults.addAll(natKeyList);
            validDIndex = natFieldsArrayList.indexOf("RDSValuationContext:ValidD");
            jobIdIndex = natFieldsArrayList.indexOf("RDSValuationContext:ValuationJobId");
         } catch (Exception ex) {
            throw ex;
         }

         log.info("[NEW REQUEST][KEY QUERY-EXE][" + keyResults.size() + "][" + (System.currentTimeMillis() - startTime) + "]");
         startTime = System.currentTimeMillis();
         // Rows grouped by valuation job id, then sorted by ValidD
         HashMap jobMap = new HashMap();

         Iterator resultIterator;
         for (resultIterator = keyResults.iterator(); resultIterator.hasNext();) {
            Object dataObj = resultIterator.next();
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
               TreeMap dateMap = new TreeMap();
               ArrayList rows = new ArrayList(0);
               rows.add(dataObj);
               dateMap.put(validD, rows);
               jobMap.put(jobId, dateMap);
            }
         }
         ArrayList latestList = new ArrayList();

         Iterator entryIterator = ((Set) jobMap.entrySet()).iterator();

         while (entryIterator.hasNext()) {
            Map.Entry jobEntry = (Map.Entry) entryIterator.next();
            // Get last element of TreeMap (end of map) and add that list to "latest" list
            latestList.addAll((Collection) ((TreeMap) jobEntry.getValue()).get(((TreeMap) jobEntry.getValue()).lastKey()));
         }

         log.info("[NEW REQUEST][LATEST KEY][" + latestList.size() + "][" + (System.currentTimeMillis() - startTime) + "]");
         entity.setResults(new HashSet(latestList));

         entity.setStatus("SUCCESS");
         results.setDataObject(entity);
      } catch (Exception ex) {
         ex.printStackTrace();
         entity.setStatus("ERROR");
         entity.setMessage(ex.getMessage());
         results.setDataObject(entity);
      }
      log.info("Response Created [" + requestEntity.getRequestId() + "]");
      return results;
   }
}
