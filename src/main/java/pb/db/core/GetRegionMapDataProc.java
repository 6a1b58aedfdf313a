/*
 * Runs the stored procedure GEMFIRE_REGION_DATA_PKG.getRegionMapData and turns the cursor it
 * returns into a ResponseEntity. The constructor declares the procedure's parameters in call order
 * and attaches a cursor extractor that hands the rows to OraFormatter.formatRegionData. A caller
 * sets the request entity and the two field lists through the chained setters, then calls exec.
 * exec maps the group and detail region names to aggregate paths, builds the Oracle array
 * arguments from the request's query, runs the procedure and returns the extracted response. The
 * three fields are shared state: both exec and the callbacks run during execute read them.
 */
package pb.db.core;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.support.AbstractSqlTypeValue;
import org.springframework.jdbc.object.StoredProcedure;

import pb.db.util.OraFormatter;
import pb.entities.RequestEntity;
import pb.entities.ResponseEntity;

public class GetRegionMapDataProc extends StoredProcedure{
	static Logger log = Logger.getLogger(GetRegionMapDataProc.class.getName());
	private static final String PROC_NAME = "GEMFIRE_REGION_DATA_PKG.getRegionMapData";

	/**
	 * Oracle collection type names for the ARRAY parameters; Spring passes them as typeName to
	 * createTypeValue, where ArrayDescriptor looks them up on the live connection.
	 */
	private static final String VARCHAR2_TABTYP = "VARCHAR2_TABTYP";
	private static final String CRITERIA_PARAM_TYPE = "CRITERIA_OTABTYP";
	private static final String BUSINESS_NAME_PARAM = "p_Business_name";
	private static final String REGION_NAME_PARAM = "p_Region_name";
	private static final String VALUATION_DATE_PARAM = "p_Valuation_date";
	private static final String RUN_DATE_PARAM = "p_Run_date";
	private static final String MARSREQUESTID_PARAM = "p_Mars_Request_ID";
	private static final String CONTEXT_PARAM = "p_context";
	private static final String CRITERIA_PARAM = "p_criteria";
	private static final String CONTEXT_REGION_NAME_PARAM = "p_context_Region_Name";
	private static final String MESSAGE_OUT_PARAM = "p_message";
	private static final String CURSOR_OUT_PARAM = "p_cursor";
	/**
	 * Set per call before exec; read again later inside the extractor and the criteria builder
	 * while execute is running, so they must not change between setting them and exec returning.
	 */
	private RequestEntity reqEntity;
	private List<String> objFlds;
	private List<String> objFldTypes;
	
	public List<String> getObjFlds() {
		return objFlds;
	}

	/**
	 * Each setter returns this, so calls can be chained as setObjFlds(...).setObjFldTypes(...).
	 */
	public GetRegionMapDataProc setObjFlds(List<String> objFlds) {
		this.objFlds = objFlds;
		return this;
	}
	
	public List<String> getObjFldTypes() {
		return objFldTypes;
	}

	public GetRegionMapDataProc setObjFldTypes(List<String> objFldTypes) {
		this.objFldTypes = objFldTypes;
		return this;
	}

	public RequestEntity getReqEntity() {
		return reqEntity;
	}

	public GetRegionMapDataProc setReqEntity(RequestEntity reqEntity) {
		this.reqEntity = reqEntity;
		return this;
	}

	/**
	 * StoredProcedure places the call's placeholders in the order parameters are declared, so this
	 * order must match the procedure's parameter positions; inserting or reordering a declaration
	 * shifts every later argument.
	 */
	public GetRegionMapDataProc(JdbcTemplate template){
		setSql(PROC_NAME);
		setJdbcTemplate(template);
		declareParameter(new SqlParameter(BUSINESS_NAME_PARAM, Types.VARCHAR));
		declareParameter(new SqlParameter(REGION_NAME_PARAM, Types.VARCHAR));
		declareParameter(new SqlParameter(VALUATION_DATE_PARAM, Types.DATE));
		declareParameter(new SqlParameter(RUN_DATE_PARAM, Types.TIMESTAMP));
		declareParameter(new SqlParameter(MARSREQUESTID_PARAM,Types.ARRAY, VARCHAR2_TABTYP));
		declareParameter(new SqlParameter(CONTEXT_PARAM,Types.ARRAY, VARCHAR2_TABTYP));
		declareParameter(new SqlParameter(CRITERIA_PARAM,Types.ARRAY, CRITERIA_PARAM_TYPE));
		declareParameter(new SqlParameter(CONTEXT_REGION_NAME_PARAM, Types.VARCHAR));
		declareParameter(new SqlOutParameter(MESSAGE_OUT_PARAM, Types.VARCHAR));
		// Spring calls this for the p_cursor out parameter during execute; it formats rows using
		// the detail region, the query's field id set and the current objFlds and objFldTypes.
		ResultSetExtractor<ResponseEntity> rse = new ResultSetExtractor<ResponseEntity>() {

			@SuppressWarnings("unchecked")
			@Override
			public ResponseEntity extractData(ResultSet rset) throws SQLException,
					DataAccessException {
				log.info("Returned from stored proc now="+System.currentTimeMillis());
				ResponseEntity resp = OraFormatter.formatRegionData(reqEntity.getPortfolioDetailRegion(), reqEntity.getQuery().getFieldIdSet(),rset, objFlds, objFldTypes);
				return resp;
			}
		};

		// Declared last to match the procedure's final parameter; compile() fixes the call string,
		// after which no more parameters can be declared.
		declareParameter(new SqlOutParameter(CURSOR_OUT_PARAM, OracleTypes.CURSOR,rse));
		compile();
	}

	// Maps a portfolio region name to its aggregate region path
	private String getRegionName(String regionName){
		// The order of the checks decides overlapping names: "Global" pairs are tested before the
		// plain tokens, and "Cpty" before "Issuer". For example, "IssuerGlobal" gives
		// /RV/IssuerAggGlobal, not /RV/IssuerAgg, and a name holding both "Cpty" and "Issuer"
		// without "Global" gives /RV/CptyAgg. The argument must be non-null because contains is
		// called on it.
		if(regionName.contains("Issuer") && regionName.contains("Global")){
			return "/RV/IssuerAggGlobal";
		}
		if(regionName.contains("Cpty") && regionName.contains("Global")){
			return "/RV/CptyAggGlobal";
		}
		if(regionName.contains("Cpty")){
			return "/RV/CptyAgg";
		}
		if(regionName.contains("Issuer")){
			return "/RV/IssuerAgg";
		}
		if(regionName.contains("Trade")){
			return "/RV/TradeAgg";
		}
		return null;
	}
	
	/**
	 * validD is a string of epoch milliseconds that becomes the valuation date, and recordingDate
	 * is sent as the run timestamp. The result is the ResponseEntity built by the cursor
	 * extractor, or null when execute returns no output map.
	 */
	public  ResponseEntity exec(final Date recordingDate, String validD, String businessName){
		log.info("getRegionMapData parameters["+reqEntity.getPortfolioGroupRegion()+","+reqEntity.getPortfolioDetailRegion()+","+recordingDate+"]");
		// Long.valueOf also runs here, so a non-numeric validD throws NumberFormatException before
		// any database work.
		log.info("validD="+validD+"="+new Date(Long.valueOf(validD)));
		final String  rgnName = getRegionName(reqEntity.getPortfolioGroupRegion());
		final String cRgnName = getRegionName(reqEntity.getPortfolioDetailRegion());
		Map<String, Object> inparams = new HashMap<String, Object>();
		inparams.put(BUSINESS_NAME_PARAM,businessName);
		inparams.put(REGION_NAME_PARAM,rgnName);
		inparams.put(VALUATION_DATE_PARAM,new Date(Long.valueOf(validD)));
		inparams.put(RUN_DATE_PARAM,recordingDate);
		// An explicit null entry sends SQL NULL for this array argument, rather than leaving it
		// undeclared.
		inparams.put(MARSREQUESTID_PARAM,null);
		// The array is built lazily, once Spring has a connection, from the query's field id set
		// as it stands at call time.
		inparams.put(CONTEXT_PARAM,new AbstractSqlTypeValue(){
			protected Object createTypeValue(Connection conn, int sqlType, String typeName)
					throws SQLException {
				ArrayDescriptor desc = new ArrayDescriptor(typeName,conn);
				ARRAY contextArray = new ARRAY(desc,conn,reqEntity.getQuery().getFieldIdSet().toArray());
				return contextArray;
			} 			
		});
		
		// The criteria STRUCTs are made against the same connection and keyed by the detail
		// region's aggregate path (cRgnName). This log line is therefore the last step before the
		// call itself.
		inparams.put(CRITERIA_PARAM,new AbstractSqlTypeValue(){
			protected Object createTypeValue(Connection conn, int sqlType, String typeName)
					throws SQLException {
				ArrayDescriptor desc = new ArrayDescriptor(typeName,conn);
				STRUCT[] criteriaArray = OraFormatter.formatCriteria(reqEntity.getQuery().getCriteriaGroup().getCriteriaSet(),conn,cRgnName, objFlds, objFldTypes);
				log.info("Caling stored proc now="+System.currentTimeMillis());
				return new ARRAY(desc,conn,criteriaArray);
			}   			
		});
		inparams.put(CONTEXT_REGION_NAME_PARAM,cRgnName);
		long time = System.currentTimeMillis();
		log.info("Executing request...");
		// The returned map is keyed by out-parameter name: p_message holds the procedure's message
		// string and p_cursor holds whatever the extractor returned.
		Map<String, Object> out = execute(inparams);
		log.info("Returned from stored proc="+System.currentTimeMillis()+". FINISHED SP EXECUTION["+(System.currentTimeMillis()-time)+"]");
		ResponseEntity resp = null;
		if(out != null){
			String msg = (String)out.get(MESSAGE_OUT_PARAM);
			log.info("Got result="+msg);
			resp = (ResponseEntity)out.get(CURSOR_OUT_PARAM);
		}
		return resp;
	}
}
