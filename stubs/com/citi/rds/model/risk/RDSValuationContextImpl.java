/*
 * Stand-in for RDS's model class com.citi.rds.model.risk.RDSValuationContextImpl (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.risk;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSValuationContextImpl extends RDSTimeSeriesModel implements RDSValuationContext {

	private static final long serialVersionUID = 1L;

	private long ValuationJobId;
	private long ValuationBatchId;
	private long StartTime;
	private String ValuationContextExtId;
	private int AssetCount;

	public long getValuationJobId() {
		return ValuationJobId;
	}

	public long getValuationBatchId() {
		return ValuationBatchId;
	}

	public long getStartTime() {
		return StartTime;
	}

	public String getValuationContextExtId() {
		return ValuationContextExtId;
	}

	public int getAssetCount() {
		return AssetCount;
	}

	public String objectAsString() {
		return "RDSValuationContext[RDSI=" + getRDSI() + ", ValuationContextExtId=" + ValuationContextExtId
				+ ", ValuationJobId=" + ValuationJobId + ", ValuationBatchId=" + ValuationBatchId
				+ ", ValidD=" + getValidD() + ", AsOfD=" + getAsOfD() + ", AssetCount=" + AssetCount + "]";
	}
}
