/*
 * Stand-in for RDS's model class com.citi.rds.model.market.RDSFxClosingRate (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.market;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSFxClosingRate extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private String QuoteCrcy;
	private String BaseCrcy;
	private String QuoteTenor;

	public String getQuoteCrcy() {
		return QuoteCrcy;
	}

	public String getBaseCrcy() {
		return BaseCrcy;
	}

	public String getQuoteTenor() {
		return QuoteTenor;
	}
}
