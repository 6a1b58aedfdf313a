/*
 * Converts in-memory region aggregation data and query criteria into Oracle object types, and
 * converts a cached query's result set back into plain rows. The three struct formatters share one
 * pattern: copy key indicator fields and aggregate fields from each entry's value list into
 * attribute positions supplied by RVPersistenceHelper, turn sentinel doubles into nulls, then add
 * either a child RV-UID number array or an array of error structs. The ResultSet formatter reads
 * columns by configured type into a response entity. formatCriteria builds one struct of column,
 * operator and SQL fragment per criterion, using splitCriterionValue to break over-long value
 * lists into several structs. Struct-building time is measured separately from the rest of each
 * conversion and logged.
 */
package pb.db.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.apache.log4j.Logger;

import pb.db.types.MetaData;
import pb.db.types.RegionData;
import pb.db.types.RegionDataMap;
import pb.entities.CriteriaEntity;
import pb.entities.HViewDetailEntity;
import pb.entities.ResponseEntity;

/**
 * <p>Reads a region data map and formats for Oracle Objects</p>
 */
public class OraFormatter {
	
	/**
	 * Shared by every method for progress, size and timing messages.
	 */
	static Logger log = Logger.getLogger(OraFormatter.class.getName());
    
	
	/**
	 * Formats a parent region data map, with the child RV-UIDs of each entry, as Oracle objects
	 * @param dataMap region data map to convert
	 * @param conn connection used to create the Oracle objects
	 * @return one struct per map entry
	 * @throws SQLException
	 */
	public static STRUCT[] formatRegionDataMap(RegionDataMap dataMap, Connection conn) throws SQLException{
		int strctIdx = 0;
		STRUCT[] regionAggrStrcts = null;
		List<String> objFieldList = null;
		List<MetaData> mdColumnList = null;

		// Left at -1 when the configured field list lacks the parent RV-UID or MTM field; they
		// feed only the debug log below.
		int parentRvuidIdx= -1, parentMtmIdx=-1;
		// structImportTime sums only the time spent constructing ARRAY and STRUCT objects, so the
		// closing log can report it apart from the remaining application time.
		long st = 0,structImportTime = 0;

		Map<Object, ArrayList<HViewDetailEntity>> childKeyMap = dataMap.getChildKeyMap();

		long startTime = System.currentTimeMillis();
		
		log.info("START CONVERTING REGION DATA MAP TO ORACLE FORMAT...");
		log.info("Map size=" + dataMap.size());
		log.info("Parent Region=" + dataMap.getPRgnName());
		log.info("Child Region=" + dataMap.getCRgnName());

		// Both descriptors are resolved by type name through conn once and reused for every entry,
		// so these Oracle types must be visible to that connection.
		StructDescriptor strctDesc = StructDescriptor.createDescriptor("REGIONAGGMAPDATA_ORECTYP", conn);
		ArrayDescriptor arryDesc = new ArrayDescriptor("NUM_TABTYP", conn);

		// Positions in this list index into each entry's value list.
		objFieldList = RVPersistenceHelper.getFieldList(Constants.OBJ_FLDS);
		log.debug("objFldList size="+objFieldList.size());
		
		mdColumnList = RVPersistenceHelper.getMetaDataByRegion(dataMap.getPRgnName());
		log.debug("mdColumnList size="+mdColumnList.size());
		
		parentRvuidIdx = objFieldList.indexOf("RDSResult:RVUID");
		parentMtmIdx = objFieldList.indexOf("RDSResult:MTM");
		
		// One struct per map entry, filled in the map's iteration order.
		regionAggrStrcts = new STRUCT[dataMap.size()];
		
		//Get Indexes of Key Indicator Fields in the Memory Aggregation Map (Object[])
		if(objFieldList.size() != mdColumnList.size()){  
			// Failing here, before the loop, means no partly built array is ever returned when the
			// configured fields and the region metadata differ in count.
			log.info("Field counts are not same between DB and Definition"); 
			throw new RuntimeException("Field counts are not same between DB and Definition");
		}

		// The arrays work in pairs: element keyIndicatorFldIdxArr[i] of an entry is written to
		// attribute keyIndicatorColOrderArr[i], e.g. field index 3 with column order 0 puts the
		// entry's fourth value into the first struct attribute; the same holds for the aggregate
		// pair.
		int[] keyIndicatorFldIdxArr = RVPersistenceHelper.getFieldIdx(Constants.KEY_INDIC_IDX);
		int[] keyIndicatorColOrderArr = RVPersistenceHelper.getMdKeyIndicColOrds();
		int[] aggrFldIdxArr = RVPersistenceHelper.getFieldIdx(Constants.AGGR_IDX);
		int[] aggrColOrderArr = RVPersistenceHelper.getMdAggrColOrders();

		int keyIndicatorFldIdxCnt = keyIndicatorFldIdxArr.length;
		int aggrFldLen = aggrFldIdxArr.length;

		ARRAY currRegionChldRvuidArr = null;
		Object[] childRvuids = null;

		for(Map.Entry<Object, ArrayList<Object>> tmpEntry : dataMap.entrySet()){
			// Sized MAP_MAX_FIELDS; attributes not written stay null, and slot MAX_FIELDS is kept
			// for the child RV-UID array.
			Object[] objArr = new Object[Constants.MAP_MAX_FIELDS];
			ArrayList<Object> tmpObjArrList = tmpEntry.getValue();
			Double tmp= null;
			int idx=0;
 			if(parentRvuidIdx != -1 && parentMtmIdx !=-1)
				log.debug("Parent RVUID=" + tmpObjArrList.get(parentRvuidIdx)
								+ ": MTM=" + tmpObjArrList.get(parentMtmIdx)
				);
			
			for(int i=0; i<keyIndicatorFldIdxCnt; i++){
				objArr[keyIndicatorColOrderArr[i]] = tmpObjArrList.get(keyIndicatorFldIdxArr[i]);
			}
			for(int i=0; i<aggrFldLen; i++){
				tmp = (Double)(tmpObjArrList.get(aggrFldIdxArr[i]));
				// The comparisons unbox the value, so an entry equal to Double.MAX_VALUE,
				// Double.MIN_VALUE (the smallest positive double) or NaN is stored as a SQL null;
				// a null element would throw NullPointerException when unboxed.
				if(tmp != Double.MAX_VALUE && tmp!= Double.MIN_VALUE && !Double.isNaN(tmp)){
					objArr[aggrColOrderArr[i]] = tmp.doubleValue();
				}else
					objArr[aggrColOrderArr[i]] = null;
			}

			// Every data map key needs a list in the child key map; a missing key yields null and
			// the size call below throws.
			ArrayList<HViewDetailEntity> hViewDList = childKeyMap.get(tmpEntry.getKey());
			childRvuids = new Object[hViewDList.size()];

			//Creat Child Region RV-UID array and set to Object Aray
			for(HViewDetailEntity chldRecord : hViewDList){
				log.debug("Child RVUID=" + chldRecord.getRvUID());
				// Child RV-UIDs keep the order of the detail list.
				childRvuids[idx++] = chldRecord.getRvUID();
			}
			// Timing starts here so that both the child ARRAY and the parent STRUCT count as
			// struct time.
			st = System.currentTimeMillis();
			currRegionChldRvuidArr = new ARRAY(arryDesc, conn, childRvuids );

			//Child Records
			objArr[Constants.MAX_FIELDS] = currRegionChldRvuidArr;
			
			regionAggrStrcts[strctIdx++] = new STRUCT(strctDesc, conn, objArr);
			
			structImportTime+=(System.currentTimeMillis()-st);
			
			objArr=null;childRvuids=null;
			currRegionChldRvuidArr=null;	tmpObjArrList=null;
		}

		// App time is the total elapsed time minus the accumulated struct time.
		log.info("END CONVERSION. APP TIME[" + 
					(System.currentTimeMillis()-startTime-structImportTime) + "] STRUCT TIME[" + structImportTime+"]"
		);
		
		return regionAggrStrcts;
	}
	
	/**
	 * Formats region data as Oracle objects
	 * @param rgnData region data to convert
	 * @param conn connection used to create the Oracle objects
	 * @return one struct per region data entry
	 * @throws SQLException
	 */
	public static STRUCT[] formatRegionData(RegionData rgnData, Connection conn) throws SQLException{
		int strctIdx = 0;
		STRUCT[] regionAggrStrcts = null;
		List<String> objFieldList = null;
		List<MetaData> mdColumnList = null;
		long st = 0,structImportTime = 0;

		log.info("Data size=" + rgnData.size());

		long startTime = System.currentTimeMillis();
		
		log.info("START CONVERTING REGION DATA TO ORACLE FORMAT...");
       
		// This record type has no child collection, so attributes are sized MAX_FIELDS with no
		// extra slot.
		StructDescriptor strctDesc = StructDescriptor.createDescriptor("REGIONAGGDATA_ORECTYP", conn);

		regionAggrStrcts = new STRUCT[rgnData.size()];
		
		//Get Indexes of Key Indicator Fields in the Memory Aggregation Map (Object[])
		int[] keyIndicatorFldIdxArr = RVPersistenceHelper.getFieldIdx(Constants.KEY_INDIC_IDX);
		int[] keyIndicatorColOrderArr = RVPersistenceHelper.getMdKeyIndicColOrds();
		int[] aggrFldIdxArr = RVPersistenceHelper.getFieldIdx(Constants.AGGR_IDX);
		int[] aggrColOrderArr = RVPersistenceHelper.getMdAggrColOrders();

		int keyIndicatorFldIdxCnt = keyIndicatorFldIdxArr.length;
		int aggrFldLen = aggrFldIdxArr.length;
        
		objFieldList = RVPersistenceHelper.getFieldList(Constants.OBJ_FLDS);
		mdColumnList = RVPersistenceHelper.getMetaDataByRegion(rgnData.getRegionName());
		
		if(objFieldList.size() != mdColumnList.size()){
			log.info("Field counts are not same between DB and Definition");
			throw new RuntimeException("Field counts are not same between DB and Definition");
		}

		Object[] regionDataStructAttribs = null;
		STRUCT tmpStrct = null;
		
		for(Map.Entry<Object, ArrayList<Object>> tmpEntry : rgnData.entrySet()){
			regionDataStructAttribs = new Object[Constants.MAX_FIELDS];
			ArrayList<Object> tmpObjArrList = tmpEntry.getValue();
            Double tmpDl= null;

			for(int i=0; i<keyIndicatorFldIdxCnt; i++){
				regionDataStructAttribs[keyIndicatorColOrderArr[i]] = tmpObjArrList.get(keyIndicatorFldIdxArr[i]);
			}
			for(int i=0; i<aggrFldLen; i++){
				tmpDl = (Double)(tmpObjArrList.get(aggrFldIdxArr[i]));
				// Sentinel and NaN aggregates become null, as in formatRegionDataMap.
				if(tmpDl != Double.MAX_VALUE && tmpDl!= Double.MIN_VALUE && !Double.isNaN(tmpDl)){
					regionDataStructAttribs[aggrColOrderArr[i]] = tmpDl.doubleValue();
				}else
					regionDataStructAttribs[aggrColOrderArr[i]] = null;
			}

			st = System.currentTimeMillis();
			tmpStrct = new STRUCT(strctDesc, conn, regionDataStructAttribs);
			
			structImportTime+=(System.currentTimeMillis()-st);
			regionAggrStrcts[strctIdx++] = tmpStrct;
		}

		log.info("END CONVERSION. APP TIME[" + 
					(System.currentTimeMillis()-startTime-structImportTime) + "] STRUCT TIME[" + structImportTime+"]"
		);
		
		return regionAggrStrcts;
	}
	
	/**
	 * Formats region data together with its error records as Oracle objects
	 * @param rgnData region data to convert
	 * @param conn connection used to create the Oracle objects
	 * @return one struct per region data entry
	 * @throws SQLException
	 */
	public static STRUCT[] formatRegionErrData(RegionData rgnData, Connection conn) throws SQLException{
		// errIdx and strctIdxErr live outside the loops and are reset to zero after each use so
		// every error record and error array starts filling at position 0.
		int strctIdx = 0, errIdx =0, strctIdxErr=0;
		STRUCT[] regionAggrStrcts = null;

		List<String> objFieldList = null;
		List<MetaData> mdColumnList = null;
		long st = -1,structImportTime = -1;

		log.info("Data size=" + rgnData.size());

		log.info("START CONVERTING REGION DATA TO ORACLE FORMAT...");
       
		// The outer record carries, beyond the normal attributes, a collection of
		// ERRORDATA_ORECTYP structs.
		StructDescriptor strctDesc = StructDescriptor.createDescriptor("REGIONAGGDATA_ERR_ORECTYP", conn);
		
		ArrayDescriptor errArrDescriptor = new ArrayDescriptor("ERRORDATA_OTABTYP", conn);
		StructDescriptor errStrctDesc = StructDescriptor.createDescriptor("ERRORDATA_ORECTYP", conn);
		
		regionAggrStrcts = new STRUCT[rgnData.size()];
		// Error maps are looked up with the same keys as the data entries; an entry without one
		// keeps a null last attribute.
		HashMap<String, HashMap<String, ArrayList<String>>> errDataHash = rgnData.getErrData();
		
		//Get Indexes of Key Indicator Fields in the Memory Aggregation Map (Object[])
		int[] keyIndicatorFldIdxArr = RVPersistenceHelper.getFieldIdx(Constants.KEY_INDIC_IDX);
		int[] keyIndicatorColOrderArr = RVPersistenceHelper.getMdKeyIndicColOrds();
		int[] aggrFldIdxArr = RVPersistenceHelper.getFieldIdx(Constants.AGGR_IDX);
		int[] aggrColOrderArr = RVPersistenceHelper.getMdAggrColOrders();

		int keyIndicatorFldIdxCnt = keyIndicatorFldIdxArr.length;
		int aggrFldLen = aggrFldIdxArr.length;
        
		objFieldList = RVPersistenceHelper.getFieldList(Constants.OBJ_FLDS);
		mdColumnList = RVPersistenceHelper.getMetaDataByRegion(rgnData.getRegionName());
		
		if(objFieldList.size() != mdColumnList.size()){
			log.info("Field counts are not same between DB and Definition XML!");
			throw new RuntimeException("Field counts are not same between DB and Definition XML!");
		}

		Object[] regionDataStructAttribs = null;
      
		STRUCT tmpStrct = null;
      
		HashMap<String, ArrayList<String>> tmpErrHash = null;
      
		Object[] errFlds = null;
		
		Double errDouble = null;
      
		STRUCT[] errStrctAry = null;
		ARRAY errOracleArry = null;
     
		long startTime = System.currentTimeMillis();
      
		for(Map.Entry<Object, ArrayList<Object>> tmpEntry : rgnData.entrySet()){
			// One slot more than formatRegionData: index MAX_FIELDS holds the error array.
			regionDataStructAttribs = new Object[Constants.MAX_FIELDS + 1];

			ArrayList<Object> tmpObjArrList = tmpEntry.getValue();
               
			for(int i=0; i<keyIndicatorFldIdxCnt; i++){
				regionDataStructAttribs[keyIndicatorColOrderArr[i]] = tmpObjArrList.get(keyIndicatorFldIdxArr[i]);
			}
        
			for(int i=0; i<aggrFldLen; i++){
				errDouble = (Double)(tmpObjArrList.get(aggrFldIdxArr[i]));
				if(errDouble!=Double.MAX_VALUE && 
					errDouble!=Double.MIN_VALUE &&
					!Double.isNaN(errDouble.doubleValue())){
                       
					regionDataStructAttribs[aggrColOrderArr[i]] = errDouble.doubleValue();
				}else
					regionDataStructAttribs[aggrColOrderArr[i]] = null;
			}
               
			// Error data conversion beg
			tmpErrHash = errDataHash.get(tmpEntry.getKey());
			if(tmpErrHash!=null){
				st = System.currentTimeMillis();
				// One error struct per inner map entry; only the entry's list values are written,
				// not its string key.
				errStrctAry = new STRUCT[tmpErrHash.size()];
				structImportTime += (System.currentTimeMillis()-st);
                    
				for(Map.Entry<String, ArrayList<String>> tmp1: tmpErrHash.entrySet()){
					// List values fill the error fields in order; a shorter list leaves trailing
					// nulls, a list longer than ERROR_FIELDS throws
					// ArrayIndexOutOfBoundsException.
					errFlds = new Object[Constants.ERROR_FIELDS];
					for(Object fld : tmp1.getValue()){
						errFlds[errIdx++] = fld;
					}
					errIdx=0;
					st = System.currentTimeMillis();
					errStrctAry[strctIdxErr++] = new STRUCT(errStrctDesc, conn, errFlds);
					structImportTime += (System.currentTimeMillis()-st);
				}
				strctIdxErr=0;
				st = System.currentTimeMillis();
				// The error structs are wrapped in one ERRORDATA_OTABTYP collection and placed in
				// the extra attribute slot.
				errOracleArry = new ARRAY(errArrDescriptor, conn, errStrctAry);
				regionDataStructAttribs[Constants.MAX_FIELDS] = errOracleArry;
				structImportTime += (System.currentTimeMillis()-st);
			}
			//Error data done
			errStrctAry =null;
			st = System.currentTimeMillis();
			// Built even when there were no errors, so every data entry yields exactly one struct.
			tmpStrct = new STRUCT(strctDesc, conn, regionDataStructAttribs);
			structImportTime += (System.currentTimeMillis()-st);

			regionAggrStrcts[strctIdx++] = tmpStrct;
		}
          
		log.info("END CONVERSION. APP TIME[" + 
				(System.currentTimeMillis()-startTime-structImportTime) + "] STRUCT TIME[" + structImportTime+"]"
		);
		return regionAggrStrcts;
	}
	
	/**
	 * Format an ResultSet recieved from DB during Caching request
	 * @param regionName region name
	 * @param contextSet columns of the result set, in order
	 * @param rs result set to convert
	 * @param regionFlds region field names
	 * @param regionFldsDataTypes data types of the region fields
	 * @return response holding the column keys and the converted rows
	 */
	public static ResponseEntity formatRegionData(String regionName, HashSet<String> contextSet, 
	                                              ResultSet rs, List<String> regionFlds, List<String> regionFldsDataTypes){
		String type="";
		
		log.info("START CONVERTING RESULTSET TO CACHE FORMAT...");
		
       ArrayList<Integer> strFieldList = new ArrayList<Integer>(0);
       ArrayList<Integer> intFieldList = new ArrayList<Integer>(0);
       ArrayList<Integer> longFieldList = new ArrayList<Integer>(0);
       ArrayList<Integer> doubleFieldList = new ArrayList<Integer>(0);
    
       HashSet<ArrayList<Object>> resultSet= new HashSet<ArrayList<Object>>();
       
       log.info("ContextSet=" + contextSet);
       long cst=System.currentTimeMillis();
       int colIdx=0;

       // The set's iteration order fixes the 1-based column positions, so the result set's columns
       // must come in that same order; e.g. iterating [A, B] with B typed int gives strFieldList
       // [1] and intFieldList [2].
       for(String colName : contextSet){
    	  // A column not among the region fields is read as a string.
    	  if(regionFlds.indexOf(colName)!=-1){
       	  type = regionFldsDataTypes.get(regionFlds.indexOf(colName));
    	  }else
    		  type = "string";
    	  
    	  // Type names are matched case-insensitively; a type outside these four is added to no
    	  // list, so that column is never read and stays null in every row.
    	  if(type.equalsIgnoreCase("string"))
    		  strFieldList.add(colIdx+1);
    	  else if(type.equalsIgnoreCase("int"))
    		  intFieldList.add(colIdx+1);
    	  else if(type.equalsIgnoreCase("long"))
    		  longFieldList.add(colIdx+1);
    	  else if(type.equalsIgnoreCase("double"))
    		  doubleFieldList.add(colIdx+1);
    	  
    	  colIdx++;
       }
       try{
    	   // Each row is read type group by type group, each value landing at its column position
    	   // minus one.
    	   while(rs.next()){
    		   Object[] data = new Object[ contextSet.size()];
    		   for(int nt : strFieldList)
	    		    data[nt-1]= rs.getString(nt);
    		   
    		   for(int nt : intFieldList)
	    		    data[nt-1]= rs.getInt(nt);
    		   
    		   for(int nt : longFieldList)
	    		    data[nt-1]= rs.getLong(nt);
    		   
	    	   for(int nt : doubleFieldList)
	    		   data[nt-1]= rs.getDouble(nt);
    		   
    		   // Rows go into a HashSet, so identical rows are kept once.
    		   resultSet.add(new ArrayList<Object>(Arrays.asList(data)));
    	   }
       }catch (SQLException e){
			// A failure stops reading; the rows read so far are still returned.
			e.printStackTrace();
      }
       log.info("END CONVERSION. TIME[" + 
				(System.currentTimeMillis()-cst) + "]"
		);
       ResponseEntity response = new ResponseEntity();
       // The keys come from the same set iteration that fixed the column positions, so keys and
       // row values line up.
       response.setResultsKey(new ArrayList<String>(contextSet));
       response.setResults(resultSet);
       return response;
	}
	
	/**
	 * Format the incoming Criteria as a Oracle Object
	 * @param fldValMap criteria to format
	 * @param conn connection used to create the Oracle objects
	 * @param regionName region name
	 * @param dbFieldList DB field names
	 * @param fieldDataTypes data types of the DB fields
	 * @return criteria structs
	 * @throws SQLException
	 */
	 public static STRUCT[] formatCriteria(HashSet<CriteriaEntity> fldValMap, Connection conn, 
                                            String regionName, List<String> dbFieldList, List<String> fieldDataTypes) 
     throws SQLException{
		// ix indexes into fldSet and can pass the original criterion count once split criteria
		// have grown the array.
		int strctIdx = 0, ix=0;
		String type="";
		STRUCT[] fldSet = null;
		List<MetaData> metaDataList = RVPersistenceHelper.getMetaDataByRegion(regionName);
		StructDescriptor strctDesc = StructDescriptor.createDescriptor("CRITERIA_ORECTYP", conn); 
		String colName = "",colType="";
		fldSet = new STRUCT[fldValMap.size()];
		for(CriteriaEntity fldVal: fldValMap){
			int t=0;
         // Columns are named entity then field, e.g. "Order" and "Status" give "Order:Status".
         colName = fldVal.getEntityName() + ":" + fldVal.getFieldName();
			// The name must appear in dbFieldList; otherwise indexOf returns -1 and get throws
			// IndexOutOfBoundsException.
			type = fieldDataTypes.get(dbFieldList.indexOf(colName));
			
         // colType tells toSql how to render values: a VARCHAR2 column is a string, any other data
         // type a number; the first matching metadata column wins.
         for(MetaData md : metaDataList){
            if(md.getColumnName().equals(colName)){
					if(md.getColumnDataType().equals("VARCHAR2"))
						colType = "string";
					else
						colType = "number";
					break;
            }
         }
				
			StringBuffer fldVals = new StringBuffer();
			//Criteria fld field values
			HashSet<String> fldValSet = fldVal.getFieldValueSet();
			// Values are joined with commas in set order; a blank becomes Long.MAX_VALUE for long,
			// Integer.MAX_VALUE for int, otherwise UNKNOWN, e.g. {"5", " "} typed long gives
			// "5,9223372036854775807" in some order.
			for(String val: fldValSet){
				if(fldVals.length()>0)
					fldVals.append(",");

				if(val.trim().length() == 0)
					if("long".equalsIgnoreCase(type)){
						fldVals.append(Long.MAX_VALUE);
					}else if("int".equalsIgnoreCase(type)){					
						fldVals.append(Integer.MAX_VALUE);
					}else{					
						fldVals.append("UNKNOWN");
					}
				else
					fldVals.append(val);	
			}

			// Struct object should be an array of 
			//Object[0]=APT TYE_CD
         //Object[1]=[IN, NOT IN, <>, <, >, =]
			//Object[2]=CODE1 SETS ([2343,5666], [1,23,45], [434],...)
			Object[] oraFields = new Object[3];
					
			oraFields[t++]= colName; //Object[0]
			// The operator slot holds RelationType's operator for the criterion, separate from the
			// operator text inside the SQL.
			oraFields[t++]=RelationType.getOperator(fldVal.getOperator());
			String sql = RelationType.toSql(RelationType.getEnumType(fldVal.getOperator()), fldVals.toString(), colType);
			log.info("fld name=" + colName);
			 //Note: Oracle SQL criteria length limit is 32767
			if(sql.length() > Constants.ORA_STR_MAX_LEN){	
				log.info("criteria value exceeds Oracle's limit 32767..splitting!");
				// Splitting works from the original value set, not the SQL string; each returned
				// part is a comma-joined value list rendered again by toSql below.
				String[] splitSqls = splitCriterionValue(sql, fldValSet, type);
				log.info("splitSqls="+splitSqls);
				// One slot was already reserved for this criterion, so the array grows by parts
				// minus one, e.g. three parts with four criteria gives six slots.
				fldSet = java.util.Arrays.copyOf(fldSet, fldSet.length + splitSqls.length - 1); // a struct for each part
				for(String s:splitSqls){
					s=RelationType.toSql(RelationType.getEnumType(fldVal.getOperator()), s, colType);
					oraFields[t++] = s; //Object[2]=CODE1 sets
					// The same oraFields array is reused; only its third attribute changes between
					// parts.
					fldSet[ix++] = new STRUCT(strctDesc, conn, oraFields);
					t=2; // the next part keeps the column and operator
					log.info("criteria=[" + colName + " " +RelationType.getOperator(fldVal.getOperator()) + s);
				}
			}else{	
				// Short enough: a single struct with the whole SQL fragment as its third
				// attribute.
				oraFields[t++]=sql;
				fldSet[ix++] = new STRUCT(strctDesc, conn, oraFields);
				log.info("criteria=[" + colName + " " +RelationType.getOperator(fldVal.getOperator()) + sql);
			}
		}

		return fldSet;
	}

	/**
	 * Groups criterion values into parts whose rendered SQL stays under ORA_STR_MAX_LEN and
	 * returns each part as a comma-joined value list.
	 */
	private static String[] splitCriterionValue(String fld, HashSet<String> fldValSet, String type) {
		int i=1, tmpIdx=0;	 String [] splitFields = null;
		
		HashSet<String> fldSet = null;
		int splitValCount=-1;
		int maxOraClauseLimit = Constants.ORA_STR_MAX_LEN;
		// Only sets the initial capacity of the part list; the actual number of parts comes from
		// the length checks below.
		splitValCount = (fldValSet.size()/maxOraClauseLimit);
		
		List<HashSet> subFldValSet  = new ArrayList<HashSet>(splitValCount+1);
		log.info("subFldValSet size=" + subFldValSet.size());

		i=1; // the length of the part's SQL so far
		fldSet = new HashSet<String>(0);
		for(String val:fldValSet){		
			// a part ends before its SQL passes the limit: a value takes its quotes and comma, a blank the place of its filler
			int valLength = (val.trim().length() == 0 ? 19 : val.length()) + 3;
			// A part closes only if it already has a value, so one over-long value still forms its
			// own part. E.g. with a limit of 20 and values of length 5 (8 each with quotes and
			// comma), the running length goes 1, 9, 17; the third value would reach 25 > 18, so a
			// new part starts.
			if(i + valLength > maxOraClauseLimit - 2 && fldSet.size() > 0){
				subFldValSet.add(fldSet);
				fldSet = new HashSet<String>(0);
				i=1;
			}
			fldSet.add(val);
			i += valLength;
		}
		
		// The last, partly filled part is kept as well.
		if(fldSet.size()>0)
			subFldValSet.add(fldSet);
		
		splitFields = new String[subFldValSet.size()];
		
		for(HashSet fields: subFldValSet) {
			log.info("fldSet size=" + fields.size());
			StringBuffer fldVals = new StringBuffer();
			//Criteria fld field values
			for(Object val: fields){
				if(fldVals.length()>0)
					fldVals.append(",");

				if(val.toString().trim().length() == 0){
					// Blank long and int values get the same filler values as formatCriteria.
					if("long".equalsIgnoreCase(type)){
						fldVals.append(Long.MAX_VALUE);
					}else if("int".equalsIgnoreCase(type)){					
						fldVals.append(Integer.MAX_VALUE);
					}
				}else
					fldVals.append(val);	
			}
			
			// Parts are returned in the order they were built.
			splitFields[tmpIdx++]=fldVals.toString();
		}
		
		return splitFields;
	}
}
