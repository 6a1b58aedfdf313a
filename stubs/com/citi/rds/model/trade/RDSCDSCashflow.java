/*
 * Stand-in for RDS's model class com.citi.rds.model.trade.RDSCDSCashflow (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.trade;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSCDSCashflow extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private long TrdI;

	public long getTrdI() {
		return TrdI;
	}
}
