/*
 * Runs GEMFIRE_UTIL_PKG.GETREGIONMETADATA for one region name and maps each cursor row to a
 * MetaData. The column name, order, type and data type are copied per row.
 */
package pb.db.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleTypes;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.StoredProcedure;

import pb.db.types.MetaData;

public class GetRegionMetadataProc extends StoredProcedure{
	static Logger log = Logger.getLogger(GetRegionMetadataProc.class.getName());
	private static final String PROC_NAME = "GEMFIRE_UTIL_PKG.GETREGIONMETADATA";

	private static final String REGION_NAME_PARAM = "p_region_name";
	private static final String CURSOR_OUT_PARAM = "p_cursor";

	public GetRegionMetadataProc(JdbcTemplate template){
		setSql(PROC_NAME);
		setJdbcTemplate(template);
		declareParameter(new SqlParameter(REGION_NAME_PARAM, Types.VARCHAR));
		// Called once per cursor row; the list keeps the cursor's row order, and COLUMN_ORDER is
		// stored as a value but not used for sorting here.
		RowMapper mapper = new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				MetaData m = new MetaData();
				m.setColumnName(rs.getString("COLUMN_NAME"));
				m.setOrderId(rs.getInt("COLUMN_ORDER"));
				m.setColumnType(rs.getString("M_COLUMN_TYPE"));
				m.setColumnDataType(rs.getString("M_COLUMN_DATA_TYPE"));
				return m;
			}
		}; 
		
		declareParameter(new SqlOutParameter(CURSOR_OUT_PARAM,OracleTypes.CURSOR,mapper));
		
	}
	/**
	 * Returns the mapped list from p_cursor, or null when execute yields no output map; regionId
	 * is passed as the region name argument.
	 */
	public  List<MetaData> exec(String regionId){
		List<MetaData> arL = null;
		log.info("getRegionMetaData Parameters["+regionId+"]");
		Map<String, Object> inparams = new HashMap<String, Object>();
		inparams.put(REGION_NAME_PARAM,regionId);
		Map<String, Object> m = execute(inparams);
		if(m != null){
			List<MetaData> resp = (List<MetaData>)m.get(CURSOR_OUT_PARAM);
			arL = resp;
			log.debug("Metadata size="+resp.size());
		}
		return arL;
	}
}
