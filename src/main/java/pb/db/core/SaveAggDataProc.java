/*
 * Wraps a stored procedure call in a Spring StoredProcedure. The constructor declares the
 * parameters in call order and compiles, exec gathers a batch's context, and save binds it with
 * the rows turned into a database array on the call's own connection. Subclasses pick another
 * procedure and array type, insert parameters through declareExtraParameters, or change the rows
 * through format. The outcome is a boolean: any failure is logged and reported as false.
 */
package pb.db.core;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.support.AbstractSqlTypeValue;
import org.springframework.jdbc.object.StoredProcedure;

import pb.db.types.RegionData;
import pb.db.util.Constants;
import pb.db.util.OraFormatter;

/** Saves a batch of trade rows of one valuation context: GEMFIRE_REGION_DATA_PKG.saveAggData. */
public class SaveAggDataProc extends StoredProcedure {
	static Logger log = Logger.getLogger(SaveAggDataProc.class.getName());

	private static final String BUSINESS_NAME_PARAM = "p_Business_name";
	private static final String JOB_NAME_PARAM = "p_Job_name";
	private static final String REGION_NAME_PARAM = "p_Region_name";
	private static final String VALUATION_DATE_PARAM = "p_Valuation_date";
	private static final String RUN_DATE_PARAM = "p_Run_date";
	private static final String MARSREQUESTID_PARAM = "p_Mars_Request_ID";
	private static final String DATA_PARAM = "p_data";
	private static final String MESSAGE_OUT_PARAM = "p_message";

	public SaveAggDataProc(JdbcTemplate jdbcTemplate) {
		this(jdbcTemplate, "GEMFIRE_REGION_DATA_PKG.saveAggData", "REGIONAGGDATA_OTABTYP");
	}

	protected SaveAggDataProc(JdbcTemplate jdbcTemplate, String procName, String dataType) {
		super();
		setSql(procName);
		setJdbcTemplate(jdbcTemplate);
		// Parameters are bound in the order declared here, so this order must match the
		// procedure's signature.
		declareParameter(new SqlParameter(BUSINESS_NAME_PARAM, Types.VARCHAR));
		declareParameter(new SqlParameter(JOB_NAME_PARAM, Types.VARCHAR));
		declareParameter(new SqlParameter(REGION_NAME_PARAM, Types.VARCHAR));
		declareParameter(new SqlParameter(VALUATION_DATE_PARAM, Types.VARCHAR));
		declareParameter(new SqlParameter(RUN_DATE_PARAM, Types.TIMESTAMP));
		declareParameter(new SqlParameter(MARSREQUESTID_PARAM, Types.VARCHAR));
		// The hook runs before the data parameter, so extra parameters precede it. It also runs
		// during this constructor, so an overriding hook cannot rely on its subclass's instance
		// fields.
		declareExtraParameters();
		declareParameter(new SqlParameter(DATA_PARAM, Types.ARRAY, dataType));
		declareParameter(new SqlOutParameter(MESSAGE_OUT_PARAM, Types.VARCHAR));
		// No parameter can be declared after compile, so subclasses declare theirs only in the
		// hook.
		super.compile();
	}

	/** Parameters a subclass adds before the data. */
	protected void declareExtraParameters() {
	}

	/** The rows as the database's collection of objects. */
	protected Object[] format(RegionData rgnData, Connection conn) throws SQLException {
		return OraFormatter.formatRegionData(rgnData, conn);
	}

	public boolean exec(final RegionData rgnData) {
		return save(new HashMap<String, Object>(), rgnData.getJobName(), rgnData.getRegionName(), rgnData.getValuationDt(),
				rgnData.getRunDt(), rgnData.getMarsReqId(), conn -> format(rgnData, conn));
	}

	/** Makes the objects to save on the call's connection. */
	protected interface Rows {
		Object[] on(Connection conn) throws SQLException;
	}

	/** Calls the procedure with the batch's context (the business is this JVM's), the given extra parameters and the rows. */
	protected boolean save(Map<String, Object> inParams, String jobName, String regionName, String valuationDt,
			Date runDt, String marsReqId, final Rows rows) {
		// Writes into the caller's map, so extra parameters put there first travel with these; the
		// business name comes from a system property of this JVM.
		inParams.put(BUSINESS_NAME_PARAM, System.getProperty(Constants.BUSINESS_NAME));
		inParams.put(JOB_NAME_PARAM, jobName);
		inParams.put(REGION_NAME_PARAM, regionName);
		inParams.put(VALUATION_DATE_PARAM, valuationDt);
		inParams.put(RUN_DATE_PARAM, runDt);
		inParams.put(MARSREQUESTID_PARAM, marsReqId);
		// The array is built only when the procedure binds it, on the connection of that call,
		// since the descriptor needs a live connection; the type name is the one given to the
		// constructor.
		inParams.put(DATA_PARAM, new AbstractSqlTypeValue() {
			@Override
			protected Object createTypeValue(Connection conn, int sqlType, String typeName) throws SQLException {
				return new ARRAY(new ArrayDescriptor(typeName, conn), conn, rows.on(conn));
			}
		});
		try {
			Map<String, Object> out = execute(inParams);
			log.info("Saved [" + getSql() + "] " + out.get(MESSAGE_OUT_PARAM));
			return true;
		} catch (Exception e) {
			log.error("Cannot save [" + getSql() + "]", e);
			return false;
		}
	}
}
