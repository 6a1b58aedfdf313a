/*
 * Returns the requested fields of the entries in the group region whose keys are listed in the
 * request's criteria. The key set is the value set of the last criterion, and every stored value
 * is read as an ArrayList in OBJFIELDS order from the DEFINITION sub-region. Each value is
 * projected onto the requested field ids, and any exception turns the response into ERROR with the
 * exception message.
 */
package pb.tasks.commands;

import com.gemstone.gemfire.addon.command.CommandResults;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import pb.entities.CriteriaEntity;
import pb.entities.RequestEntity;
import pb.entities.ResponseEntity;

public class IteratorDataCommand extends BaseCommand implements Command {
   static Logger log = Logger.getLogger(IteratorDataCommand.class.getName());

   public CommandResults execute(RequestEntity requestEntity) {
      CommandResults results = new CommandResults();
      ResponseEntity response = new ResponseEntity();
      response.setResponseId(requestEntity.getRequestId());
      long startTime = System.currentTimeMillis();

      log.info("[NEW REQUEST][RECEIVED] [" + requestEntity.getRequestId() + "]");

      ArrayList resultsKey = new ArrayList(0);
      HashSet resultRows = new HashSet();

      try {
         ArrayList objFieldList = (ArrayList) CacheFactory.getAnyInstance().getRegion(requestEntity.getPortfolioGroupRegion() + "/DEFINITION").get("OBJFIELDS");
         Region region = CacheFactory.getAnyInstance().getRegion(requestEntity.getPortfolioGroupRegion());
         // Only the last criterion's values survive this loop, so with several criteria the
         // earlier ones are ignored.
         Iterator criteriaIterator = requestEntity.getQuery().getCriteriaGroup().getCriteriaSet().iterator();

         // The keys are the field values of the last criteria
         HashSet fieldValueSet = null;
         while (criteriaIterator.hasNext()) {
            fieldValueSet = ((CriteriaEntity) criteriaIterator.next()).getFieldValueSet();
         }

         // An empty criteria set leaves fieldValueSet null, so this line throws and the catch
         // returns an ERROR response.
         log.info("[NEW REQUEST][KEY QUERY-EXE][" + fieldValueSet.size() + "][" + (System.currentTimeMillis() - startTime) + "]");
         Map dataMap = region.getAll(fieldValueSet);
         log.info("[NEW REQUEST][DATA QUERY-EXE][" + dataMap.size() + "][" + (System.currentTimeMillis() - startTime) + "]");
         ArrayList detailList = new ArrayList(requestEntity.getQuery().getFieldIdSet());
         ArrayList fieldPositions = new ArrayList(0);
         Iterator fieldIterator = detailList.iterator();

         String field;
         while (fieldIterator.hasNext()) {
            field = (String) fieldIterator.next();
            // Example: OBJFIELDS [A, B, C] and requested [C, A] give positions [2, 0]; an unknown
            // field gives -1 and get(-1) throws into the catch.
            fieldPositions.add(Integer.valueOf(objFieldList.indexOf(field)));
            log.info(objFieldList.indexOf(field) + ":" + field);
         }

         resultsKey.addAll(detailList);
         Iterator dataIterator = dataMap.values().iterator();

         while (dataIterator.hasNext()) {
            ArrayList data = (ArrayList) dataIterator.next();
            ArrayList row = new ArrayList(fieldPositions.size());
            Iterator positionIterator = fieldPositions.iterator();
            while (positionIterator.hasNext()) {
               Integer position = (Integer) positionIterator.next();
               row.add(data.get(position.intValue()));
            }
            // resultRows is a HashSet, so entries that project to identical values become a single
            // row.
            resultRows.add(row);
         }

         log.info("RETURN ROWS[" + resultRows.size() + "]");
         // The rows keep their own references to the values, so clearing the fetched map does not
         // alter the response.
         dataMap.clear();
         response.setStatus("SUCCESS");
         response.setResultsKey(resultsKey);
         response.setResults(resultRows);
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
