/*
 * Stand-in for RDS's model class com.citi.rds.model.indicative.RDSBondCurveMapping (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.indicative;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSBondCurveMapping extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private String CrCrvCrcy;
	private long CrCrvId;
	private String CrCrvIssrAggrTickr;
	private String CrCrvIssrTickr;
	private double CrCrvRecRate;
	private String CrCrvSeniority;
	private String Cusip;
	private String Isin;

	public String getCrCrvCrcy() {
		return CrCrvCrcy;
	}

	public long getCrCrvId() {
		return CrCrvId;
	}

	public String getCrCrvIssrAggrTickr() {
		return CrCrvIssrAggrTickr;
	}

	public String getCrCrvIssrTickr() {
		return CrCrvIssrTickr;
	}

	public double getCrCrvRecRate() {
		return CrCrvRecRate;
	}

	public String getCrCrvSeniority() {
		return CrCrvSeniority;
	}

	public String getCusip() {
		return Cusip;
	}

	public String getIsin() {
		return Isin;
	}
}
