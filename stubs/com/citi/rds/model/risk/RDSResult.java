/*
 * Stand-in for RDS's model interface com.citi.rds.model.risk.RDSResult (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.risk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/** The risk result of one asset in one valuation context: one entry per measure and dimension. */
public interface RDSResult {

	long getRDSI();

	long getAsOfD();

	long getAssetId();

	long getAssetClassId();

	long getValuationContextId();

	long getDataSetId();

	long getScenarioId();

	Collection<ResultEntry> valuesResult();

	/** One measure value; a negative measure id marks a trade failure. */
	public static class ResultEntry implements Serializable {

		private static final long serialVersionUID = 1L;

		private long MeasureId;
		private double Value;
		private ArrayList<DimensionEntry> Dimension = new ArrayList<DimensionEntry>();

		public long getMeasureId() {
			return MeasureId;
		}

		public double getValue() {
			return Value;
		}

		public Collection<DimensionEntry> valuesDimension() {
			return Dimension;
		}

		/** A dimension of the value: tenor, date, currency, or the error detail's RDSI. */
		public static class DimensionEntry implements Serializable {

			private static final long serialVersionUID = 1L;

			private long DimensionClassIId;
			private String DimensionValue;
			private String DimensionUnit;

			public long getDimensionClassIId() {
				return DimensionClassIId;
			}

			public String getDimensionValue() {
				return DimensionValue;
			}

			public String getDimensionUnit() {
				return DimensionUnit;
			}
		}
	}
}
