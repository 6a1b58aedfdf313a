/*
 * Runs a stored procedure that fetches region data for a business, region path, valuation date and
 * run date. Field ids and query criteria go in as Oracle collection types. The returned cursor is
 * turned into a ResponseEntity by OraFormatter. The request entity and the object field name and
 * type lists are instance state, set through the chained setters before exec is called. The cursor
 * extractor and the criteria array builder both read that state during execute. getRegionName maps
 * the request's portfolio group region to a fixed path. Any failure in exec is rethrown unchecked.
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

public class GetRegionDataProc extends StoredProcedure {
  static Logger log = Logger.getLogger(GetRegionDataProc.class.getName());

  private static final String PROC_NAME = "GEMFIRE_REGION_DATA_PKG.getRegionData";

  private static final String VARCHAR2_TABTYP = "VARCHAR2_TABTYP";
  private static final String CRITERIA_PARAM_TYPE = "CRITERIA_OTABTYP";

  private static final String BUSINESS_NAME_PARAM = "p_Business_name";
  private static final String REGION_NAME_PARAM = "p_Region_name";
  private static final String VALUATION_DATE_PARAM = "p_Valuation_date";
  private static final String RUN_DATE_PARAM = "p_Run_date";
  private static final String MARSREQUESTID_PARAM = "p_Mars_Request_ID";

  private static final String CONTEXT_PARAM = "p_context";
  private static final String CRITERIA_PARAM = "p_criteria";

  private static final String MESSAGE_OUT_PARAM = "p_message";
  private static final String CURSOR_OUT_PARAM = "p_cursor";

  /**
   * This field and the two lists are read back inside execute by the anonymous extractor and array
   * builder. An instance therefore serves one request at a time, and all three must be set before
   * exec.
   */
  private RequestEntity reqEntity;

  private List<String> objFlds;
  private List<String> objFldTypes;

  public List<String> getObjFlds() {
    return objFlds;
  }

  public GetRegionDataProc setObjFlds(List<String> objFlds) {
    this.objFlds = objFlds;
    return this;
  }

  public List<String> getObjFldTypes() {
    return objFldTypes;
  }

  public GetRegionDataProc setObjFldTypes(List<String> objFldTypes) {
    this.objFldTypes = objFldTypes;
    return this;
  }

  public RequestEntity getReqEntity() {
    return reqEntity;
  }

  public GetRegionDataProc setReqEntity(RequestEntity reqEntity) {
    this.reqEntity = reqEntity;
    return this;
  }

  public GetRegionDataProc(JdbcTemplate jdbcTemplate) {
    super();
    setSql(PROC_NAME);
    setJdbcTemplate(jdbcTemplate);

    declareParameter(new SqlParameter(BUSINESS_NAME_PARAM, Types.VARCHAR));
    declareParameter(new SqlParameter(REGION_NAME_PARAM, Types.VARCHAR));
    declareParameter(new SqlParameter(VALUATION_DATE_PARAM, Types.DATE));
    declareParameter(new SqlParameter(RUN_DATE_PARAM, Types.TIMESTAMP));
    // Declaration order is the positional order of the procedure's arguments. For ARRAY
    // parameters, the type name given here is what Spring later hands to createTypeValue.
    declareParameter(new SqlParameter(MARSREQUESTID_PARAM, Types.ARRAY, VARCHAR2_TABTYP));

    declareParameter(new SqlParameter(CONTEXT_PARAM, Types.ARRAY, VARCHAR2_TABTYP));
    declareParameter(new SqlParameter(CRITERIA_PARAM, Types.ARRAY, CRITERIA_PARAM_TYPE));

    declareParameter(new SqlOutParameter(MESSAGE_OUT_PARAM, Types.VARCHAR));

    declareParameter(new SqlOutParameter(CURSOR_OUT_PARAM, OracleTypes.CURSOR, new ResultSetExtractor() {

      @Override
      public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
        log.info("Returned from stored proc=" + System.currentTimeMillis());

        // reqEntity, objFlds and objFldTypes are read when the cursor is extracted, not when the
        // procedure is built.
        return OraFormatter.formatRegionData(reqEntity.getPortfolioGroupRegion(), reqEntity.getQuery().getFieldIdSet(), rs, objFlds, objFldTypes);
      }
    }));

    super.compile();
  }

  /**
   * Order matters here. The Global checks come first, so a name such as CptyGlobalX maps to
   * /RV/CptyAggGlobal and not /RV/CptyAgg. Cpty is tested before Issuer, so a name holding both
   * without Global becomes /RV/CptyAgg. A name matching none of them returns null, and that null
   * is passed on as the region parameter.
   */
  private String getRegionName(String rgnName) {
    String fullRegionName = null;

    if (rgnName.contains("Issuer") && rgnName.contains("Global")) {
      fullRegionName = "/RV/IssuerAggGlobal";
    } else if (rgnName.contains("Cpty") && rgnName.contains("Global")) {
      fullRegionName = "/RV/CptyAggGlobal";
    } else if (rgnName.contains("Cpty")) {
      fullRegionName = "/RV/CptyAgg";
    } else if (rgnName.contains("Issuer")) {
      fullRegionName = "/RV/IssuerAgg";
    } else if (rgnName.contains("Trade")) {
      fullRegionName = "/RV/TradeAgg";
    }

    return fullRegionName;
  }

  public ResponseEntity exec(Date recordingDate, final String validD, final String businessName) {
    try {
      log.info("getRegionData Parameters[" + reqEntity.getPortfolioGroupRegion() + "," + recordingDate + "]");

      // validD must be epoch milliseconds written as a decimal string. Long.valueOf throws
      // NumberFormatException for anything else, and "0" gives the epoch start.
      log.info("validD=" + validD + "=" + new Date(Long.valueOf(validD)));

      final String rgnName = getRegionName(reqEntity.getPortfolioGroupRegion());
      log.info("regionName=" + rgnName);

      Map inParams = new HashMap<String, Object>();
      inParams.put(BUSINESS_NAME_PARAM, businessName);
      inParams.put(REGION_NAME_PARAM, rgnName);

      inParams.put(VALUATION_DATE_PARAM, new Date(Long.valueOf(validD)));
      inParams.put(RUN_DATE_PARAM, recordingDate);
      // No request ids are sent. The collection parameter is bound as SQL NULL.
      inParams.put(MARSREQUESTID_PARAM, null);
      // AbstractSqlTypeValue defers building the array until Spring binds parameters on a live
      // connection, because ArrayDescriptor needs the connection. typeName arrives as
      // VARCHAR2_TABTYP from the declaration.
      inParams.put(CONTEXT_PARAM, new AbstractSqlTypeValue() {

        @Override
        protected Object createTypeValue(Connection conn, int sqlType, String typeName) throws SQLException {
          ArrayDescriptor desc = new ArrayDescriptor(typeName, conn);
          return new ARRAY(desc, conn, reqEntity.getQuery().getFieldIdSet().toArray());
        }
      });
      inParams.put(CRITERIA_PARAM, new AbstractSqlTypeValue() {

        @Override
        protected Object createTypeValue(Connection conn, int sqlType, String typeName) throws SQLException {
          ArrayDescriptor desc = new ArrayDescriptor(typeName, conn);
          // Each criterion is converted to a STRUCT using the resolved region path and the object
          // field lists. This runs during binding, which is why the "Calling stored proc now" log
          // line comes from here.
          STRUCT[] structs = OraFormatter.formatCriteria(reqEntity.getQuery().getCriteriaGroup().getCriteriaSet(), conn, rgnName, objFlds,
              objFldTypes);
          long time = System.currentTimeMillis();
          log.info("Calling stored proc now=" + time);
          return new ARRAY(desc, conn, structs);
        }
      });

      long time = System.currentTimeMillis();
      log.info("Executing request...");
      Map<String, Object> out = execute(inParams);
      log.info("Returned from stored proc=" + System.currentTimeMillis() + ". FINISHED SP EXECUTION[" + (System.currentTimeMillis() - time) + "]");
      ResponseEntity res = null;
      if (out != null) {
        String message = (String) out.get(MESSAGE_OUT_PARAM);
        log.info("Got result message=" + message);

        // The cursor value is whatever formatRegionData returned. The p_message text is only
        // logged.
        res = (ResponseEntity) out.get(CURSOR_OUT_PARAM);
      }

      return res;

    } catch (Throwable e) {
      // sneakyThrow never returns normally. The throw keyword exists only so the compiler sees the
      // method end here.
      throw sneakyThrow(e);
    }
  }

  // Rethrows any throwable unchanged, without wrapping it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so no ClassCastException occurs. Checked exceptions pass
    // through even though exec does not declare them.
    throw (T) thrown;
  }
}
