/*
 * Serializable bean for one region record: a numeric id, a name and a creation date, each set
 * through its own setter.
 */
package pb.db.types;

import java.io.Serializable;
import java.util.Date;

/** A row of the REGION table. */
public class Region implements Serializable {

	private static final long serialVersionUID = 1L;

	private int regionId;
	private String regionName;
	private Date creationDt;

	public int getRegionId() {
		return regionId;
	}

	public void setRegionId(int regionId) {
		this.regionId = regionId;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public Date getCreationDt() {
		return creationDt;
	}

	/**
	 * Keeps the given Date object itself, so later changes to that object show through
	 * getCreationDt.
	 */
	public void setCreationDt(Date creationDt) {
		this.creationDt = creationDt;
	}
}
