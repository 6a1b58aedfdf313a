/*
 * Stand-in for RDS's model class com.citi.rds.model.risk.RDSStatusKey (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.risk;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSStatusKey extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private String StatusName;
	private String StatusClass;

	public String getStatusName() {
		return StatusName;
	}

	public String getStatusClass() {
		return StatusClass;
	}
}
