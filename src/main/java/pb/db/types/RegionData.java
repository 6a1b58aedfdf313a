/*
 * Is itself the row map, since it extends HashMap from key to an ArrayList row. It adds the job,
 * region, valuation date, run date and request id plus an error map, with setters that return this
 * for chaining. errData starts as an empty map, so getErrData returns null only after setErrData
 * is given null.
 */
package pb.db.types;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** A batch of trade rows (key -> row) of one valuation context, with its error details, to save. */
public class RegionData extends HashMap<Object, ArrayList<Object>> {

	private static final long serialVersionUID = 1L;

	private String jobName;
	private String regionName;
	private String valuationDt;
	private Date runDt;
	private String marsReqId;
	/**
	 * setErrData replaces this map outright rather than merging into it, so errors put in earlier
	 * no longer belong to this batch.
	 */
	private HashMap errData = new HashMap();

	public String getJobName() {
		return jobName;
	}

	public RegionData setJobName(String jobName) {
		this.jobName = jobName;
		return this;
	}

	public String getRegionName() {
		return regionName;
	}

	public RegionData setRegionName(String regionName) {
		this.regionName = regionName;
		return this;
	}

	/** MM/dd/yyyy */
	public String getValuationDt() {
		return valuationDt;
	}

	public RegionData setValuationDt(String valuationDt) {
		this.valuationDt = valuationDt;
		return this;
	}

	public Date getRunDt() {
		return runDt;
	}

	public RegionData setRunDt(Date runDt) {
		this.runDt = runDt;
		return this;
	}

	public String getMarsReqId() {
		return marsReqId;
	}

	public RegionData setMarsReqId(String marsReqId) {
		this.marsReqId = marsReqId;
		return this;
	}

	/** key -> measure -> error columns */
	public HashMap getErrData() {
		return errData;
	}

	public RegionData setErrData(HashMap errData) {
		this.errData = errData;
		return this;
	}
}
