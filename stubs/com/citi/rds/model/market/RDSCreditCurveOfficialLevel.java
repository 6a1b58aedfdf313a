/*
 * Stand-in for RDS's model class com.citi.rds.model.market.RDSCreditCurveOfficialLevel (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.market;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSCreditCurveOfficialLevel extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private long CrvI;

	public long getCrvI() {
		return CrvI;
	}
}
