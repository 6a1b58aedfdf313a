package pb.db.core;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.support.AbstractSqlTypeValue;

import pb.db.types.RegionDataMap;
import pb.db.util.OraFormatter;

/**
 * Saves a batch of aggregate rows with the RVUIDs of their children:
 * GEMFIRE_REGION_DATA_PKG.saveAggDataMap.
 */
public class SaveAggDataMapProc extends SaveAggDataProc {

	private static final String CHILD_REGION_NAME_PARAM = "p_Child_Region_name";

	public SaveAggDataMapProc(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "GEMFIRE_REGION_DATA_PKG.saveAggDataMap", "REGIONAGGMAPDATA_OTABTYP");
	}

	@Override
	protected void declareExtraParameters() {
		declareParameter(new SqlParameter(CHILD_REGION_NAME_PARAM, Types.VARCHAR));
	}

	public boolean exec(final RegionDataMap dataMap) {
		Map<String, Object> inParams = new HashMap<String, Object>();
		inParams.put(JOB_NAME_PARAM, dataMap.getJobName());
		inParams.put(REGION_NAME_PARAM, dataMap.getPRgnName());
		inParams.put(VALUATION_DATE_PARAM, dataMap.getValuationDt());
		inParams.put(RUN_DATE_PARAM, dataMap.getRunDt());
		inParams.put(MARSREQUESTID_PARAM, dataMap.getMarsReqId());
		inParams.put(CHILD_REGION_NAME_PARAM, dataMap.getCRgnName());
		inParams.put(DATA_PARAM, new AbstractSqlTypeValue() {
			@Override
			protected Object createTypeValue(Connection conn, int sqlType, String typeName) throws SQLException {
				return new ARRAY(new ArrayDescriptor(typeName, conn), conn, OraFormatter.formatRegionDataMap(dataMap, conn));
			}
		});
		return save(inParams);
	}
}
