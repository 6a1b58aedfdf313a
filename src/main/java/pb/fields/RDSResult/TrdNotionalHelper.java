/*
 * Gives the signed notional of a risk result. CDS notionals are signed from the contract's
 * buy/sell code, while Bond, Preferreds and Loan use the bond position's net position as stored.
 * Unmatched classes and any caught exception produce Double.MAX_VALUE.
 */
package pb.fields.RDSResult;

import com.citi.rds.model.position.RDSBondPosition;
import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.trade.RDSCDSContract;

import java.util.HashMap;

import pb.entities.FieldInterface;
import pb.utils.RVRefDataCache;

public class TrdNotionalHelper implements FieldInterface {

    @Override
    public Object getValue(Object data) {
        return 0.0;
    }

    @Override
    public Object getValue(Object data, HashMap<String, Object> additionalData) {
        try {
            if (data != null) {

                RDSResult result = (RDSResult) data;
                String assetClassSubType = RVRefDataCache.getInstance().getAssetClassName(result.getAssetClassId());

                if ("CDS".equals(assetClassSubType)) {
                	RDSCDSContract rdsCDSContract = ((RDSCDSContract) additionalData.get("RDSCDSContract"));
                	// Only an exact "Buy" negates, so a bought notional of 10000000 becomes
                	// -10000000; any other code, including null or "BUY", keeps the stored sign.
                	if("Buy".equals(rdsCDSContract.getBuySellC())){
                		return rdsCDSContract.getNotionalA() * -1;
                	} else {
                		return rdsCDSContract.getNotionalA();
                	}
                } else if ("Bond".equals(assetClassSubType) || "Preferreds".equals(assetClassSubType) || "Loan".equals(assetClassSubType)) {
                    // Unlike the ABS variant, the sign is kept here, so a negative net position
                    // stays negative.
                    return ((RDSBondPosition) additionalData.get("RDSBondPosition")).getNetPosition();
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
