/*
 * Stand-in for RDS's model class com.citi.rds.model.indicative.RDSLoanFacility (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.indicative;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSLoanFacility extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private double BaseR;
	private double MrgnSprd;
	private String BaseRPrcngOptn;
	private String GlbSzCrcyC;
	private String LnFcltyCusp;
	private String LnFcltyTypC;
	private long MatD;

	public double getBaseR() {
		return BaseR;
	}

	public double getMrgnSprd() {
		return MrgnSprd;
	}

	public String getBaseRPrcngOptn() {
		return BaseRPrcngOptn;
	}

	public String getGlbSzCrcyC() {
		return GlbSzCrcyC;
	}

	public String getLnFcltyCusp() {
		return LnFcltyCusp;
	}

	public String getLnFcltyTypC() {
		return LnFcltyTypC;
	}

	public long getMatD() {
		return MatD;
	}
}
