/*
 * Supplies region definitions in two ways. getRegions queries the REGION table through the
 * injected JdbcTemplate. Metadata and display names come from stored-procedure beans looked up by
 * name in the application context on each call.
 */
package pb.db.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import pb.db.types.DisplayName;
import pb.db.types.Region;
import pb.db.util.RVPersistenceHelper;

public class RVDefinitionDaoImpl implements RVDefinitionDAO{
	private JdbcTemplate jdbcTemplate;
	
	@Override
	public List getMetaData(String regionName) {
		// The bean is fetched per call by the name "getRegionMetaDataProc", so the context must
		// define it with that name and that class, or the cast fails.
		GetRegionMetadataProc proc = (GetRegionMetadataProc)RVPersistenceHelper.getAppContext().getBean("getRegionMetaDataProc");
		return proc.exec(regionName);
	}
	
	public List getRegions(){
		// Uses the injected jdbcTemplate field, so setJdbcTemplate must have been called first;
		// one Region is built per row with id, name and creation date.
		return jdbcTemplate.query("select REGION_ID, REGION_NAME, CREATION_DATE from REGION",new RowMapper(){
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				Region reg = new Region();
				reg.setRegionId(rs.getInt("REGION_ID"));
				reg.setRegionName(rs.getString("REGION_NAME"));
				reg.setCreationDt(rs.getDate("CREATION_DATE"));
				return reg;
			}
		});
	}

	@Override
	public List<String> getKeyFieldList(String regionName) {
		return null;
	}

	@Override
	public List<String> getObjFieldList(String regionName) {
		return null;
	}

	@Override
	public List<DisplayName> getDisplayNames() {
		GetDisplayNameProc proc = (GetDisplayNameProc)RVPersistenceHelper.getAppContext().getBean("getDisplayNameProc");
		return proc.exec();
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
}
