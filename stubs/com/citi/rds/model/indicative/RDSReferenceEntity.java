/*
 * Stand-in for RDS's model class com.citi.rds.model.indicative.RDSReferenceEntity (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.indicative;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSReferenceEntity extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private String CrRefEntMARXTckr;
	private String CrRefEntNam;
	private String MoodyRtngTier;
	private int EntityI;

	public String getCrRefEntMARXTckr() {
		return CrRefEntMARXTckr;
	}

	public String getCrRefEntNam() {
		return CrRefEntNam;
	}

	public String getMoodyRtngTier() {
		return MoodyRtngTier;
	}

	public int getEntityI() {
		return EntityI;
	}
}
