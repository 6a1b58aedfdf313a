package pb.db.core;

/** Reconciliation of the rows saved for a request. */
public interface RVReconDAO {

	long getDBAssetCount(String assetName, String requestType, Long requestId);

	/**
	 * True when at least one row was deleted.
	 */
	boolean purgeDBAsset(String assetName, String requestType, Long requestId);
}
