/*
 * Calls the error variant of the procedure; it reuses exec and save and changes only how the rows
 * are formatted, adding their error details.
 */
package pb.db.core;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.jdbc.core.JdbcTemplate;

import pb.db.types.RegionData;
import pb.db.util.OraFormatter;

/** Saves a batch of trade rows with their error details: GEMFIRE_REGION_DATA_PKG.saveAggErrData. */
public class SaveAggErrDataProc extends SaveAggDataProc {

	public SaveAggErrDataProc(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "GEMFIRE_REGION_DATA_PKG.saveAggErrData", "REGIONAGGDATA_ERR_OTABTYP");
	}

	@Override
	protected Object[] format(RegionData rgnData, Connection conn) throws SQLException {
		return OraFormatter.formatRegionErrData(rgnData, conn);
	}
}
