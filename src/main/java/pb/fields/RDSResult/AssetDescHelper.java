package pb.fields.RDSResult;

import com.citi.rds.model.indicative.RDSBondProduct;
import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.trade.RDSCDSContract;

import java.util.HashMap;

import pb.entities.FieldInterface;
import pb.utils.RVRefDataCache;

/**
 * This class is designed to return the asset type based on the asset class.
 * TrdDesc for CDS, PrdTxt1 for Bonds, Prefs and Loans.
 *
 */
public class AssetDescHelper implements FieldInterface {
	
	public AssetDescHelper() {
		
	}
	
	public Object getValue(Object row) {
		// The single-argument form has no cache entries to read from, so it always gives null.
		return null;
	}

	public String getQueryFieldId() {
		return "";
	};

	public String getRegionPath() {
		return "";
	};

	/*
	 * This takes in list of cache files, looks up the required list based on the asset type
	 */
	public Object getValue(Object row, HashMap<String, Object> cacheFiles) {
		// A null row, an unmatched asset class, a missing cache entry or any failure during the
		// lookup all yield "UNKNOWN".
		if (row != null) {
			try {
				
				RDSResult result = (RDSResult)row;
				
				// The asset class id is resolved to a name through the shared reference data
				// cache. Only the names compared below are handled.
				String assetClassName = RVRefDataCache.getInstance().getAssetClassName(result.getAssetClassId());
				
				if ("CDS".equals(assetClassName)) {
					if (cacheFiles.get("RDSCDSContract") != null) {
						return ((RDSCDSContract)cacheFiles.get("RDSCDSContract")).getTrdDesc();
					}
				}
				else if ("Bond".equals(assetClassName) ||
							"Preferreds".equals(assetClassName) ||
							"Loan".equals(assetClassName)) {
					if (cacheFiles.get("RDSBondProduct") != null) {
						return ((RDSBondProduct)cacheFiles.get("RDSBondProduct")).getPrdTxt1();
					}
				}
				
				
			}
			catch (Exception ex) {
				return "UNKNOWN";
			}
		}
		return "UNKNOWN";
	}
	
	public int getFieldId() {
		return 121;
	}
	
	/*
	 * Distinct values logic is not applied.
	 */
	public HashMap<String, String> getDistinctValues() {
		return null;
	}
	
}
