/*
 * Stand-in for RDS's model class com.citi.rds.model.indicative.RDSBondProduct (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.indicative;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSBondProduct extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private String IssCrcyC;
	private String CpnCrcyC;
	private String RedmptCrcyC;
	private String PymCrcyC;
	private double CpnR;
	private String Cusip;
	private String ISIN;
	private long MatD;
	private String PrdTxt1;
	private String ProdTyp;
	private String SprdIndx;
	private double SprdIndxAmt;

	public String getIssCrcyC() {
		return IssCrcyC;
	}

	public String getCpnCrcyC() {
		return CpnCrcyC;
	}

	public String getRedmptCrcyC() {
		return RedmptCrcyC;
	}

	public String getPymCrcyC() {
		return PymCrcyC;
	}

	public double getCpnR() {
		return CpnR;
	}

	public String getCusip() {
		return Cusip;
	}

	public String getISIN() {
		return ISIN;
	}

	public long getMatD() {
		return MatD;
	}

	public String getPrdTxt1() {
		return PrdTxt1;
	}

	public String getProdTyp() {
		return ProdTyp;
	}

	public String getSprdIndx() {
		return SprdIndx;
	}

	public double getSprdIndxAmt() {
		return SprdIndxAmt;
	}
}
