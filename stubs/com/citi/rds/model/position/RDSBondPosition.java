/*
 * Stand-in for RDS's model class com.citi.rds.model.position.RDSBondPosition (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.position;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSBondPosition extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private String ActAltI;
	private String FiAltI;
	private String FiAltITyp;
	private double NetPosition;

	public String getActAltI() {
		return ActAltI;
	}

	public String getFiAltI() {
		return FiAltI;
	}

	public String getFiAltITyp() {
		return FiAltITyp;
	}

	public double getNetPosition() {
		return NetPosition;
	}
}
