/*
 * Holds one display-name record as four string properties with plain getters and setters. Each
 * property stays null until its setter is called.
 */
package pb.db.types;

import java.io.Serializable;

/** A row of GEMFIRE_UTIL_PKG.GET_PB_DISPLAYNAME. */
public class DisplayName implements Serializable {

	/**
	 * Java serialization compares this value when reading, so changing it makes instances written
	 * earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String entityName;
	private String fieldName;
	private String dimensionGrp;
	private String displayName;

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getDimensionGrp() {
		return dimensionGrp;
	}

	public void setDimensionGrp(String dimensionGrp) {
		this.dimensionGrp = dimensionGrp;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
