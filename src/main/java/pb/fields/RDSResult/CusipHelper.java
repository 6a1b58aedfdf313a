package pb.fields.RDSResult;

import com.citi.rds.model.indicative.RDSBondProduct;
import com.citi.rds.model.indicative.RDSLoanFacility;
import com.citi.rds.model.position.RDSBondPosition;
import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.trade.RDSCDSContract;

import java.util.HashMap;

import pb.entities.FieldInterface;
import pb.utils.RVRefDataCache;

/**
 * This class is designed to return the Cusip field based on the asset class.
 * 
 * For CDS, use FIAltI. For Bonds and Prefs, use FIAltITyp. 
 * 
 *
 */
public class CusipHelper implements FieldInterface {
	
	public CusipHelper() {
		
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
		// A null row or any exception gives "UNKNOWN". Otherwise the last value found is returned,
		// and it may be null or blank when every source is absent or empty.
		if (row != null) {
			try {
				String cusip = null;
				
				RDSResult result = (RDSResult)row;
				
				String assetClassName = RVRefDataCache.getInstance().getAssetClassName(result.getAssetClassId());
				
				if ("CDS".equals(assetClassName)) {
					if (cacheFiles.get("RDSCDSContract") != null) {
						// If getAltFi returns null, this dereference throws and the catch gives
						// "UNKNOWN".
						cusip = ((RDSCDSContract)cacheFiles.get("RDSCDSContract")).getAltFi("CUSP").getFiAltI();
					}
				}
				else if ("Bond".equals(assetClassName) ||
							"Preferreds".equals(assetClassName) ||
							"Loan".equals(assetClassName)) {
					if (cacheFiles.get("RDSBondPosition") != null) {
						RDSBondPosition position = (RDSBondPosition)cacheFiles.get("RDSBondPosition");
						// The position's alternate id is used only when its type is CUSP.
						if ("CUSP".equals(position.getFiAltITyp())) {
							cusip =  position.getFiAltI();
						}
					}
				}
				
				// In case cusip is null, then lookup from other objects
				if ((cusip == null || cusip.trim().length()==0) && cacheFiles.get("RDSBondProduct")!=null) {					
					cusip = ((RDSBondProduct)cacheFiles.get("RDSBondProduct")).getCusip();
				}
				
				if ((cusip == null || cusip.trim().length()==0) && cacheFiles.get("RDSLoanFacility")!=null) {					
					cusip = ((RDSLoanFacility)cacheFiles.get("RDSLoanFacility")).getLnFcltyCusp();
				}
				return cusip;
				
				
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
