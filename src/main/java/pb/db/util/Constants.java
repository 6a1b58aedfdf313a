/*
 * Gathers shared constants: column and region field names, region paths, type names, record and
 * table type names, a package name and one fixed SQL query. The class has no state or methods, and
 * callers read the fields directly.
 */
package pb.db.util;

public class Constants {

	public static final String DELIMITER=",";
	public static final String COLUMN_ID="COLUMN_ID";
	public static final String REGION_ID="REGION_ID";
	public static final String COLUMN_NAME="COLUMN_NAME";
	public static final String COLUMN_TYPE="COLUMN_TYPE";
	public static final String COLUMN_DATATYPE="COLUMN_DATATYPE";
	public static final String REGION_TABLE_REF="REGION_TABLE_REF";
	public static final String REGION_COLUMN_REF="REGION_COLUMN_REF";
	public static final String COLUMN_ORDER="COLUMN_ORDER";
	public static final String REGION_NAME="REGION_NAME";
	public static final String REGION_DATA_LEVEL="REGION_DATA_LEVEL";
	public static final String CREATION_DATE="CREATION_DATE";
	public static final String BEAN_CONTEXT="rvBeans.xml";
	/**
	 * KEY_INDIC and KEY_INDIC_FLDS hold the same text, so either name yields an equal string.
	 */
	public static final String KEY_INDIC="KEY_INDIC";
	public static final String MEASURE="MEASURE";
	public static final int MAX_FIELDS = 551;
	/**
	 * MAP_MAX_FIELDS is exactly one larger than MAX_FIELDS (552 versus 551), so the two are not
	 * interchangeable when sizing field arrays.
	 */
	public static final int MAP_MAX_FIELDS = 552;
	public static final int ERROR_FIELDS = 7;
	public static final int ORA_STR_MAX_LEN = 32767;
	public final static int L_REC_ID = 0;
	public static final String KEY_FLDS = "KEY";
	public static final String KEY_INDIC_FLDS = "KEY_INDIC";
	public static final String OBJ_FLDS = "OBJECT";
	public static final String OBJ_FLD_TYPES = "OBJ_FLD_TYPES";
	public static final String AGGR_FLDS = "AGGREGATE";
	public static final String KEY_INDIC_IDX = "KEY_INDIC_IDX";
	public static final String AGGR_IDX = "AGGR_IDX";
	public static final String DRILLTHRU = "DRILLTHRU";
	public static final String REPLINE = "REPLINE";
	public static final String SUCCESS = "SUCCESS";
	/**
	 * These names begin with a slash, unlike the plain name constants around them.
	 */
	public static final String JOBDETAILS = "/JOB_DETAILS";
	public static final String DETAILS = "/DETAILS";
	public static final String DEFINITION = "/DEFINITION";
	public static final String RERUNDETAILS = "/RERUN_DETAILS";
	public static final String ERROR_DETAILS = "/ERROR_DETAILS";
	public static final String OBJFIELDS = "OBJFIELDS";
	public static final String KEYFIELDS = "KEYFIELDS";
	public static final String AGGFIELDS = "AGGFIELDS";
	public static final String FIELDTYPE = "FIELDTYPE";
	public static final String NATFIELDTYPE = "NATFIELDTYPE";
	public static final String CACHE_JOBS = "CACHE_JOBS";
	public static final String NATFIELDS = "NATFIELDS";
	/**
	 * Full region paths, all under /RV. The *_TYPE strings below share the same stems but carry no
	 * path.
	 */
	public static final String ERROR_REGION = "/RV/Error_Details";
	public static final String TRADE_REGION = "/RV/TradeAgg";
	public static final String ISSUER_REGION = "/RV/IssuerAgg";
	public static final String CPTY_REGION = "/RV/CptyAgg";
	public static final String GLOBAL_ISSUER_REGION = "/RV/IssuerAggGlobal";
	public static final String GLOBAL_CPTY_REGION = "/RV/CptyAggGlobal";
	public static final String TRADE_TYPE = "TRADE";
	public static final String ISSUER_TYPE = "ISSUER";
	public static final String CPTY_TYPE = "CPTY";
	public static final String GLOBAL_ISSUER_TYPE = "GLOBAL_ISSUER";
	public static final String GLOBAL_CPTY_TYPE = "GLOBAL_CPTY";
	public static final int ROLLOVERDAYS=2;
	/**
	 * A member enum is static by language rule, so the static keyword here changes nothing.
	 */
	public static enum LoadType {DATA_LOAD, MAP_LOAD, DATA_ERR_LOAD};
	/**
	 * Each value joins a type name and an attribute name with a colon, as in
	 * RDSValuationContext:AsOfD.
	 */
	public static final String VALUATIONCONTEXT_NAME="RDSValuationJob:ValuationJobName";
	public static final String VALID_D="RDSValuationContext:ValidD";
	public static final String VALUATIONCONTEXT_ID="RDSValuationContext:RDSI";
	public static final String ASOF_D="RDSValuationContext:AsOfD";
	public static final String RV_CHILD_CQ_POOL = "RVChildCqPool";
	
	public static final String BUSINESS_NAME = "BUSINESS_NAME";

	/**
	 * These names are plain strings with no compile-time link to what they name, so the compiler
	 * cannot catch a misspelling.
	 */
	public static final String REGIONAGGMAPDATA_ORECTYP = "REGIONAGGMAPDATA_ORECTYP";
	public static final String REGIONAGGDATA_ORECTYP = "REGIONAGGDATA_ORECTYP";
	public static final String REGIONAGGDATA_ERR_ORECTYP = "REGIONAGGDATA_ERR_ORECTYP";
	public static final String ERRORDATA_OTABTYP = "ERRORDATA_OTABTYP";
	public static final String ERRORDATA_ORECTYP = "ERRORDATA_ORECTYP";
	public static final String NUM_TABTYP = "NUM_TABTYP";
	public static final String CRITERIA_ORECTYP = "CRITERIA_ORECTYP";
	public static final String PACKAGE_NAME = "GEMFIRE_REGION_DATA_PKG";

	/**
	 * The query selects three columns whose names equal REGION_ID, REGION_NAME and CREATION_DATE
	 * above, so a result set can be read with those constants as column labels.
	 */
	public static final String REGION_SQL = "select REGION_ID, REGION_NAME, CREATION_DATE from REGION";


}
