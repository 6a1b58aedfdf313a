package pb.fields.RDSResult;

import com.citi.rds.model.position.RDSBondPosition;
import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.trade.RDSCDSContract;

import java.util.HashMap;

import pb.entities.FieldInterface;
import pb.utils.RVRefDataCache;

/**
 * This class is designed to return the book based on the asset class.
 * FirmActMnem for CDS, ActAltI for Bonds, Prefs and Loans.
 * 
 */
public class BookHelper implements FieldInterface {
	
	public BookHelper() {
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
		// A missing cache entry makes the cast value null and the call throw. The catch turns that
		// into an empty string.
		if (row != null) {
			try {
				
				RDSResult result = (RDSResult)row;
				
				String assetClassName = RVRefDataCache.getInstance().getAssetClassName(result.getAssetClassId());
				
				if ("CDS".equals(assetClassName)) {
					return ((RDSCDSContract)cacheFiles.get("RDSCDSContract")).getFirmActMnem();
				}
				else if ("Bond".equals(assetClassName) ||
							"Preferreds".equals(assetClassName) ||
							"Loan".equals(assetClassName)) {
					// Bonds, Preferreds and Loans all read the book from the bond position entry.
					return ((RDSBondPosition)cacheFiles.get("RDSBondPosition")).getActAltI();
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
