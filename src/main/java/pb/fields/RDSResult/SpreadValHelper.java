/*
 * Returns a spread amount for bond, preferred and loan results, based on the asset class name from
 * RVRefDataCache. It takes the bond product's spread index amount or the loan facility's margin
 * spread from additionalData.
 */
package pb.fields.RDSResult;

import com.citi.rds.model.indicative.RDSBondProduct;
import com.citi.rds.model.indicative.RDSLoanFacility;
import com.citi.rds.model.risk.RDSResult;

import java.util.HashMap;

import pb.entities.FieldInterface;
import pb.utils.RVRefDataCache;

public class SpreadValHelper implements FieldInterface {

	public SpreadValHelper() {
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
				// NaN marks that nothing was read, so unmatched classes and a source field that
				// itself holds NaN both fall through to Double.MAX_VALUE.
				double value = Double.NaN;
				if(("Bond".equals(assetClassSubType) || "Preferreds".equals(assetClassSubType)) && additionalData.get("RDSBondProduct") != null) {
					value = ((RDSBondProduct) additionalData.get("RDSBondProduct")).getSprdIndxAmt();
				} else if ("Loan".equals(assetClassSubType) && additionalData.get("RDSLoanFacility") != null) {
					value = ((RDSLoanFacility) additionalData.get("RDSLoanFacility")).getMrgnSprd();
				}
				if (!Double.isNaN(value)) {
					return value;
				}
			}
		} catch (Exception e) {
		}
		// Also returned for null data and for any exception caught above.
		return Double.MAX_VALUE;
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
