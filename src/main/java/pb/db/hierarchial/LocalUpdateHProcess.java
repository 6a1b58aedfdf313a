/*
 * Folds child rows arriving on consBuf into per-parent-key totals and hands the result to prodBuf
 * as one LocalDataEntity. The constructor turns the comma-separated field names of the parent and
 * child Properties into index arrays once, so run can pick key, object, natural-key and aggregate
 * values out of each child row by position. run keeps five maps across every batch it takes. A
 * FetchEntity with null child data ends the loop: the maps are sent, then an entity with a null
 * parent map follows as an end marker, and the thread returns. aggregateObjects merges one child
 * row into the running parent row.
 */
package pb.db.hierarchial;

import com.citi.rds.model.risk.RDSValuationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import pb.db.types.FetchEntity;
import pb.db.types.LocalDataEntity;

public class LocalUpdateHProcess implements Runnable {

	static Logger log = Logger.getLogger(LocalUpdateHProcess.class.getName());

	// Parent properties
	private List<String> pObjFieldList = null;
	private List<String> pAggFieldList = null;
	private List<String> pKeyFieldList = null;
	// Child properties
	private List<String> cObjFldList = null;
	private List<String> cNkFldList = null;
	/**
	 * Positions of each aggFields name within the parent objFields; aggregateObjects reads and
	 * writes the parent row at these positions, and indexOf leaves -1 for an aggregate name that
	 * is not also a parent object field.
	 */
	private List<Integer> pAggFieldIdx = null;

	Properties pProps = null;
	Properties cProps = null;
	ArrayBlockingQueue<LocalDataEntity> prodBuf = null;
	ArrayBlockingQueue<FetchEntity> consBuf = null;

	/**
	 * Column positions within the child objFields list: pKeyFldArr for the parent key fields,
	 * pObjFldArr for the parent object fields, cNkFldArr for the child natural-key fields and
	 * cAggrFldArr for the aggregate fields; an entry is -1 when its name is not among the child
	 * fields.
	 */
	int[] pKeyFldArr;
	int[] pObjFldArr;
	int[] cNkFldArr;
	int[] cAggrFldArr;
	/**
	 * Positions of the COUNT, ERRORCOUNT and TRADEERRORCOUNT fields in the parent row, combined as
	 * Integers by aggregateObjects.
	 */
	int countIdx;
	int errCntIdx;
	int trdErrCntIdx;

	public LocalUpdateHProcess(ArrayBlockingQueue<FetchEntity> consBuf, ArrayBlockingQueue<LocalDataEntity> prodBuf,
			Properties pProps, Properties cProps) {

		this.pProps = pProps;
		this.cProps = cProps;
		this.consBuf = consBuf;
		this.prodBuf = prodBuf;
		// Parent properties
		pObjFieldList = new ArrayList<String>(Arrays.asList(pProps.getProperty("objFields").split(",")));
		pAggFieldList = new ArrayList<String>(Arrays.asList(pProps.getProperty("aggFields").split(",")));
		pAggFieldIdx = new ArrayList<Integer>(0);
		pKeyFieldList = new ArrayList<String>(Arrays.asList(pProps.getProperty("keyFields").split(",")));
		for (String field : pAggFieldList) {
			pAggFieldIdx.add(pObjFieldList.indexOf(field));
		}
		this.countIdx = pObjFieldList.indexOf("RDSResult:COUNT");
		this.errCntIdx = pObjFieldList.indexOf("RDSResult:ERRORCOUNT");
		this.trdErrCntIdx = pObjFieldList.indexOf("RDSResult:TRADEERRORCOUNT");

		// Child properties
		cObjFldList = new ArrayList<String>(Arrays.asList(cProps.getProperty("objFields").split(",")));
		cNkFldList = new ArrayList<String>(Arrays.asList(cProps.getProperty("naturalKeyFields").split(",")));

		// Parent
		int pKeyIdx = 0;
		int pObjIdx = 0;
		pKeyFldArr = new int[pKeyFieldList.size()];
		pObjFldArr = new int[pObjFieldList.size()];
		// Every parent key and object field must also be a child field: a -1 here makes
		// childField.get throw IndexOutOfBoundsException in run, which ends the thread through its
		// catch block.
		for (String field : pKeyFieldList) {
			pKeyFldArr[pKeyIdx++] = cObjFldList.indexOf(field);
		}
		for (String field : pObjFieldList) {
			pObjFldArr[pObjIdx++] = cObjFldList.indexOf(field);
		}

		// Child
		cNkFldArr = new int[cNkFldList.size()];
		int cNkIdx = 0;
		for (String field : cNkFldList) {
			cNkFldArr[cNkIdx++] = cObjFldList.indexOf(field);
		}
		// positions of the parent aggregate fields within the child fields
		cAggrFldArr = new int[pAggFieldList.size()];
		int cAggrIdx = 0;
		for (String field : pAggFieldList) {
			cAggrFldArr[cAggrIdx++] = cObjFldList.indexOf(field);
		}
	}

	/**
	 * Takes child data off the buffer and folds it into the parent maps using the
	 * key structure. An entity without child data hands the folded maps on to the
	 * producer buffer, followed by an end marker.
	 */
	public void run() {

		ArrayList keyList = null;
		// pKpV maps parent key values to the folded parent row and pKcK maps them to the child
		// keys folded in; cnKcAg, cnKpK and cnKcK map a child's natural-key values to its
		// aggregate values, its parent key and its child key. Keys are ArrayLists, so rows whose
		// values are equal land on the same entry.
		HashMap pKpV = new HashMap(0);
		HashMap pKcK = new HashMap(0);
		HashMap cnKcAg = new HashMap(0);
		HashMap cnKpK = new HashMap(0);
		HashMap cnKcK = new HashMap(0);
		RDSValuationContext valCtx = null;
		String jobName = null;
		long startTime = -1;
		FetchEntity fetchEntity = null;
		Map childProps = null;
		ArrayList childField = null;
		ArrayList objValues = null;
		ArrayList keyValues = null;
		ArrayList nkValues = null;
		ArrayList aggregateValues = null;
		int count = 0;
		while (true) {
			// count restarts per batch and counts only rows merged into an existing parent, not
			// the first row of each key.
			count = 0;
			try {
				startTime = System.currentTimeMillis();
				// take blocks until an entity arrives; an interrupt lands in the catch block
				// below.
				fetchEntity = consBuf.take();

				if (fetchEntity.getChildData() != null) {
					valCtx = fetchEntity.getValCtx();
					jobName = fetchEntity.getJobName();
					childProps = fetchEntity.getChildData();
					log.info("child data size=" + childProps.size());
					log.info("START AGGREGATION");
					for (Object key : childProps.entrySet()) {
						Map.Entry pair = (Map.Entry) key;
						childField = (ArrayList) pair.getValue();
						objValues = new ArrayList(0);
						keyValues = new ArrayList(0);
						nkValues = new ArrayList(0);
						aggregateValues = new ArrayList(0);

						// objValues gets the parent row layout, so it can be stored as a parent
						// row unchanged.
						for (int i = 0; i < pKeyFieldList.size(); i++) {
							keyValues.add(childField.get(pKeyFldArr[i]));
						}
						for (int i = 0; i < pObjFieldList.size(); i++) {
							objValues.add(childField.get(pObjFldArr[i]));
						}
						for (int i = 0; i < cNkFldList.size(); i++) {
							nkValues.add(childField.get(cNkFldArr[i]));
						}
						for (int i = 0; i < cAggrFldArr.length; i++) {
							aggregateValues.add(childField.get(cAggrFldArr[i]));
						}
						ArrayList value = null;
						if (pKpV.containsKey(keyValues)) {
							value = (ArrayList) pKpV.get(keyValues);
							keyList = (ArrayList) pKcK.get(keyValues);
						}
						// A parent key seen before has its stored row merged with this one and
						// gains this child key: stored 5.0 plus child 3.0 gives 8.0, and counts 2
						// plus 1 give 3. A new key stores objValues itself with a one-element
						// child key list.
						if (value != null && value.size() > 0) {
							value = aggregateObjects(objValues, value, true, pAggFieldIdx);
							keyList.add(pair.getKey());
							keyList = (ArrayList) pKcK.get(keyValues);
							pKpV.put(keyValues, value);
							count++;
						} else {
							pKpV.put(keyValues, objValues);
							// store fold fields
							keyList = new ArrayList(0);
							keyList.add(pair.getKey());
							pKcK.put(keyValues, keyList);
						}
						// store raw fields
						cnKcAg.put(nkValues, aggregateValues);
						cnKpK.put(nkValues, keyValues);
						cnKcK.put(nkValues, pair.getKey());
					}
					log.info("END AGGREGATION. TIME=" + (System.currentTimeMillis() - startTime));
					log.info("Aggregated records=" + count);
					childProps.clear();
					continue;
				} else {

					// The folded maps go out first; the end marker put after the try block follows
					// them.
					prodBuf.put(new LocalDataEntity().setPKpV(pKpV).setPKcK(pKcK).setCNKcAg(cnKcAg).setCNKpK(cnKpK)
							.setCNKcK(cnKcK).setValCtx(valCtx).setJobName(jobName));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// nothing of the batch is forwarded as complete: end the data and fail
				try {
					prodBuf.put(new LocalDataEntity().setPKpV(null));
				} catch (InterruptedException ie) {
				}
				// The exception escapes run, so the thread stops once the marker is queued.
				throw new IllegalStateException("Aggregation of a batch failed", e);
			}
			// signal the end of data with an empty entity
			try {
				prodBuf.put(new LocalDataEntity().setPKpV(null));
				break;
			} catch (InterruptedException e) {
				// An interrupt during the marker put still ends the loop.
				break;
			}
		}
	}

	/**
	 * Merges childData into parentData in place and returns parentData, or null when the rows
	 * differ in length. At each aggregate position with both values non-null, a child value of 0
	 * or Double.MAX_VALUE changes nothing. Otherwise a parent holding 0 or MAX_VALUE takes the
	 * child value (parent 0.0 and child 2.5 give 2.5), and any other parent value gets the child
	 * added, or subtracted when add is false. Aggregate positions must hold Doubles and count
	 * positions Integers, or the casts throw.
	 */
	private ArrayList<Object> aggregateObjects(ArrayList<Object> childData, ArrayList<Object> parentData, boolean add,
			List<Integer> pAggFieldIdx) {
		if (childData.size() != parentData.size()) {
			return null;
		}
		for (int i : pAggFieldIdx) {
			Double dVal1 = (Double) parentData.get(i);
			Double dVal2 = (Double) childData.get(i);

			// child values of 0 or Double.MAX_VALUE are ignored; such parent values are replaced
			if (dVal1 != null && dVal2 != null) {
				boolean childHasValue = dVal2.doubleValue() != 0 && dVal2.doubleValue() != Double.MAX_VALUE;
				if (childHasValue)
				{
				boolean parentHasValue = dVal1.doubleValue() != 0 && dVal1.doubleValue() != Double.MAX_VALUE;
				if (parentHasValue)
				{
					if (add) {
						parentData.set(i, dVal1 + dVal2);
					} else {
						parentData.set(i, dVal1 - dVal2);
					}
				}
				else{
					parentData.set(i, dVal2);
				}
				}
			}
		}
		// Counts are combined without the aggregate rules: parent 4 and child 1 give 5 when adding
		// and 3 when subtracting; int arithmetic wraps on overflow.
		int p_cnt = ((Integer) parentData.get(countIdx)).intValue();
		int c_cnt = ((Integer) childData.get(countIdx)).intValue();
		int p_err_cnt = ((Integer) parentData.get(errCntIdx)).intValue();
		int c_err_cnt = ((Integer) childData.get(errCntIdx)).intValue();
		int p_trd_err_cnt = ((Integer) parentData.get(trdErrCntIdx)).intValue();
		int c_trd_err_cnt = ((Integer) childData.get(trdErrCntIdx)).intValue();
		int cnt = -1;
		int err_cnt = -1;
		int trd_err_cnt = -1;
		if (add) {
			cnt = p_cnt + c_cnt;
			err_cnt = p_err_cnt + c_err_cnt;
			trd_err_cnt = p_trd_err_cnt + c_trd_err_cnt;
		} else {
			cnt = p_cnt - c_cnt;
			err_cnt = p_err_cnt - c_err_cnt;
			trd_err_cnt = p_trd_err_cnt - c_trd_err_cnt;
		}
		parentData.set(countIdx, Integer.valueOf(cnt));
		parentData.set(errCntIdx, Integer.valueOf(err_cnt));
		parentData.set(trdErrCntIdx, Integer.valueOf(trd_err_cnt));
		return parentData;
	}

	/**
	 * Writes the array to standard output with each value quoted and followed by a comma: [1, 2]
	 * named a prints a=['1','2',].
	 */
	private void print(int[] pKeyFldArr2, String arrName) {
		System.out.print(arrName + "=[");
		for (int i : pKeyFldArr2) {
			System.out.print("\'" + i + "\',");
		}
		System.out.print("]\n");
	}
}
