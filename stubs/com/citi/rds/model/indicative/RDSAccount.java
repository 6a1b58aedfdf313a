/*
 * Stand-in for RDS's model class com.citi.rds.model.indicative.RDSAccount (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.indicative;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSAccount extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private String ActMnem;
	private String RaceMicroCtrlC;
	private String StrtgyNm;

	public String getActMnem() {
		return ActMnem;
	}

	public String getRaceMicroCtrlC() {
		return RaceMicroCtrlC;
	}

	public String getStrtgyNm() {
		return StrtgyNm;
	}
}
