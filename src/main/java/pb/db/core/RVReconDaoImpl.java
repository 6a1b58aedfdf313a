package pb.db.core;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reconciliation on the saved rows: an asset is a region (its path), the request type the region's
 * data level (TRADE, ISSUER, ...; null for any) and the request id the request that saved the rows.
 */
public class RVReconDaoImpl implements RVReconDAO {

	/**
	 * requestType is bound twice, once for the null test and once to match the level. The cast
	 * lets PostgreSQL type a null parameter.
	 */
	private static final String WHERE = " FROM region_data d WHERE d.region_name = ? AND d.mars_request_id = ?"
			+ " AND (?::varchar IS NULL OR EXISTS (SELECT 1 FROM region r WHERE r.region_name = d.region_name"
			+ " AND r.region_data_level = ?))";

	private JdbcTemplate jdbcTemplate;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	@Override
	public long getDBAssetCount(String assetName, String requestType, Long requestId) {
		// The request id is bound as text; a null id becomes "null".
		return jdbcTemplate.queryForObject("SELECT count(*)" + WHERE, Long.class, assetName, String.valueOf(requestId),
				requestType, requestType);
	}

	@Override
	public boolean purgeDBAsset(String assetName, String requestType, Long requestId) {
		return jdbcTemplate.update("DELETE" + WHERE, assetName, String.valueOf(requestId), requestType, requestType) > 0;
	}
}
