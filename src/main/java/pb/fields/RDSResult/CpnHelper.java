package pb.fields.RDSResult;

import com.citi.rds.model.indicative.RDSBondProduct;
import com.citi.rds.model.indicative.RDSLoanFacility;
import com.citi.rds.model.risk.RDSResult;

import java.util.HashMap;

import pb.entities.FieldInterface;
import pb.utils.RVRefDataCache;

/**
 * This class is designed to return the coupon based on the asset class.
 * 
 * For Bonds and Prefs, use CpnR.
 * For Loans, use BaseR plus MrgnSprd.
 * 
 */
public class CpnHelper implements FieldInterface {
	
	public CpnHelper() {
	}
	
	public Object getValue(Object row) {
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
		// NaN means no coupon was found. It stays NaN for unhandled asset classes or missing cache
		// entries.
		double cpn = Double.NaN;
		
		if (row != null) {
			try {
				
				RDSResult result = (RDSResult)row;
				
				String assetClassName = RVRefDataCache.getInstance().getAssetClassName(result.getAssetClassId());
				
				if ("Bond".equals(assetClassName) ||
							"Preferreds".equals(assetClassName)) {
					if (cacheFiles.get("RDSBondProduct") != null) {
						 cpn =  ((RDSBondProduct)cacheFiles.get("RDSBondProduct")).getCpnR();
					}
				}
				else if ("Loan".equals(assetClassName)) {
					if (cacheFiles.get("RDSLoanFacility") != null) {
						RDSLoanFacility rlf = (RDSLoanFacility)cacheFiles.get("RDSLoanFacility");
						// The loan coupon is the base rate plus the margin spread, for example 4.5
						// + 2.25 = 6.75. If either is NaN, the sum is NaN and the default below is
						// returned.
						cpn = rlf.getBaseR() + rlf.getMrgnSprd();
					}
				}
				
				if (!Double.isNaN(cpn)) {
					return cpn;
				}
				
			}
			catch (Exception ex) {
				// falls back to the default value below
			}
			
		}
		// Double.MAX_VALUE is the result for a null row, no coupon or any exception.
		return Double.MAX_VALUE;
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
