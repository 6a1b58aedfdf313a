/*
 * Variant of SaveAggDataProc that adds the child region's name as a parameter and sends the parent
 * rows together with their children's keys.
 */
package pb.db.core;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlParameter;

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
		// Runs inside the superclass constructor, before this class's fields are set, which the
		// static name permits; the parameter lands between the request id and the data.
		declareParameter(new SqlParameter(CHILD_REGION_NAME_PARAM, Types.VARCHAR));
	}

	public boolean exec(final RegionDataMap dataMap) {
		Map<String, Object> inParams = new HashMap<String, Object>();
		inParams.put(CHILD_REGION_NAME_PARAM, dataMap.getCRgnName());
		// Formats through formatRegionDataMap directly, not through the format hook.
		return save(inParams, dataMap.getJobName(), dataMap.getPRgnName(), dataMap.getValuationDt(), dataMap.getRunDt(),
				dataMap.getMarsReqId(), conn -> OraFormatter.formatRegionDataMap(dataMap, conn));
	}
}
