package pb.fields.RDSResult;

import com.citi.rds.model.indicative.RDSBondProduct;
import com.citi.rds.model.indicative.RDSLoanFacility;
import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.trade.RDSCDSContract;

import java.util.HashMap;

import pb.entities.FieldInterface;
import pb.utils.RVRefDataCache;

/**
 * This class is designed to return the asset sub type based on the asset class.
 * 
 * For CDS, use CitiTrdTyp. For Bonds and Prefs, use ProdTyp. For Loans, use LnFcltyTypC.
 * 
 *
 */
public class AssetSubTypeHelper implements FieldInterface {
	
	public AssetSubTypeHelper() {
	}
	
	public Object getValue(Object row) {
		// Without cache entries there is nothing to look up, so the single-argument form always
		// yields null.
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
		// Returns an empty string, not "UNKNOWN", for a null row, an unhandled asset class, an
		// absent cache entry or any exception.
		if (row != null) {
			try {
				
				RDSResult result = (RDSResult)row;
				
				String assetClassName = RVRefDataCache.getInstance().getAssetClassName(result.getAssetClassId());
				
				if ("CDS".equals(assetClassName)) {
					if (cacheFiles.get("RDSCDSContract") != null) {
						return ((RDSCDSContract)cacheFiles.get("RDSCDSContract")).getCitiTrdTyp();
					}
				}
				else if ("Bond".equals(assetClassName) ||
							"Preferreds".equals(assetClassName)) {
					if (cacheFiles.get("RDSBondProduct") != null) {
						return ((RDSBondProduct)cacheFiles.get("RDSBondProduct")).getProdTyp();
					}
				}
				else if ("Loan".equals(assetClassName)) {
					// Loans read the loan facility entry, while Bonds and Preferreds read the bond
					// product.
					if (cacheFiles.get("RDSLoanFacility") != null) {
						return ((RDSLoanFacility)cacheFiles.get("RDSLoanFacility")).getLnFcltyTypC();
					}
				}
				
				
			}
			catch (Exception ex) {
				return "";
			}
		}
		return "";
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
