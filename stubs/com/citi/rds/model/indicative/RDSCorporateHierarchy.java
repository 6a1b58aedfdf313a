/*
 * Stand-in for RDS's model class com.citi.rds.model.indicative.RDSCorporateHierarchy (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.indicative;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSCorporateHierarchy extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private String RaceMicroCtrlC;

	public String getRaceMicroCtrlC() {
		return RaceMicroCtrlC;
	}
}
