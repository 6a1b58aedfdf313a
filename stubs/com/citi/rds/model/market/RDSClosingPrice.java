/*
 * Stand-in for RDS's model class com.citi.rds.model.market.RDSClosingPrice (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.market;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSClosingPrice extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private double MidLPValA;
	private double BidPValA;
	private double AskPValA;
	private String FiAltITyp;
	private String FiAltI;

	public double getMidLPValA() {
		return MidLPValA;
	}

	public double getBidPValA() {
		return BidPValA;
	}

	public double getAskPValA() {
		return AskPValA;
	}

	public String getFiAltITyp() {
		return FiAltITyp;
	}

	public String getFiAltI() {
		return FiAltI;
	}
}
