/*
 * Yields the rate index for a risk result. The result's asset class id is first mapped to a name
 * through RVRefDataCache. Bonds and preferreds then report the bond product's spread index, and
 * loans report the facility's base rate pricing option, each looked up in additionalData.
 */
package pb.fields.RDSResult;

import com.citi.rds.model.indicative.RDSBondProduct;
import com.citi.rds.model.indicative.RDSLoanFacility;
import com.citi.rds.model.risk.RDSResult;

import java.util.HashMap;

import pb.entities.FieldInterface;
import pb.utils.RVRefDataCache;

public class RateIdxHelper implements FieldInterface {

	public RateIdxHelper() {
	}

	@Override
	public Object getValue(Object data) {
		return null;
	}

	@Override
	public Object getValue(Object data, HashMap<String, Object> additionalData) {
		try {
			if (data != null) {
				RDSResult result = (RDSResult) data;
				String assetClassSubType = RVRefDataCache.getInstance().getAssetClassName(result.getAssetClassId());
				if(("Bond".equals(assetClassSubType) || "Preferreds".equals(assetClassSubType)) && additionalData.get("RDSBondProduct") != null) {
					return ((RDSBondProduct) additionalData.get("RDSBondProduct")).getSprdIndx();
				} else if ("Loan".equals(assetClassSubType) && additionalData.get("RDSLoanFacility") != null) {
					return ((RDSLoanFacility) additionalData.get("RDSLoanFacility")).getBaseRPrcngOptn();
				} 
			}
		} catch (Exception e) {
			// Any failure, such as a wrong type stored under a key or a null additionalData, is
			// reported as the same UNKNOWN string as an unmatched class.
			return "UNKNOWN";
		}
		return "UNKNOWN";
	}

	@Override
	public int getFieldId() {
		return 121;
	}

	@Override
	public String getRegionPath() {
		return "";
	}

	@Override
	public String getQueryFieldId() {
		return "";
	}

	@Override
	public HashMap<String, String> getDistinctValues() {
		return null;
	}

}
