/*
 * Resolves a credit ticker for a result row from cached reference-entity and bond-curve-mapping
 * objects, choosing the source by the row's asset class. It falls back to an empty string.
 * getDistinctValues independently queries all global MARX reference entities and maps each ticker
 * to its entity id.
 */
package pb.fields.RDSResult;

import com.citi.rds.model.indicative.RDSBondCurveMapping;
import com.citi.rds.model.indicative.RDSReferenceEntity;
import com.citi.rds.model.risk.RDSResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import pb.entities.FieldInterface;
import pb.utils.DSPClientWrapper;
import pb.utils.PBBatchEnumerator;
import pb.utils.RVRefDataCache;

public class CrRefEntMARXTckrHelper implements FieldInterface {

	public CrRefEntMARXTckrHelper () {
		
	}
	
	public String getQueryFieldId() {
		return "RDSReferenceEntity:EntityI";
	}
	
	public String getRegionPath() {
		return "";
	}
	
	public Object getValue(Object row) {
		return "";
	}

	
	/*
	 * Uses the reference entity and bond curve mapping cache files. Otherwise defaults to an empty string.
	 */
	public Object getValue(Object row, HashMap<String, Object> cacheFiles) {
		if (row != null) {
			
			RDSResult result = (RDSResult)row;
			// The map is read outside any try, so a null cacheFiles throws to the caller.
			RDSReferenceEntity referenceEntity =  (RDSReferenceEntity)cacheFiles.get("RDSReferenceEntity");
			
			String assetClassName = RVRefDataCache.getInstance().getAssetClassName(result.getAssetClassId());
			if ("CDS".equals(assetClassName)) {
				
				if (referenceEntity != null) {
					return referenceEntity.getCrRefEntMARXTckr();
				}
			}
			else if ("Bond".equals(assetClassName) ||
							"Preferreds".equals(assetClassName) ||
							"Loan".equals(assetClassName)) {
				// For these classes, a non-blank aggregate issuer ticker comes first. Next is the
				// entity's MARX ticker, returned whenever the entity is present, even if null.
				// Last is a non-blank issuer ticker. Blank means null or whitespace only.
				RDSBondCurveMapping bondCurveMapping = (RDSBondCurveMapping)cacheFiles.get("RDSBondCurveMapping");
				
				if (bondCurveMapping != null && bondCurveMapping.getCrCrvIssrAggrTickr() != null &&
						bondCurveMapping.getCrCrvIssrAggrTickr().trim().length()!=0) {
					return bondCurveMapping.getCrCrvIssrAggrTickr();
				}
				else if (referenceEntity != null) {
					return referenceEntity.getCrRefEntMARXTckr();
				}
				else {
					
					if (bondCurveMapping != null && bondCurveMapping.getCrCrvIssrTickr() != null &&
							bondCurveMapping.getCrCrvIssrTickr().trim().length()!=0) {
						return bondCurveMapping.getCrCrvIssrTickr();
					}
				}
			}
				 
		}
		// Reached for a null row, any other asset class, or when no source applies.
		return "";
	}
	
	
	public int getFieldId() {
		return 80;
	}
	
	/*
	 * Maps each MARX ticker of the global reference entities to its entity id.
	 */
	public HashMap<String, String> getDistinctValues() {
		
		HashMap<String, String> tickerIdMap = new HashMap<String, String>(0);
		
		Calendar cal = Calendar.getInstance();
		// The current time in milliseconds is put into the query as a long literal, which limits
		// it to entities with AsOfD up to now.
		ArrayList refEntityIds = DSPClientWrapper.getInstance().executeRDSFullQuery("SELECT RDSI from /INDICATIVE/CDS/REFENTITY/MARX/GLOBAL where AsOfD <= "+ cal.getTimeInMillis() + "L");
		// Entities are fetched in bulk gets of at most 5000 ids each.
		PBBatchEnumerator refEntityIdBatches = new PBBatchEnumerator(refEntityIds,5000);
		
		while(refEntityIdBatches.hasMoreElements()) {
			ArrayList refEntities = DSPClientWrapper.getInstance().RDSBulkGet(refEntityIdBatches.nextElement(),"/INDICATIVE/CDS/REFENTITY/MARX/GLOBAL");
	

			Iterator dataIterator = refEntities.iterator();
		
			while(dataIterator.hasNext()) {
				RDSReferenceEntity rdsRefEntity = (RDSReferenceEntity)dataIterator.next();
				String ticker = rdsRefEntity.getCrRefEntMARXTckr();
				int internalId = rdsRefEntity.getEntityI();
				
				if (ticker != null) {
					// A repeated ticker keeps the id of the entity read last. Entities with a null
					// ticker are skipped.
					tickerIdMap.put(ticker,String.valueOf(internalId));
				}
			}
			refEntities.clear();
 	   }
		return tickerIdMap;
	}
	
}
