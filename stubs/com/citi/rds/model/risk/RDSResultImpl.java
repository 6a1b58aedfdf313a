/*
 * Stand-in for RDS's model class com.citi.rds.model.risk.RDSResultImpl (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.risk;

import java.util.ArrayList;
import java.util.Collection;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSResultImpl extends RDSTimeSeriesModel implements RDSResult {

	private static final long serialVersionUID = 1L;

	private long AssetId;
	private long AssetClassId;
	private long ValuationContextId;
	private long DataSetId;
	private long ScenarioId;
	private int COUNT;
	private int ERRORCOUNT;
	private int TRADEERRORCOUNT;
	private ArrayList<ResultEntry> Result = new ArrayList<ResultEntry>();

	public long getAssetId() {
		return AssetId;
	}

	public long getAssetClassId() {
		return AssetClassId;
	}

	public long getValuationContextId() {
		return ValuationContextId;
	}

	public long getDataSetId() {
		return DataSetId;
	}

	public long getScenarioId() {
		return ScenarioId;
	}

	public int getCOUNT() {
		return COUNT;
	}

	public int getERRORCOUNT() {
		return ERRORCOUNT;
	}

	public int getTRADEERRORCOUNT() {
		return TRADEERRORCOUNT;
	}

	public Collection<ResultEntry> valuesResult() {
		return Result;
	}

	public void removeResult(ResultEntry entry) {
		Result.remove(entry);
	}

	public void setResult(ResultEntry entry) {
		Result.add(entry);
	}
}
