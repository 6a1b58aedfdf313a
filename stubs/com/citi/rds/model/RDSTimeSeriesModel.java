/*
 * Stand-in for RDS's model class com.citi.rds.model.RDSTimeSeriesModel (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model;

import java.io.Serializable;

public abstract class RDSTimeSeriesModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private long RDSI;
	private long AsOfD;
	private long ValidD;

	public long getRDSI() {
		return RDSI;
	}

	public long getAsOfD() {
		return AsOfD;
	}

	public long getValidD() {
		return ValidD;
	}
}
