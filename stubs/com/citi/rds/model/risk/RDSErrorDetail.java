/*
 * Stand-in for RDS's model class com.citi.rds.model.risk.RDSErrorDetail (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.risk;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSErrorDetail extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private String ErrorCode;
	private String ErrorType;
	private String ErrorMsg;
	private String ErrorSrc;
	private long ErrorTime;

	public String getErrorCode() {
		return ErrorCode;
	}

	public String getErrorType() {
		return ErrorType;
	}

	public String getErrorMsg() {
		return ErrorMsg;
	}

	public String getErrorSrc() {
		return ErrorSrc;
	}

	public long getErrorTime() {
		return ErrorTime;
	}

}
