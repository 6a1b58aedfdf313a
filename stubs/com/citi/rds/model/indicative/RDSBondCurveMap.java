/*
 * Stand-in for RDS's model class com.citi.rds.model.indicative.RDSBondCurveMap (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.indicative;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSBondCurveMap extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private String CUSP;
	private String ISIN;
	private long CrCrvId;

	public String getCUSP() {
		return CUSP;
	}

	public String getISIN() {
		return ISIN;
	}

	public long getCrCrvId() {
		return CrCrvId;
	}
}
