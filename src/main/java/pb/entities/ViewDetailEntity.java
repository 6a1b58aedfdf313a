package pb.entities;

/** One trade of an aggregate view, with its error flags. */
public class ViewDetailEntity {

	private Object assetId;
	private boolean isAggregate;
	private boolean isError;

	public ViewDetailEntity(Object assetId, boolean isAggregate, boolean isError) {
		this.assetId = assetId;
		this.isAggregate = isAggregate;
		this.isError = isError;
	}

	public boolean getIsError() {
		return isError;
	}

	/** A trade failure is an error on a trade that has no aggregate values. */
	public boolean getIsTradeFailure() {
		return isError && !isAggregate;
	}

	/**
	 * Only assetId counts, so in a set the first entry for a trade wins whatever its flags;
	 * assetId must not be null.
	 */
	public boolean equals(Object o) {
		return o instanceof ViewDetailEntity && assetId.equals(((ViewDetailEntity) o).assetId);
	}

	public int hashCode() {
		return assetId.hashCode();
	}
}
