/*
 * Describes one column as a serializable bean with a name, a position and two type strings. The
 * position defaults to 0 and the strings to null until set.
 */
package pb.db.types;

import java.io.Serializable;

/** One column of a region's database layout (GEMFIRE_UTIL_PKG.GETREGIONMETADATA). */
public class MetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String columnName;
	/**
	 * Plain int with no range check, so a record that never sets it reads as 0.
	 */
	private int orderId;
	private String columnType;
	private String columnDataType;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public String getColumnDataType() {
		return columnDataType;
	}

	public void setColumnDataType(String columnDataType) {
		this.columnDataType = columnDataType;
	}
}
