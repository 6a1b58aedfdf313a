/*
 * Exposes a valuation job's external id as a queryable field. getDistinctValues runs a distinct
 * RDSI query against the region resolved once at class load, bulk-fetches the matching
 * RDSValuationJob records, and maps each external id to its RDSI as text. getValue pulls the
 * external id from a single entity.
 */
package pb.fields.RDSValuationJob;

import com.citi.rds.model.risk.RDSValuationJob;

import java.util.ArrayList;
import java.util.HashMap;

import pb.entities.FieldInterface;
import pb.utils.DSPClientWrapper;
import pb.utils.RVRefDataCache;

public class ValuationJobNameHelper implements FieldInterface {
	/**
	 * Resolved once when the class loads; every query and getRegionPath share this same path.
	 */
	static String REGIONPATH= RVRefDataCache.getInstance().getRegionName("RDSValuationJob");

	public HashMap<String,String> getDistinctValues() {
		HashMap<String,String> mapRDI = new HashMap<String,String>(0);
		String vRDIquery = "select distinct RDSI FROM "+REGIONPATH;
		try{
			ArrayList arlist=DSPClientWrapper.getInstance().executeRDSFullQuery(vRDIquery);
			// Null entries from the bulk get are skipped. If two jobs share an external id, the
			// later one overwrites the earlier in the map.
			for (Object rds : DSPClientWrapper.getInstance().RDSBulkGet(arlist,REGIONPATH)){
                if(rds!=null)
                	mapRDI.put(((RDSValuationJob)rds).getValuationJobExtId(), String.valueOf(((RDSValuationJob)rds).getRDSI()));
			}
		}catch(Exception e){
			// The error is printed to standard output, and whatever entries were added before it
			// are still returned.
			e.printStackTrace(System.out);
		}
		return mapRDI;
	}

	@Override
	public int getFieldId() {
		return 115;
	}

	@Override
	public Object getValue(Object entityAttribute, HashMap<String,Object> queryAttribute) {
		// The query attributes are ignored, so the result matches the one-argument form.
		return getValue(entityAttribute);
	}

	@Override
	public Object getValue(Object entityAttribute) {
		if(entityAttribute!=null)
	    	return ((RDSValuationJob)entityAttribute).getValuationJobExtId();
		// A null entity yields an empty string rather than null.
		return "";
	}

	@Override
	public String getRegionPath() {
		return REGIONPATH;
	}

	@Override
	public String getQueryFieldId() {
		return "RDSValuationContext:ValuationJobId";
	}
}
