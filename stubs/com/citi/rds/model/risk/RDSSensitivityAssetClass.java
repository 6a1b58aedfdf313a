/*
 * Stand-in for RDS's model class com.citi.rds.model.risk.RDSSensitivityAssetClass (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.risk;

public class RDSSensitivityAssetClass extends RDSSensitivityAssetClassKey {

	private static final long serialVersionUID = 1L;

}
