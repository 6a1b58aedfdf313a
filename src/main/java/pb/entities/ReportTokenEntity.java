package pb.entities;

/** One token of a field list or report template: a field "Entity:Field" or literal text. */
public class ReportTokenEntity {

	private String type;
	private String value;
	private int index;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getEntityName() {
		return value.split(":")[0];
	}

	/**
	 * The value needs a colon: "Trade:Id" gives "Id", and text without one throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getFieldName() {
		return value.split(":")[1];
	}
}
