package pb.fields.RDSResult;

import com.citi.rds.model.indicative.RDSBondProduct;
import com.citi.rds.model.indicative.RDSLoanFacility;
import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.trade.RDSCDSContract;

import java.util.HashMap;

import pb.entities.FieldInterface;
import pb.utils.RVRefDataCache;

/**
 * This class is designed to return "Y" or "N" based on whether the instrument is a Expired Instrument or not.
 * 
 *
 */
public class MaturedHelper implements FieldInterface {
	
	public MaturedHelper() {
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
		// Returns "Y", "N", or "UNKNOWN" for a null row, a missing maturity or any exception.
		if (row != null) {
			try {
				
				RDSResult result = (RDSResult)row;
				// Long.MIN_VALUE means no maturity was found, either from an unhandled asset class
				// or a missing cache entry. A source that itself reports Long.MIN_VALUE is treated
				// the same way.
				long matDate = Long.MIN_VALUE;
				
				String assetClassName = RVRefDataCache.getInstance().getAssetClassName(result.getAssetClassId());
				
				if ("CDS".equals(assetClassName)) {
					if (cacheFiles.get("RDSCDSContract") != null) {
						matDate = ((RDSCDSContract)cacheFiles.get("RDSCDSContract")).getMatD();
					}
				}
				else if ("Bond".equals(assetClassName) ||
							"Preferreds".equals(assetClassName)) {
					if (cacheFiles.get("RDSBondProduct") != null) {
						matDate = ((RDSBondProduct)cacheFiles.get("RDSBondProduct")).getMatD();
					}
				}
				else if ("Loan".equals(assetClassName)) {
					if (cacheFiles.get("RDSLoanFacility") != null) {
						matDate = ((RDSLoanFacility)cacheFiles.get("RDSLoanFacility")).getMatD();
					}
				}
				
				if (matDate == Long.MIN_VALUE) {
					return "UNKNOWN";
				}
				
				// The maturity in milliseconds is compared with the current time. A maturity equal
				// to now counts as matured, "Y".
				return matDate <= System.currentTimeMillis() ? "Y" : "N";
				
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
