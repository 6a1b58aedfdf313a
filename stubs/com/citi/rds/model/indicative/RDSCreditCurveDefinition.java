/*
 * Stand-in for RDS's model class com.citi.rds.model.indicative.RDSCreditCurveDefinition (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.indicative;

import java.io.Serializable;
import java.util.HashMap;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSCreditCurveDefinition extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private String CrCrvDefnTicker;
	private String CrCrvDefnSubord;
	private String CrCrvDefnCrcy;
	private String CrCrvDefnSrc;
	private long CrCrvId;
	private double CrCrvRecRate;

	public String getCrCrvDefnTicker() {
		return CrCrvDefnTicker;
	}

	public String getCrCrvDefnSubord() {
		return CrCrvDefnSubord;
	}

	public String getCrCrvDefnCrcy() {
		return CrCrvDefnCrcy;
	}

	public String getCrCrvDefnSrc() {
		return CrCrvDefnSrc;
	}

	public long getCrCrvId() {
		return CrCrvId;
	}

	public double getCrCrvRecRate() {
		return CrCrvRecRate;
	}

	private HashMap<String, CreditCurveDefinition> CreditCurveDefn = new HashMap<String, CreditCurveDefinition>();

	/** The curve's key values by key ("ticker", "subord", "docClause"); null when absent. */
	public CreditCurveDefinition getCreditCurveDefn(String key) {
		return CreditCurveDefn.get(key);
	}

	public static class CreditCurveDefinition implements Serializable {

		private static final long serialVersionUID = 1L;

		private String CrCrvKeyVal;

		public String getCrCrvKeyVal() {
			return CrCrvKeyVal;
		}
	}
}
