/*
 * Deletes cache entries that match a request's criteria from a portfolio group region and from its
 * DETAILS, ERROR_DETAILS and RERUN_DETAILS subregions. runTask hands the RequestEntity to
 * purgeData, which starts a background thread and returns at once. The thread reads field lists
 * from the DEFINITION subregion and checks every criterion. It turns the criteria into an OQL
 * WHERE clause through getAggOQL and getAggOQLPredicate, queries each region's key set and
 * destroys each matching key. Keys are treated as lists, so each predicate reads a key by the
 * position of its field in the chosen field list.
 */
package pb.tasks;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.Instantiator;
import com.gemstone.gemfire.addon.command.AbstractCommandTask;
import com.gemstone.gemfire.addon.command.CommandResults;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.SelectResults;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

import pb.entities.CriteriaEntity;
import pb.entities.CriteriaGroupEntity;
import pb.entities.RequestEntity;

public class PBDataPurgeTask extends AbstractCommandTask {
	
	static Logger log = Logger.getLogger(PBDataPurgeTask.class.getName());
	
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty instance so that a task built by the no-argument constructor, as the
	 * registered Instantiator does, has an object for fromData to fill.
	 */
	private RequestEntity reqEntity = new RequestEntity();
	
	
	/**
	 * Registers a factory under id 10119 when the class loads, so the serializer can create an
	 * empty task before calling fromData; the id must differ from every other registered
	 * Instantiator, such as the 10117 of PBRegionIndexLoaderTask.
	 */
	static 
	{		
		Instantiator.register(new Instantiator(PBDataPurgeTask.class, 10119) 
		{
			public DataSerializable newInstance() {
				return new PBDataPurgeTask();
			}
		});
		
	}
	public PBDataPurgeTask() {
		
	}
	
	public PBDataPurgeTask(RequestEntity reqEntity) {
		this.reqEntity = reqEntity;
	}
	

	/**
	 * Returns before the purge runs; failures inside the background thread are printed to standard
	 * output and never reach this result.
	 */
	@Override
	public CommandResults runTask(Object arg) {
		
		purgeData(reqEntity);
		
		return new CommandResults("Scheduled");
	}

	
	
	private void purgeData(final RequestEntity reqEntity) 
	{
		Thread thread = new Thread(new Runnable() 
		{
				
				@Override
				public void run() 
				{

					try
					{
						long startTime = System.currentTimeMillis();
						
						// The DEFINITION subregion holds the region's metadata as lists stored
						// under fixed keys such as OBJFIELDS and KEYFIELDS.
						Region regionDef = CacheFactory.getAnyInstance().getRegion(reqEntity.getPortfolioGroupRegion()+ "/DEFINITION");
						
						ArrayList<String> objFields = (ArrayList<String>)regionDef.get("OBJFIELDS");
						ArrayList<String> keyFields = (ArrayList<String>)regionDef.get("KEYFIELDS");
						ArrayList<String> natFields = (ArrayList<String>)regionDef.get("NATFIELDS");
						ArrayList<String> fieldTypes = (ArrayList<String>)regionDef.get("FIELDTYPE");    
						ArrayList<String> natFieldTypes = (ArrayList<String>)regionDef.get("NATFIELDTYPE");    
					
						// types of the key fields, looked up by their position in OBJFIELDS
						ArrayList<String> keyFieldTypes = new ArrayList<String>(keyFields.size());
						
						// A key field absent from OBJFIELDS makes indexOf return -1, so get throws
						// and the thread stops before any entry is deleted.
						for (String fieldName : keyFields) {
							keyFieldTypes.add(fieldTypes.get(objFields.indexOf(fieldName)));
						}
						
						
						SelectResults result = null;
						String aggOql = null;
						// a purge keeps every criterion: one on a field that the keys lack would widen it
						for (CriteriaEntity criteria : (HashSet<CriteriaEntity>) reqEntity.getQuery().getCriteriaGroup().getCriteriaSet()) {
							// Because && binds tighter than ||, a non-blank criterion fails when
							// its field is not a natural field, or when the region is not a Trade
							// region and the field is not a key field. With NATFIELDS [Acct:Id,
							// Acct:Book] and KEYFIELDS [Acct:Id], a criterion on Acct:Book passes
							// in a Trade region but throws elsewhere.
							if (!isCriteriaListEmpty(criteria) && (getAggOQLPredicate(criteria, natFields, natFieldTypes) == null
									|| getAggOQLPredicate(criteria, keyFields, keyFieldTypes) == null && !reqEntity.getPortfolioGroupRegion().contains("Trade"))) {
								throw new IllegalArgumentException("No key field for " + criteria.getEntityName() + ":" + criteria.getFieldName());
							}
						}
						
						// Trade regions are matched on the natural fields and other regions on the
						// key fields; the DETAILS and ERROR_DETAILS queries below reuse this
						// clause.
						if (reqEntity.getPortfolioGroupRegion().contains("Trade"))
						{
							aggOql = getAggOQL(reqEntity.getQuery().getCriteriaGroup(), natFields, natFieldTypes);							
						}else
						{
							aggOql = getAggOQL(reqEntity.getQuery().getCriteriaGroup(), keyFields, keyFieldTypes);
						}
						
						log.info("[REQUEST][QUERY][Select * from " + reqEntity.getPortfolioGroupRegion() + ".keySet k WHERE " + aggOql);
					
						// Selecting from keySet returns the keys themselves, so each result
						// element can be passed straight to destroy.
						result = (SelectResults)CacheFactory.getAnyInstance().getQueryService().
										newQuery("Select * from " + reqEntity.getPortfolioGroupRegion() + ".keySet k WHERE " + aggOql).execute();
						
						
						
						log.info("[REQUEST][RESULTS SIZE][" + result.size() + "]["+ (System.currentTimeMillis() - startTime) + "]");

						long startMain = System.currentTimeMillis();
						
						// The main region is purged first; when it is missing, that is only logged
						// and the subregion purges still run.
						Region portfolioRegion = CacheFactory.getAnyInstance().getRegion(reqEntity.getPortfolioGroupRegion());
						if (portfolioRegion != null)
						{
							for (Object key : result)
							{
								portfolioRegion.destroy(key);
							}
						}
						else
						{
							log.info("[REQUEST][REGION IS NULL][" + reqEntity.getPortfolioGroupRegion() + "]");
						}
						
						log.info("[REQUEST][DONE PURGE - MAIN][" + (System.currentTimeMillis() - startMain) + "]");
						
						long startDetail = System.currentTimeMillis();
						Region detailRegion = CacheFactory.getAnyInstance().getRegion(reqEntity.getPortfolioGroupRegion() + "/DETAILS");
						if (detailRegion != null)
						{
							log.info("[REQUEST][QUERY][Select * from " + reqEntity.getPortfolioGroupRegion() + "/DETAILS" + ".keySet k WHERE " + aggOql);
							// Reuses the main region's clause, so keys here are matched on the
							// same field positions.
							result = (SelectResults)CacheFactory.getAnyInstance().getQueryService().
									newQuery("Select * from " + reqEntity.getPortfolioGroupRegion() + "/DETAILS" + ".keySet k WHERE " + aggOql).execute();
							
							log.info("[REQUEST][RESULTS SIZE][" + result.size() + "]["+ (System.currentTimeMillis() - startDetail) + "]");
							for (Object key : result)
							{
								detailRegion.destroy(key);
							}
						}
						else
						{
							log.info("[REQUEST][REGION IS NULL][" + reqEntity.getPortfolioGroupRegion() + "/DETAILS" + "]");
						}

						
						log.info("[REQUEST][DONE PURGE - DETAIL][" + (System.currentTimeMillis() - startDetail) + "]");
						
						long startError = System.currentTimeMillis();
						Region errorRegion = CacheFactory.getAnyInstance().getRegion(reqEntity.getPortfolioGroupRegion() + "/ERROR_DETAILS");
						if (errorRegion != null)
						{
							log.info("[REQUEST][QUERY][Select * from " + reqEntity.getPortfolioGroupRegion() + "/ERROR_DETAILS" + ".keySet k WHERE " + aggOql);
							result = (SelectResults)CacheFactory.getAnyInstance().getQueryService().
									newQuery("Select * from " + reqEntity.getPortfolioGroupRegion() + "/ERROR_DETAILS" + ".keySet k WHERE " + aggOql).execute();
							
							log.info("[REQUEST][RESULTS SIZE][" + result.size() + "]["+ (System.currentTimeMillis() - startError) + "]");
							for (Object key : result)
							{
								errorRegion.destroy(key);
							}
						}
						else
						{
							log.info("[REQUEST][REGION IS NULL][" + reqEntity.getPortfolioGroupRegion() + "/ERROR_DETAILS" + "]");
						}	
						log.info("[REQUEST][DONE PURGE - ERRORDETAILS][" + (System.currentTimeMillis() - startError) + "]");

						
						long startRerun = System.currentTimeMillis();
						Region reRunRegion = CacheFactory.getAnyInstance().getRegion(reqEntity.getPortfolioGroupRegion() + "/RERUN_DETAILS");
						if (reRunRegion != null)
						{
							// rerun details are always keyed by the natural fields
							aggOql = getAggOQL(reqEntity.getQuery().getCriteriaGroup(), natFields, natFieldTypes);
							
							
							log.info("[REQUEST][QUERY][Select * from " + reqEntity.getPortfolioGroupRegion() + "/RERUN_DETAILS" + ".keySet k WHERE " + aggOql);
							result = (SelectResults)CacheFactory.getAnyInstance().getQueryService().
									newQuery("Select * from " + reqEntity.getPortfolioGroupRegion() + "/RERUN_DETAILS" + ".keySet k WHERE " + aggOql).execute();
							
							log.info("[REQUEST][RESULTS SIZE][" + result.size() + "]");
							for (Object key : result)
							{
								reRunRegion.destroy(key);
							}
						}
						else
						{
							log.info("[REQUEST][REGION IS NULL][" + reqEntity.getPortfolioGroupRegion() + "/RERUN_DETAILS" + "]");
						}		
						log.info("[REQUEST][DONE PURGE - RERUN][" + (System.currentTimeMillis() - startRerun) + "]");
						
						
					}
					catch(Exception e)
					{
						// Any failure, including the IllegalArgumentException from the criteria
						// check, is printed here and ends the purge; regions already purged stay
						// purged.
						e.printStackTrace(System.out);
					}
					}
		});
		thread.start();
	}
	
	@Override
	public void fromData( DataInput input ) throws IOException, ClassNotFoundException
	{
		log.info("Inside PBDataPurgeTask....");
		super.fromData(input);
		// Reads the request after the superclass state, in the order toData writes them.
		this.reqEntity.fromData(input);
		
	}
	
	@Override
	public void toData( DataOutput output ) throws IOException
	{
		super.toData(output);
		this.reqEntity.toData(output);

	}
	
	/**
	 * Returns null when the criterion's entity:field name is not in fieldNames, which callers use
	 * to skip or reject the criterion. Operator 0 yields an IN test over all values, and operator
	 * 5 on a long field yields a <= test.
	 */
	private static String getAggOQLPredicate(CriteriaEntity criteria, ArrayList<String> fieldNames, ArrayList<String> fieldTypes) 
	{
		
		int indexOfField = fieldNames.indexOf(criteria.getEntityName()+ ":" + criteria.getFieldName());
		
		if (indexOfField == -1) 
		{
			return null;
		}
		
		StringBuffer result = new StringBuffer();
		
		result.append("k.get(");
		result.append(indexOfField);
		result.append(")");
		String fieldType = fieldTypes.get(indexOfField);
		if (criteria.getOperator() == 0)
		{
			result.append(" in SET(");
			if ("string".equals(fieldType)) {
				for (String value : criteria.getFieldValueSet()) {
					log.info("[" + value + "]");
					// String values are trimmed and quoted, with inner single quotes doubled:
					// values x and o'k at index 2 give, in iteration order, k.get(2) in
					// SET('x','o''k').
					result.append("'" + value.trim().replace("'", "''") + "',");
				}
			} else if ("long".equals(fieldType)) {
				for (String value : criteria.getFieldValueSet()) {
					log.info("[" + value + "]");
					// Long values carry an L suffix; a value that does not parse throws
					// NumberFormatException, which getAggOQL wraps.
					result.append(Long.parseLong(value.trim()) + "L,");

				}
			} else {
				for (String value : criteria.getFieldValueSet()) {
					log.info("[" + value + "]");
					// Other types go through BigDecimal.toPlainString, which writes the number
					// unquoted and without exponent notation, so 1E+3 becomes 1000.
					result.append(new java.math.BigDecimal(value.trim()).toPlainString() + ",");

				}
			}
			// Overwrites the comma after the last value with the closing parenthesis.
			result.setCharAt(result.length() - 1, ')');
			log.info("[" + fieldType + "][" + result.toString() + "]");
			
		} else if (criteria.getOperator() == 5)
		{
			if ("long".equals(fieldType)) {
				result.append(" <= ");
				Iterator<String> it = criteria.getFieldValueSet().iterator();
				// The loop breaks after its first pass, so only one bound is used: whichever value
				// the set yields first.
				while (it.hasNext()) {
					String value = it.next();
					log.debug("[" + value + "]");
					result.append(Long.parseLong(value.trim()) + "L ");
					break;
				}
				log.info("[" + fieldType + "][" + result.toString() + "]");
			}
		} 
		
		return result.toString();
		
	}
	
	/**
	 * Joins with AND the predicates of non-blank criteria whose field appears in fields, so two
	 * predicates P1 and P2 give P1 AND P2. Criteria on other fields are left out rather than
	 * rejected. Any exception, such as a value that fails to parse, becomes an
	 * IllegalArgumentException, and null is returned when no predicate was produced.
	 */
	public static String getAggOQL (CriteriaGroupEntity cGroup, ArrayList<String> fields, ArrayList<String> fieldTypes)
	{
		StringBuffer queryBuff = new StringBuffer();
		try
		{
			
			
			for (CriteriaEntity criteria:(HashSet<CriteriaEntity>) cGroup.getCriteriaSet()) 
			{

				if ( isCriteriaListEmpty(criteria) )
				{
					continue;
				}
				
				
				String pred = getAggOQLPredicate(criteria, fields,fieldTypes);
				
				
				
				if (pred != null)
				{
					queryBuff.append(pred);
					
					queryBuff.append(" AND ");
				}

			}
			
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
			throw new IllegalArgumentException("Cannot build the query of the criteria: " + e, e);
		}
		// strip the trailing " AND "
		if ( queryBuff.length() > 5 )
		{
			return queryBuff.substring(0, queryBuff.length() - 5);
		}
		
		return null;
		
		
	}

	/**
	 * A criterion counts as empty when it has no values or every value is blank after trimming;
	 * such criteria add nothing to the query and skip the field check.
	 */
	private static boolean isCriteriaListEmpty(CriteriaEntity criteria) 
	{
		for (String value : criteria.getFieldValueSet()) 
		{
			if (value.trim().length() > 0)
			{
				return false;
			}
		}
		return true;
	}

	
}
