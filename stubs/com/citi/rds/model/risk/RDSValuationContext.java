/*
 * Stand-in for RDS's model interface com.citi.rds.model.risk.RDSValuationContext (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.risk;

/** One run (COB date, as-of time) of a valuation job. */
public interface RDSValuationContext {

	long getRDSI();

	long getAsOfD();

	long getValidD();

	long getValuationJobId();

	long getValuationBatchId();

	long getStartTime();

	String getValuationContextExtId();

	int getAssetCount();

	String objectAsString();
}
