/*
 * Derives a subordination or seniority label for a risk result. CDS maps the contract's issuer
 * subordination through RVRefDataCache. Bond, Preferreds and Loan take the bond curve mapping's
 * seniority in lower case, or else the credit curve definition's subord key value. Unresolved
 * cases return UNKNOWN.
 */
package pb.fields.RDSResult;

import com.citi.rds.model.indicative.RDSBondCurveMapping;
import com.citi.rds.model.indicative.RDSCreditCurveDefinition;
import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.trade.RDSCDSContract;

import java.util.HashMap;

import pb.entities.FieldInterface;
import pb.utils.RVRefDataCache;

public class SubOrdHelper implements FieldInterface {

	public SubOrdHelper() {
	}

	@Override
	public Object getValue(Object data) {
		// The single-argument form returns an empty string rather than UNKNOWN.
		return "";
	}

	@Override
	public Object getValue(Object data, HashMap<String, Object> additionalData) {
		try {
			if (data != null) {
				RDSResult result = (RDSResult) data;
				String assetClassSubType = RVRefDataCache.getInstance().getAssetClassName(result.getAssetClassId());
				if ("CDS".equals(assetClassSubType)) {
					RDSCDSContract rdsCDSContract = ((RDSCDSContract) additionalData.get("RDSCDSContract"));
					// A missing RDSCDSContract entry throws here and is caught, giving UNKNOWN;
					// whatever getSubOrdMap returns is passed through unchanged.
					return RVRefDataCache.getInstance().getSubOrdMap(rdsCDSContract.getIssrSubord());
				} else if ("Bond".equals(assetClassSubType) || "Preferreds".equals(assetClassSubType) || "Loan".equals(assetClassSubType)) {
					if (additionalData.get("RDSBondCurveMapping") != null) {
						RDSBondCurveMapping bondCurveMapping = (RDSBondCurveMapping) additionalData.get("RDSBondCurveMapping");
						// A blank seniority such as "  " is skipped, which lets the credit curve
						// definition decide.
						if (bondCurveMapping.getCrCrvSeniority() != null && bondCurveMapping.getCrCrvSeniority().trim().length() != 0) {
							return bondCurveMapping.getCrCrvSeniority().toLowerCase();
						}
					}
					if (additionalData.get("RDSCreditCurveDefinition") != null) {
						RDSCreditCurveDefinition creditCurve = (RDSCreditCurveDefinition) additionalData.get("RDSCreditCurveDefinition");
						RDSCreditCurveDefinition.CreditCurveDefinition creditCurveDefn = creditCurve.getCreditCurveDefn("subord");
						// When a credit curve exists but has no subord entry or key value, the
						// answer is UNKNOWN; with neither source present, control reaches the
						// final return.
						if (creditCurveDefn == null || creditCurveDefn.getCrCrvKeyVal() == null) {
							return "UNKNOWN";
						} else {
							return creditCurveDefn.getCrCrvKeyVal().toLowerCase();
						}
					}
				}
			}
		} catch (Exception e) {
			return "UNKNOWN";
		}
		return "UNKNOWN";
	}

	@Override
	public int getFieldId() {
		return 38;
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
