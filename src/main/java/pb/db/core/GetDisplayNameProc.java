/*
 * Calls a stored procedure that takes no inputs and returns a cursor. Each cursor row is mapped to
 * a DisplayName holding entity name, field name, dimension group and display name.
 */
package pb.db.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleTypes;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.object.StoredProcedure;

import pb.db.types.DisplayName;

public class GetDisplayNameProc extends StoredProcedure {
    static Logger log = Logger.getLogger(GetDisplayNameProc.class.getName());

    private static final String PROC_NAME = "GEMFIRE_UTIL_PKG.GET_PB_DISPLAYNAME";

    private static final String CURSOR_OUT_PARAM = "p_cursor";

    public GetDisplayNameProc(JdbcTemplate jdbcTemplate) {
        super();
        setSql(PROC_NAME);
        setJdbcTemplate(jdbcTemplate);

        // Spring calls the RowMapper once per cursor row and collects the results into a List
        // stored under p_cursor in the output map.
        declareParameter(new SqlOutParameter(CURSOR_OUT_PARAM, OracleTypes.CURSOR, new RowMapper() {

            @Override
            public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                DisplayName ref = new DisplayName();
                ref.setEntityName(rs.getString("entityname"));
                ref.setFieldName(rs.getString("fieldname"));
                ref.setDimensionGrp(rs.getString("dimensiongrp"));
                ref.setDisplayName(rs.getString("displayname"));
                return ref;
            }
        }));
    }

    /**
     * The constructor does not call compile, so Spring compiles on the first execute.
     */
    public List<DisplayName> exec() {
        List<DisplayName> res = null;

        log.info("Executing GET_PB_DISPLAYNAME");

        // An empty input map is enough, because the only declared parameter is the cursor output.
        Map<String, Object> out = execute(new HashMap<String, Object>());
        if (out != null) {
            res = (List<DisplayName>) out.get(CURSOR_OUT_PARAM);
            log.debug("DisplayName size=" + res.size());
        }

        return res;
    }
}
