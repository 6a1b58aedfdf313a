/*
 * Consumes continuous-query events for child rows from consBuf, groups them by valuation context
 * and rolls them up into parent records. pProps names the parent key, object and aggregate fields,
 * while cProps describes the layout of the child row. The constructor turns every field name into
 * a position within the child row once, and run uses those positions to cut each row into parent
 * key, parent object, child natural key and aggregate values. Rows that share a parent key within
 * one batch are merged through aggregateObjects, and each child's counts are attached as view
 * details. Every batch is put onto prodBuf as one LocalDataEntity2, together with a map from each
 * child natural key back to its parent key, and the loop runs until the thread is interrupted.
 */
package pb.db.cqseed;

import com.gemstone.gemfire.cache.query.CqEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import pb.db.types.LocalDataEntity2;
import pb.entities.HAggDataEntity;
import pb.entities.HRerunEntity;
import pb.entities.HViewDetailEntity;

public class CqLocalUpdateHProcess implements Runnable {

    static Logger log = Logger.getLogger(CqLocalUpdateHProcess.class.getName());
    private List<String> pObjFieldList = null; //From Parent
    private List<String> pAggFieldList = null; //List of parent Fields to be aggregated
    private List<String> pKeyFieldList = null; //From Parent
    private List<String> cObjFldList = null;
    private List<String> cNkFldList = null;
    /**
     * Positions of the aggregate fields inside the parent object list, used by aggregateObjects; a
     * name missing from the parent objFields gives -1.
     */
    private List<Integer> pAggFieldIdx = null;
    Properties pProps = null;
    Properties cProps = null;
    ArrayBlockingQueue<LocalDataEntity2> prodBuf = null;
    ArrayBlockingQueue<CqEvent> consBuf = null;
    /**
     * Positions within a child row of the parent key fields, parent object fields, child natural
     * key fields and aggregate fields, in the order of their property lists; -1 marks a name the
     * child objFields lacks.
     */
    int[] pKeyFldArr;
    int[] pObjFldArr;
    int[] cNkFldArr;
    int[] cAggrFldArr;
    int countIdx;//RDSResult:COUNT
    int errCntIdx; //RDSResult:ERRORCOUNT
    int trdErrCntIdx; //RDSResult:TRADEERRORCOUNT
    int cValCtxIdx; //RDSValuationContext:RDSI
    int pValCtxIdx; //RDSValuationContext:RDSI

    int cCountIdx = -1;//RDSResult:COUNT
    int cErrCntIdx = -1; //RDSResult:ERRORCOUNT
    int cTrdErrCntIdx = -1; //RDSResult:TRADEERRORCOUNT

    String regionType = null;
    /**
     * True for the ISSUER or CPTY region types (case ignored); it decides whether event values are
     * raw row lists or HAggDataEntity wrappers.
     */
    boolean isChild = false;
    /**
     * Position of RDSResult:RVUID in the child row, or -1 when the child has no such field, in
     * which case view details carry -1 as rvUID.
     */
    int cRvUID = -1;
    int cMTMIdx = -1; //RDSResult:MTM

    public CqLocalUpdateHProcess(ArrayBlockingQueue<CqEvent> consBuf, ArrayBlockingQueue<LocalDataEntity2> prodBuf, Properties pProps, Properties cProps) {

        this.pProps = pProps;
        this.cProps = cProps;

        this.consBuf = consBuf;
        this.prodBuf = prodBuf;

        // Each property is split on commas with no trimming, so a space after a comma becomes part
        // of the next field name and that name will not be found.
        pObjFieldList = new ArrayList<String>(Arrays.asList(pProps.getProperty("objFields").split(",")));
        pAggFieldList = new ArrayList<String>(Arrays.asList(pProps.getProperty("aggFields").split(",")));
        pAggFieldIdx = new ArrayList(0);
        pKeyFieldList = new ArrayList<String>(Arrays.asList(pProps.getProperty("keyFields").split(",")));

        for (String field : pAggFieldList) {
            pAggFieldIdx.add(pObjFieldList.indexOf(field));
        }
        pValCtxIdx = pObjFieldList.indexOf("RDSValuationContext:RDSI");

        cObjFldList = new ArrayList<String>(Arrays.asList(cProps.getProperty("objFields").split(",")));
        cNkFldList = new ArrayList<String>(Arrays.asList(cProps.getProperty("naturalKeyFields").split(",")));
        cRvUID = cObjFldList.indexOf("RDSResult:RVUID");
        cCountIdx = cObjFldList.indexOf("RDSResult:COUNT");
        cErrCntIdx = cObjFldList.indexOf("RDSResult:ERRORCOUNT");
        cTrdErrCntIdx = cObjFldList.indexOf("RDSResult:TRADEERRORCOUNT");
        cValCtxIdx = cObjFldList.indexOf("RDSValuationContext:RDSI");
        cMTMIdx = cObjFldList.indexOf("RDSResult:MTM");
        int i = 0;

        pKeyFldArr = new int[pKeyFieldList.size()];
        pObjFldArr = new int[pObjFieldList.size()];

        for (String field : pKeyFieldList) {
            // Example: keyFields=A,B with child objFields=X,B,A gives pKeyFldArr {2,1}.
            pKeyFldArr[i++] = cObjFldList.indexOf(field);
        }
        i = 0;
        for (String field : pObjFieldList) {
            pObjFldArr[i++] = cObjFldList.indexOf(field);
        }
		/* Child natural key fields */
        cNkFldArr = new int[cNkFldList.size()];
        int cKeyIdx = 0;
        for (String field : cNkFldList) {
            cNkFldArr[cKeyIdx++] = cObjFldList.indexOf(field);
        }
        cAggrFldArr = new int[pAggFieldList.size()];
        int cAggIdx = 0;
        for (String field : pAggFieldList) {
            cAggrFldArr[cAggIdx++] = cObjFldList.indexOf(field);
        }

        // REGION_TYPE must be set as a system property; when it is absent getProperty returns null
        // and the next line throws NullPointerException.
        regionType = System.getProperty("REGION_TYPE");
        isChild = regionType.equalsIgnoreCase("ISSUER") || regionType.equalsIgnoreCase("CPTY");

    }

    public void run() {
        ArrayList currentTradeObj = null;
        ArrayList currObj = null;
        ArrayList<Object> pObjVals = null;
        ArrayList<Object> aggVals = null;
        long lastValCtx = -1;
        HAggDataEntity runEntity = null;
        ArrayList aggArray = null;
        ArrayList childKeyArray = null;

        ArrayList<Object> nkVals = null;
        ArrayList<Object> pKeyVals = null;
        
        Map<ArrayList, ArrayList> localMap = new TreeMap<ArrayList, ArrayList>();
        long ctxTime = -1;
        while (true) {
            int aggRecords = 0;
            try {
                List<CqEvent> eventList = new ArrayList<CqEvent>(0);
                TreeMap<Long, ArrayList<HashMap>> localEvents = new TreeMap<Long, ArrayList<HashMap>>();
                HashMap<ArrayList, ArrayList> assocEvents;
                ArrayList<HashMap> contextBatches;

                log.info("Waiting for events in LocalUpdate...");
                // take blocks until one event arrives; when events are already waiting, drainTo
                // moves all of them at once so a burst is handled in one pass.
                if (consBuf.isEmpty()) {
                    eventList.add(consBuf.take());
                } else {
                    consBuf.drainTo(eventList);
                }
                Long currContext;
                ArrayList newValue;

                for (CqEvent tradeEvent : eventList) {
                    pObjVals = null;
                    currContext = -1l;
                    newValue = null;
                    contextBatches = null;
                    // Issuer and Cpty events carry the raw row, others carry an aggregated entity
                    newValue = isChild ? (ArrayList) tradeEvent.getNewValue() : ((HAggDataEntity) tradeEvent.getNewValue()).getPVal();

                    // The valuation context at cValCtxIdx must be a Long; it keys the TreeMap, so
                    // contexts are later processed in ascending order.
                    currContext = (Long) newValue.get(cValCtxIdx);
                    log.debug("SKEY: " + currContext + ":" + tradeEvent.getKey() + ":" + newValue.get(cMTMIdx));
                    if (localEvents.containsKey(currContext)) {
                        contextBatches = localEvents.get(currContext);
                    } else {
                        contextBatches = new ArrayList<>(0);
                    }

                    HashMap currentBatch = null;

                    // A key already present in the batch starts a new batch at the head of the list
                    if (contextBatches.size() == 0) {
                        currentBatch = new HashMap(0);
                        contextBatches.add(0, currentBatch);
                    } else {
                        // Only the last batch in the list, the oldest, is checked and filled, so
                        // every other batch holds a single event. Example: keys A, A, B, A give
                        // [{A}, {A}, {A,B}] with the newest at index 0, and reading from the end
                        // replays each key's events in arrival order.
                        currentBatch = contextBatches.get(contextBatches.size() - 1);
                        if (currentBatch.containsKey(tradeEvent.getKey())) {
                            currentBatch = null;
                        }

                    }
                    if (currentBatch == null) {
                        currentBatch = new HashMap(0);
                        contextBatches.add(0, currentBatch);
                    }
                    currentBatch.put(tradeEvent.getKey(), newValue);
                    localEvents.put(currContext, contextBatches);
                }


                log.info("START AGGREGATION Number of Events Fetched [" + eventList.size() + "]");

                /*
                  Per valuation context, child rows sharing the same parent key are
                  aggregated on the aggregate fields, and each child's counts are kept
                  as a view detail of the parent record.
                 */
                for (Map.Entry<Long, ArrayList<HashMap>> contextEventMap : localEvents.entrySet()) {
                    log.info("START AGGREGATION VALCTX[" + contextEventMap.getKey() + "] Number of Trades batch Fetched [" + contextEventMap.getValue().size() + "]");
                    ArrayList pKey = null;
                    ArrayList<HashMap> boundedEvents = contextEventMap.getValue();
                    //Oldest batches sit at the end of the list
                    for (int eIdx = (boundedEvents.size() - 1); eIdx >= 0; eIdx--) {
                        assocEvents = boundedEvents.get(eIdx);
                        // aggregateMap and backtrackingMap are fresh for each batch, so rows only
                        // merge with rows of the same batch and each batch yields its own output
                        // entity.
                        HashMap aggregateMap = new HashMap<>();
                        HashMap backtrackingMap = new HashMap<>();

                        long childRvUID = -1;

                        ctxTime = System.currentTimeMillis();
                        log.info("START AGGREGATION VALCTX[" + contextEventMap.getKey() + "] Number of Trades Fetched [" + assocEvents.size() + "]");
                        for (Map.Entry<ArrayList, ArrayList> currEvent : assocEvents.entrySet()) {
                            childRvUID = -1;
							/* Copy to data entity
							 * child Key
							 * Child Object
							 * Parent Object
							 */
                            currObj = currEvent.getKey();
                            currentTradeObj = currEvent.getValue();

                            log.debug("PKEY: " + contextEventMap.getKey() + ":" + currObj + ":" + currentTradeObj.get(cMTMIdx));

                            pKeyVals = new ArrayList<>(0);
                            pObjVals = new ArrayList<>(0);
                            nkVals = new ArrayList<>(0);
                            aggVals = new ArrayList<>(0);
                            // pKeyVals has the same length and order for every row, so rows with
                            // equal parent key values give equal lists, which is what lets them
                            // match as HashMap keys.
                            for (int k = 0; k < pKeyFieldList.size(); k++) {
                                pKeyVals.add(currentTradeObj.get(pKeyFldArr[k]));
                            }
                            for (int k = 0; k < pObjFieldList.size(); k++) {
                                pObjVals.add(currentTradeObj.get(pObjFldArr[k]));
                            }
                            for (int k = 0; k < cNkFldList.size(); k++) {
                                nkVals.add(currentTradeObj.get(cNkFldArr[k]));
                            }
                            for (int k = 0; k < cAggrFldArr.length; k++) {
                                aggVals.add(currentTradeObj.get(cAggrFldArr[k]));
                            }
							/*Force the object to have valctxt*/
                            pObjVals.set(pValCtxIdx, contextEventMap.getKey());
                            int count = (int) currentTradeObj.get(cCountIdx);
                            int errCount = (int) currentTradeObj.get(cErrCntIdx);
                            int trdErrCount = (int) currentTradeObj.get(cTrdErrCntIdx);

                            // A later row with the same parent key picks up the entity and detail
                            // list stored by the earlier one.
                            if (aggregateMap.containsKey(pKeyVals)) {
                                runEntity = (HAggDataEntity) aggregateMap.get(pKeyVals);
                                childKeyArray = runEntity.getCKeyList();
                            } else {
                                runEntity = null;
                            }

                            if (cRvUID != -1) {
                                log.debug("Child record id=" + currentTradeObj.get(cRvUID) + ":" + count + ":" + errCount + ":" + trdErrCount);
                                // The RVUID value must be a Long for this cast to succeed.
                                childRvUID = (long) currentTradeObj.get(cRvUID);
                            } else {
                                log.debug("Child Counts=" + count + ":" + errCount + ":" + trdErrCount);
                            }


                            HViewDetailEntity vDetailEntity = new HViewDetailEntity().
                                    setChildKey(currObj).
                                    setRvUID(childRvUID).
                                    setCount(count).
                                    setErrCount(errCount).
                                    setTrdErrCount(trdErrCount);
                            if ((runEntity != null) && (runEntity.getPVal().size() > 0)) {
                                // aggregateObjects changes the stored parent list in place and
                                // returns it, so pObjVals then refers to that list, now holding
                                // the merged values.
                                pObjVals = aggregateObjects(pObjVals, runEntity.getPVal(), true, pAggFieldIdx);
                                aggRecords++;
                            } else
                                childKeyArray = new ArrayList<>(0);

                            // The view detail is appended in both cases, so a parent entity lists
                            // one detail per child row merged into it.
                            childKeyArray.add(vDetailEntity);

                            runEntity = new HAggDataEntity(pObjVals, childKeyArray);
                            aggregateMap.put(pKeyVals, runEntity);
                            // Maps the child natural key to its parent key, child key and
                            // aggregate values; a natural key repeated within the batch keeps only
                            // its last row.
                            backtrackingMap.put(nkVals, new HRerunEntity(pKeyVals, currObj, aggVals));
                        }

                        log.debug("END AGGREGATION. TIME[" + (System.currentTimeMillis() - ctxTime) + "]");
                        log.debug("Aggregated records=" + aggRecords);
                        // put blocks while prodBuf is full, holding back the next batch until the
                        // consumer catches up; only the parent-value and natural-key maps are
                        // filled, the other three are null.
                        prodBuf.put((new LocalDataEntity2().setPKpV(aggregateMap).setPKcK(null).setCNKcAg(backtrackingMap).setCNKpK(null).setCNKcK(null)));
                        // The batch and, after the loop, the context's list are cleared once they
                        // are handed off; the maps sent to prodBuf are separate objects and are
                        // not touched by this.
                        assocEvents.clear();
                    }
                    contextEventMap.getValue().clear();
                }
                localEvents.clear();
                eventList.clear();
            } catch (Exception ex) {
                // Any other exception is printed and the loop goes back to waiting; events drained
                // but not yet processed in this pass are not put back on consBuf.
                ex.printStackTrace();
                // An InterruptedException, for example from take or put, ends run and so the
                // thread.
                if (ex instanceof InterruptedException) return;
            }
        }
    }

    /**
     * Merges pVal into cVal at each index in fieldIndex, changing cVal in place and returning it,
     * or returning null when the two lists differ in length. Values must be Doubles, and a null on
     * either side leaves that field unchanged.
     */
    private ArrayList<Object> aggregateObjects(ArrayList<Object> pVal, ArrayList<Object> cVal, boolean add, List<Integer> fieldIndex) {

        if (pVal.size() != cVal.size()) {
            return null;
        }

        for (int fIdx : fieldIndex) {
            Double currentValue = (Double) cVal.get(fIdx);
            Double insertValue = (Double) pVal.get(fIdx);

            if ((currentValue != null) && (insertValue != null)) {
                // A new value of 0 or Double.MAX_VALUE is skipped and a current value of 0 or
                // MAX_VALUE is replaced; otherwise add picks sum or difference. Example: current
                // 5.0 with new 3.0 gives 8.0, and current 0.0 with new 3.0 gives 3.0.
                if ((insertValue == 0) || (insertValue == Double.MAX_VALUE)) {
                    continue;
                } else if ((currentValue == 0) || (currentValue == Double.MAX_VALUE)) {
                    cVal.set(fIdx, insertValue);
                } else if (add) {
                    cVal.set(fIdx, (currentValue + insertValue));
                } else {
                    cVal.set(fIdx, (currentValue - insertValue));
                }


            } //End of IF
        } //End of for loop
        return cVal;

    }

    private void print(int[] pKeyFldArr, String name) {
        System.out.print(name + "=[");
        for (Integer logVal : pKeyFldArr) {
            System.out.print("'" + logVal + "',");
        }
        System.out.print("]\n");
    }


}
