/*
 * Turns batches of continuous-query events on child records into per-parent aggregates for a
 * downstream writer. Each pass of run waits for one event when the input queue is empty, or
 * otherwise drains every queued event. It keeps the last new value per event key and projects each
 * child value into field lists using column positions computed in the constructor. Children that
 * share a parent key are folded together by aggregateObjects. Five maps are then handed on as one
 * LocalDataEntity: parent totals, parent to child keys, and natural key to aggregate values, to
 * parent key and to child key.
 */
package pb.db.cq;

import com.gemstone.gemfire.cache.query.CqEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import pb.db.types.LocalDataEntity;

public class CqLocalUpdateHProcess implements Runnable {

	static Logger log = Logger.getLogger(CqLocalUpdateHProcess.class.getName());
	private List<String> pObjFieldList = null;
	private List<String> pAggFieldList = null;
	private List<String> pKeyFieldList = null;
	private List<String> cObjFldList = null;
	private List<String> cNkFldList = null;
	/**
	 * Positions of the aggregate fields within the parent object list, used to index the projected
	 * objFlds rows.
	 */
	private List<Integer> pAggFieldIdx = null;
	Properties pProps = null;
	Properties cProps = null;
	ArrayBlockingQueue<LocalDataEntity> prodBuf = null;
	ArrayBlockingQueue<CqEvent> consBuf = null;
	/**
	 * Positions in the child objFields list of each parent key, parent object, natural key and
	 * aggregate field.
	 */
	int[] pKeyFldArr;
	int[] pObjFldArr;
	int[] cNkFldArr;
	int[] cAggrFldArr;
	int countIdx;
	int errCntIdx;
	int trdErrCntIdx;
	
	public CqLocalUpdateHProcess(ArrayBlockingQueue<CqEvent> consBuf,ArrayBlockingQueue<LocalDataEntity> prodBuf, Properties pProps, Properties cProps) {
		this.pProps=pProps;
		this.cProps=cProps;
		this.consBuf=consBuf;
		this.prodBuf=prodBuf;
		// Each property is a comma-separated list of names, so "A,B" becomes [A, B]; a missing
		// property makes getProperty return null and split throw.
		pObjFieldList=new ArrayList(Arrays.asList(pProps.getProperty("objFields").split(",")));
		pAggFieldList=new ArrayList(Arrays.asList(pProps.getProperty("aggFields").split(",")));
		pAggFieldIdx=new ArrayList<Integer>(0);
		pKeyFieldList=new ArrayList(Arrays.asList(pProps.getProperty("keyFields").split(",")));
		for(String fld:pAggFieldList) pAggFieldIdx.add(pObjFieldList.indexOf(fld));
		countIdx=pObjFieldList.indexOf("RDSResult:COUNT");
		errCntIdx=pObjFieldList.indexOf("RDSResult:ERRORCOUNT");
		trdErrCntIdx=pObjFieldList.indexOf("RDSResult:TRADEERRORCOUNT");
		cObjFldList=new ArrayList(Arrays.asList(cProps.getProperty("objFields").split(",")));
		cNkFldList=new ArrayList(Arrays.asList(cProps.getProperty("naturalKeyFields").split(",")));
		int pKeyPos=0,pObjPos=0;
		pKeyFldArr=new int[pKeyFieldList.size()];
		pObjFldArr=new int[pObjFieldList.size()];
		// Every listed field must also appear in the child objFields list; otherwise indexOf gives
		// -1, and get(-1) in run throws, which loses that pass.
		for(String fld:pKeyFieldList)
			pKeyFldArr[pKeyPos++]=cObjFldList.indexOf(fld);
		for(String fld:pObjFieldList)
			pObjFldArr[pObjPos++]=cObjFldList.indexOf(fld);
		cNkFldArr=new int[cNkFldList.size()];
		int cNkPos=0;
		for(String fld:cNkFldList)
			cNkFldArr[cNkPos++]=cObjFldList.indexOf(fld);
		cAggrFldArr=new int[pAggFieldList.size()];
		int cAggPos=0;
		for(String fld:pAggFieldList)
			cAggrFldArr[cAggPos++]=cObjFldList.indexOf(fld);
		
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void run(){
		ArrayList pKey,objFlds,cNkFlds,aggFlds,entryVal;
		ArrayList<Object> pExistingVal = null,existingVal = null;
        while(true)
        {
    		int aggregatedCount=0;
    		log.debug("Waiting for Cq events in LocalUpdate...");
	   try{
		   List<CqEvent> events=new ArrayList<CqEvent>(0);
		   HashMap<ArrayList,ArrayList> data=new HashMap<ArrayList,ArrayList>(0);
		   
			// Waits for a single event only when nothing is queued; otherwise drainTo takes
			// everything available without waiting.
			if(consBuf.isEmpty())
				events.add(consBuf.take());
			else 
				consBuf.drainTo(events);
			
			Iterator itrObj=events.iterator();
			while(itrObj.hasNext())
		 	{
					 CqEvent cqEvent= (CqEvent) itrObj.next();
					 // A later event for the same child key replaces an earlier one in this batch.
					 data.put((ArrayList)cqEvent.getKey(), (ArrayList)cqEvent.getNewValue());
			}

			 HashMap<ArrayList, ArrayList> pKeyVals=new HashMap<ArrayList, ArrayList>(0);
			 HashMap<ArrayList, ArrayList> pChildKeys=new HashMap<ArrayList, ArrayList>(0);
			 HashMap<ArrayList, Object> cNkObjFields=new HashMap<ArrayList, Object>(0);
			 HashMap<ArrayList, Object> cNkToParentKey=new HashMap<ArrayList, Object>(0);
			 HashMap<ArrayList, Object> cNkToChildKey=new HashMap<ArrayList, Object>(0);
			 long start=System.currentTimeMillis();
		     log.debug("START AGGREGATION. Number of events fetched in LocalUpdate="+data.size());

			 for(Map.Entry<ArrayList,ArrayList> entry:data.entrySet())
			 {
				 
				 entryVal= entry.getValue();
				 pKey=new ArrayList(0);
				 objFlds=new ArrayList(0);
				 cNkFlds=new ArrayList(0);
				 aggFlds=new ArrayList(0);
				 pExistingVal=null;
				 for(int j=0;j<pKeyFieldList.size();j++)
					 pKey.add(entryVal.get(pKeyFldArr[j]));
				 for(int j=0;j<pObjFieldList.size();j++)
					 objFlds.add(entryVal.get(pObjFldArr[j]));
				 for(int j=0;j<cNkFldList.size();j++)
					 cNkFlds.add(entryVal.get(cNkFldArr[j]));
				 for(int j=0;j<cAggrFldArr.length;j++)
					 aggFlds.add(entryVal.get(cAggrFldArr[j]));
				 // existingVal is set here or in the else branch, so in the aggregate branch it is
				 // always pKey's child-key list.
				 if(pKeyVals.containsKey(pKey))
				 {
					 pExistingVal=pKeyVals.get(pKey);
					 existingVal=pChildKeys.get(pKey);
				 }
				 
				// A first-seen parent key starts its total from this child's object list; later
				// children are added into that same list in place.
				if(!( pExistingVal==null || pExistingVal.size()<=0))
				{
					 // If the field counts differ, aggregateObjects returns null and that null is
					 // stored, so the next child with this key starts over through the else
					 // branch.
					 pExistingVal=aggregateObjects(objFlds, pExistingVal,true,pAggFieldIdx);
					 pKeyVals.put(pKey, pExistingVal);
					 existingVal.add(entry.getKey());
					 aggregatedCount++;
				 }
				 else
				{
					pKeyVals.put(pKey, objFlds);
					existingVal=new ArrayList(0);
					existingVal.add(entry.getKey());
					pChildKeys.put(pKey, existingVal);
				} 
								
				 //insert new cNkObjFld into hashtable or replace with old cNkObjFld 
				 cNkObjFields.put(cNkFlds, aggFlds);
				 // A later child with the same natural key overwrites all three natural-key
				 // entries.
				 cNkToParentKey.put(cNkFlds, pKey);
				 cNkToChildKey.put(cNkFlds, entry.getKey());
			 	}
				long dt= System.currentTimeMillis()-start;
				log.debug("END AGGREGATION. TIME="+dt);

				log.debug("Aggregated records="+aggregatedCount);
				data.clear();
				events.clear();
				// put waits while the downstream queue is full; an interrupt here or in take ends
				// the thread through the catch below.
				prodBuf.put(new LocalDataEntity().setPKpV(pKeyVals).setPKcK(pChildKeys).setCNKcAg(cNkObjFields).setCNKpK(cNkToParentKey).setCNKcK(cNkToChildKey));
		   }	
		catch(Exception e){
			e.printStackTrace();
			if (e instanceof InterruptedException) return;
		   }
        }

		
	}
	/**
	 * Adds srcObj into dest in place, or subtracts it when add is false, and returns dest. For
	 * aggregate fields, a null on either side skips the field, a source of 0 or Double.MAX_VALUE
	 * is ignored, and a destination of 0 or MAX_VALUE is replaced by the source. For example, dest
	 * 5.0 plus src 3.0 gives 8.0, and dest 0.0 with src 3.0 gives 3.0.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private ArrayList<Object> aggregateObjects(ArrayList<Object> srcObj,ArrayList<Object> dest, boolean add, List<Integer> fldIdx) {

		if (srcObj.size()!=dest.size() )
			return null;

		Iterator it=fldIdx.iterator();
		while(it.hasNext())
		{
			int currIdx=(Integer) it.next();

			Double destDbl=(Double)dest.get(currIdx);
			Double srcDbl=(Double)srcObj.get(currIdx );

			if(destDbl==null || srcDbl==null)
				continue;
			if(srcDbl!=0 && srcDbl!= Double.MAX_VALUE)
			{
				if(destDbl==0 || destDbl==Double.MAX_VALUE)
				{
					dest.set(currIdx,srcDbl );
				}
				else if(add)
				{
					dest.set(currIdx,destDbl + srcDbl );	
				}
				else
				{
					dest.set(currIdx,destDbl - srcDbl );
				}
			}

		}
		
		// The count columns must hold Integer values and are always combined, with no zero or
		// MAX_VALUE handling: counts 4 and 2 give 6 when adding and 2 when subtracting.
		int countDest=((Integer)dest.get(countIdx)).intValue();
		int countSrc=((Integer)srcObj.get(countIdx)).intValue();
		int errCountDest=((Integer)dest.get(errCntIdx)).intValue();
		int errCountSrc=((Integer)srcObj.get(errCntIdx)).intValue();
		int trdErrCountDest=((Integer)dest.get(trdErrCntIdx)).intValue();
		int trdErrCountSrc=((Integer)srcObj.get(trdErrCntIdx)).intValue();
		
		int totCount=-1;
		int totErrCount=-1;
		int trdErrCount=-1;

		if(add)
		{
			totCount=countDest + countSrc;
			totErrCount=errCountDest + errCountSrc;
			trdErrCount=trdErrCountDest + trdErrCountSrc;
		}
		else
		{
			totCount=countDest - countSrc;
			totErrCount=errCountDest - errCountSrc;
			trdErrCount=trdErrCountDest - trdErrCountSrc;
		}


		dest.set(countIdx, totCount);
		dest.set(errCntIdx, totErrCount);
		dest.set(trdErrCntIdx, trdErrCount);
		
		return dest;
	}

/**
 * Prints a labelled array; print(new int[]{1,2}, "x") writes x=['1','2',].
 */
private void print(int[] arr, String str) {
	System.out.print(str+"=[");
	for(Integer i:arr)
		System.out.print("'"+i+"',");		
	System.out.print("]\n");
	}

}
