/*
 * Collects rows, child-key lists and error data for one job and its valid and as-of dates into
 * lists of maps, each map capped at BATCH_SIZE entries. Every add method goes through the shared
 * add helper, which opens a new map when the list is empty or its last map is full. The three
 * lists fill independently, so their batches line up only if callers add the same keys in the same
 * order to each. print logs a summary and each row's UID and MTM columns at the indices set
 * beforehand, and clear empties all three lists.
 */
package pb.db.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The gateway events of one valuation context, gathered into batches of BATCH_SIZE
 * keys; the i-th batches of rows, child keys and error data hold the same keys.
 */
public class GatewayEntity {

	static Logger log = Logger.getLogger(GatewayEntity.class.getName());

	static final int BATCH_SIZE = 5000;

	private String jobName;
	private long validD;
	private long asOfD;
	/**
	 * Column positions inside each pKpV row that print reads; both are 0 until set.
	 */
	private int uidIdx;
	private int mtmIdx;
	private List<HashMap> pKpV = new ArrayList<HashMap>();
	private List<HashMap> pKcK = new ArrayList<HashMap>();
	private List<HashMap> trdErrData = new ArrayList<HashMap>();

	/**
	 * With BATCH_SIZE 5000, keys 1 to 5000 go into the first map, and the 5001st finds it full and
	 * starts a second. A key already in the last map only overwrites its value there, but a key
	 * repeated after a new batch opened is held in both maps.
	 */
	private static void add(List<HashMap> batches, Object key, Object value) {
		if (batches.isEmpty() || batches.get(batches.size() - 1).size() >= BATCH_SIZE) {
			batches.add(new HashMap());
		}
		batches.get(batches.size() - 1).put(key, value);
	}

	public GatewayEntity addPKpV(ArrayList key, ArrayList pVal) {
		add(pKpV, key, pVal);
		return this;
	}

	public GatewayEntity addPKcK(ArrayList key, ArrayList childKeys) {
		add(pKcK, key, childKeys);
		return this;
	}

	public GatewayEntity addTrdErrData(ArrayList key, HashMap errData) {
		add(trdErrData, key, errData);
		return this;
	}

	/**
	 * Returns the live list, so a caller's changes alter this entity's batches.
	 */
	public List getPKpV() {
		return pKpV;
	}

	public List getPKcK() {
		return pKcK;
	}

	public List getTrdErrData() {
		return trdErrData;
	}

	public String getJobName() {
		return jobName;
	}

	public GatewayEntity setJobName(String jobName) {
		this.jobName = jobName;
		return this;
	}

	public long getValidD() {
		return validD;
	}

	public GatewayEntity setValidD(long validD) {
		this.validD = validD;
		return this;
	}

	public long getAsOfD() {
		return asOfD;
	}

	public GatewayEntity setAsOfD(long asOfD) {
		this.asOfD = asOfD;
		return this;
	}

	public GatewayEntity setUidIdx(int uidIdx) {
		this.uidIdx = uidIdx;
		return this;
	}

	public GatewayEntity setMtmIdx(int mtmIdx) {
		this.mtmIdx = mtmIdx;
		return this;
	}

	public void print() {
		log.info("Job [" + jobName + "] ValidD [" + validD + "] AsOfD [" + asOfD + "] batches [" + pKpV.size() + "]");
		for (HashMap batch : pKpV) {
			for (Object row : batch.values()) {
				// Each row must be an ArrayList long enough to reach uidIdx and mtmIdx, or the
				// cast or get throws here.
				log.debug("RVUID=" + ((ArrayList) row).get(uidIdx) + ":MTM=" + ((ArrayList) row).get(mtmIdx));
			}
		}
	}

	public void clear() {
		// Only the batch lists are emptied; the job name, dates and column indices keep their
		// values.
		pKpV.clear();
		pKcK.clear();
		trdErrData.clear();
	}
}
