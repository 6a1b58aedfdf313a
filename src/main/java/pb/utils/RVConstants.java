/*
 * Holds shared constants for the valuation and cache code: region paths, field-list keys,
 * qualified field names, asset and entity type names, request operation names, retry delays and
 * default key-field lists. Everything is static, and nothing here computes or refers to other
 * state.
 */
package pb.utils;

public final class RVConstants {

    /**
     * Region and sub-region paths begin with "/" so they can be appended to a parent path.
     */
    public static final String JOBDETAILS = "/JOB_DETAILS";
    
		public static final String DETAILS = "/DETAILS";
	  
		public static final String RERUNDETAILS = "/RERUN_DETAILS";	
	
	  public static final String DEFINITION = "/DEFINITION";	
	  
	  public static final String ERRORDETAILS = "/ERROR_DETAILS";	
	  
	  public static final String COMMAND_REGION = "/command";

	  /**
	   * These are key names for field lists, not field names themselves.
	   */
	  public static final String OBJFIELDS="OBJFIELDS";

		public static final String KEYFIELDS="KEYFIELDS";
		public static final String AGGFIELDS="AGGFIELDS";
		public static final String NATFIELDS="NATFIELDS";
		
		public static final String CUSP="CUSP";
		public static final String ISIN="ISIN";
		
		public static final String FIELDTYPE="FIELDTYPE";
		public static final String NATFIELDTYPE="NATFIELDTYPE";
		public static final String FIELD="FIELD";
		
		public static final String TRDCRCYFIELD="RDSResult:IssrCrcy";
		public static final String CRVCRCYFIELD="RDSResult:TrdCrcy";
		//DO NOT add or remove any fields for valid date or job id or batch id!
		public static final String TRDIDFIELD="RDSCDSContract:TrdI";
		/**
		 * Qualified field names take the form "Entity:Field", with a colon between the entity and
		 * its attribute.
		 */
		public static final String CALYPSOIDFIELD="RDSCDSContract:CalypsoID";
		public static final String ASSETIDFIELD="RDSResult:AssetId";
		public static final String JOBIDFIELD="RDSValuationContext:ValuationJobId";
		public static final String VALIDDFIELD="RDSValuationContext:ValidD";

		public static final String INCLUDED_INDEX_ISSUER="INCLUDED_INDEX_ISSUER";

		
		/**
		 * Asset-class, curve and result-type names, compared as exact, case-sensitive strings.
		 */
		public static final String LOAN="Loan";
		public static final String BOND="Bond";
		public static final String PFDS="Preferreds";
		public static final String CDO="CDO";
		public static final String CDS="CDS";
		public static final String CREDITCURVE="CreditCurve";
		public static final String IRCURVE="IRCurve";
		public static final String IRTENOR="IRTenor";
		public static final String CSTENOR="CSTenor";
		public static final String DEFAULTTIME="DefaultTimes";
		public static final String CURRENCY="Currency";
		public static final String ERROR="Error";
		public static final String SKEWTENOR="SkewTenor";
		public static final String ATTACHEMENTPOINT="AttachmentPoint";
		public static final String SUCCESS="Success";
		public static final String BUY="Buy";
		public static final String SELL="Sell";
		
		/**
		 * Operation names that identify the kind of request being made.
		 */
		public static final String RESOLVE="RESOLVE";
		public static final String REPLINE="REPLINE";
		public static final String DRILLTHRU="DRILLTHRU";
		public static final String CREATE="CREATE";
		public static final String UPDATE="UPDATE";
		public static final String DELETE="DELETE";
		public static final String SAVE_USERPORT="SAVE_USERPORT";
		public static final String ITERATOR_KEY_REQUEST="ITERATOR_KEY_REQUEST";
		public static final String ITERATOR_DATA_REQUEST="ITERATOR_DATA_REQUEST";

		/**
		 * Full region paths for undecomposed CDS risk results, one for each source system.
		 */
		public static final String RISKREGION_CALYPSO="/RESULTS/EOD/RISK/CALYPSO/CDS/UNDECOMPOSED";
		public static final String RISKREGION_MARS="/RESULTS/EOD/RISK/MARS/CDS/UNDECOMPOSED";
		
		/**
		 * Both delays are in milliseconds: 900000 is 15 minutes and 5000 is 5 seconds. They are
		 * not final, so any code can change them at runtime.
		 */
		public static int RETRYSLEEP=900000;
		public static int DBRETRYSLEEP=5000;
		
		// Ten hours in milliseconds
		public static final long BUMPBONDMATDATE=10*60*60*1000;
		
		public static final String UNKNOWN = "UNKNOWN";
	
		public static final int ERROR_LENGTH_LIMIT = 30;
		
		public static final String ENABLEIDMAP = "ENABLEIDVALMAP";
		
		/**
		 * Bare entity names without a ":Field" part.
		 */
		public final static String[] CACHEABLEENTITIES = new String[] { 
		"RDSValuationJob", "RDSValuationContext", "RDSScenario", "RDSDataSet", "RDSValuationBatch", "RDSAssetClass" };
		
		// Default key fields of result details
		public final static String[] DETAILSKEYFIELDS = new String[] { 
			"RDSResult:ScenarioId", "RDSResult:ValuationContextId", "RDSResult:DataSetId", "RDSResult:AssetClassId", "RDSResult:AssetId" };
}
