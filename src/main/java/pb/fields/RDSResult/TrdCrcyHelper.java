/*
 * Chooses a trade currency for a risk result from the reference object matching its asset class
 * name, which comes from RVRefDataCache. It returns the CDS contract's issue currency, the first
 * non-blank bond currency, or the loan facility's global size currency. Unlike the sibling helpers
 * it has no try block, so exceptions such as a null additionalData or a wrongly typed entry reach
 * the caller.
 */
package pb.fields.RDSResult;

import com.citi.rds.model.indicative.RDSBondProduct;
import com.citi.rds.model.indicative.RDSLoanFacility;
import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.trade.RDSCDSContract;

import java.util.HashMap;

import pb.entities.FieldInterface;
import pb.utils.RVRefDataCache;

public class TrdCrcyHelper implements FieldInterface {

	public TrdCrcyHelper() {
	}

	@Override
	public Object getValue(Object data) {
		return null;
	}

	@Override
	public Object getValue(Object data, HashMap<String, Object> additionalData) {
		if (data != null) {
			RDSResult result = (RDSResult) data;
			String assetClassSubType = RVRefDataCache.getInstance().getAssetClassName(result.getAssetClassId());
			if ("CDS".equals(assetClassSubType) && additionalData.get("RDSCDSContract") != null) {
				RDSCDSContract cdsContract = ((RDSCDSContract) additionalData.get("RDSCDSContract"));
				if(cdsContract != null) {
					return cdsContract.getIssCrcyC();
				}
			} else if (("Bond".equals(assetClassSubType) || "Preferreds".equals(assetClassSubType)) && additionalData.get("RDSBondProduct") != null) {
				RDSBondProduct bondProduct = ((RDSBondProduct) additionalData.get("RDSBondProduct"));
				String value = bondProduct.getIssCrcyC();
				// Bond currencies are tried in the order issue, coupon, redemption, payment, and
				// blank strings count as missing; an issue currency of "" with a coupon currency
				// of USD yields USD.
				if (value == null || value.trim().length() == 0) {
					value = bondProduct.getCpnCrcyC();
					if(value == null || value.trim().length() == 0) {
						value = bondProduct.getRedmptCrcyC();
						if (value == null || value.trim().length() == 0) {
							value = bondProduct.getPymCrcyC();
							if (value == null || value.trim().length() == 0) {
								return "UNKNOWN";
							}
						}
					}
				}
				return value;
			} else if ("Loan".equals(assetClassSubType) && additionalData.get("RDSLoanFacility") != null) {
				// The loan value is returned unchecked, so a null or blank currency passes through
				// instead of UNKNOWN.
				return  ((RDSLoanFacility) additionalData.get("RDSLoanFacility")).getGlbSzCrcyC();
			} 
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
