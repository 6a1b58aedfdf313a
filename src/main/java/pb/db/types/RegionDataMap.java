/*
 * Is itself the parent row map, since it extends HashMap from parent key to an ArrayList row. It
 * carries the job, parent and child region names, valuation date, run date and request id, with
 * setters that return this for chaining. childKeyMap pairs with the inherited entries by parent
 * key, but nothing here keeps the two in step, so callers must add a parent to both.
 */
package pb.db.types;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** A batch of aggregate rows (parent key -> row) with each parent's children, to save. */
public class RegionDataMap extends HashMap<Object, ArrayList<Object>> {

	private static final long serialVersionUID = 1L;

	private String jobName;
	private String pRgnName;
	private String cRgnName;
	private String valuationDt;
	private Date runDt;
	private String marsReqId;
	/**
	 * Starts empty and is replaced outright by setChildKeyMap, so entries put in before that call
	 * no longer belong to this batch.
	 */
	private HashMap childKeyMap = new HashMap();

	public String getJobName() {
		return jobName;
	}

	public RegionDataMap setJobName(String jobName) {
		this.jobName = jobName;
		return this;
	}

	public String getPRgnName() {
		return pRgnName;
	}

	public RegionDataMap setPRgnName(String pRgnName) {
		this.pRgnName = pRgnName;
		return this;
	}

	public String getCRgnName() {
		return cRgnName;
	}

	public RegionDataMap setCRgnName(String cRgnName) {
		this.cRgnName = cRgnName;
		return this;
	}

	/** MM/dd/yyyy */
	public String getValuationDt() {
		return valuationDt;
	}

	public RegionDataMap setValuationDt(String valuationDt) {
		this.valuationDt = valuationDt;
		return this;
	}

	public Date getRunDt() {
		return runDt;
	}

	public RegionDataMap setRunDt(Date runDt) {
		this.runDt = runDt;
		return this;
	}

	public String getMarsReqId() {
		return marsReqId;
	}

	public RegionDataMap setMarsReqId(String marsReqId) {
		this.marsReqId = marsReqId;
		return this;
	}

	/** parent key -> list of HViewDetailEntity */
	public HashMap getChildKeyMap() {
		return childKeyMap;
	}

	public RegionDataMap setChildKeyMap(HashMap childKeyMap) {
		this.childKeyMap = childKeyMap;
		return this;
	}
}
