/*
 * Picks a recovery rate for a risk result by asset class. CDS prefers the contract's fixed
 * recovery and falls back to the credit curve definition. Bond, Preferreds and Loan read the
 * credit curve definition first and then the bond curve mapping. Anything unresolved returns
 * Double.MAX_VALUE.
 */
package pb.fields.RDSResult;

import com.citi.rds.model.indicative.RDSBondCurveMapping;
import com.citi.rds.model.indicative.RDSCreditCurveDefinition;
import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.trade.RDSCDSContract;

import java.util.HashMap;

import pb.entities.FieldInterface;
import pb.utils.RVRefDataCache;

public class RecoveryHelper implements FieldInterface {

	public RecoveryHelper() {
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
				if("CDS".equals(assetClassSubType)) {
					// The contract is not null-checked, so a missing RDSCDSContract entry throws
					// inside the try and ends at the Double.MAX_VALUE sentinel.
					RDSCDSContract rdsCDSContract = ((RDSCDSContract)additionalData.get("RDSCDSContract"));
					// A fixed recovery of exactly 0 is treated as unset, so the curve's recovery
					// rate is used instead; a fixed value of 0.25 would be returned as is.
					if (rdsCDSContract.getFixdRcvryA() != 0)
						return rdsCDSContract.getFixdRcvryA();
					else {
						if (additionalData.get("RDSCreditCurveDefinition") != null) {
							return ((RDSCreditCurveDefinition)additionalData.get("RDSCreditCurveDefinition")).getCrCrvRecRate();
						}
					}
				} else if (("Bond").equals(assetClassSubType) || ("Preferreds").equals(assetClassSubType) || ("Loan").equals(assetClassSubType)) {
					if (additionalData.get("RDSCreditCurveDefinition") != null) {
						return ((RDSCreditCurveDefinition)additionalData.get("RDSCreditCurveDefinition")).getCrCrvRecRate();
					} else if (additionalData.get("RDSBondCurveMapping") != null) {
						return ((RDSBondCurveMapping)additionalData.get("RDSBondCurveMapping")).getCrCrvRecRate();
					}
				} 
			}
		} catch (Exception e) {
		}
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
