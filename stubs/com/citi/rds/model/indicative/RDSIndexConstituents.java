/*
 * Stand-in for RDS's model class com.citi.rds.model.indicative.RDSIndexConstituents (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.indicative;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSIndexConstituents extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private int IdxMARXI;

	public int getIdxMARXI() {
		return IdxMARXI;
	}
}
