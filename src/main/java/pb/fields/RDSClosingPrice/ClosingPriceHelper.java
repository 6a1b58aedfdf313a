package pb.fields.RDSClosingPrice;

import com.citi.rds.model.market.RDSClosingPrice;

import java.util.HashMap;

import pb.entities.FieldInterface;

public class ClosingPriceHelper implements FieldInterface {

    RDSClosingPrice cp;
	
	public ClosingPriceHelper() {
		
	}
	
	public String getQueryFieldId() {
		return "";
	}
	
	public String getRegionPath() {
		return "";
	}
		
	/**
	 * Returns a Double from the first usable source in the order below. It returns an empty string
	 * when the row is null or when all three prices are NaN.
	 */
	public Object getValue(Object row) {
		if (row != null) {
			// Each call overwrites this field with the current row.
			cp = (RDSClosingPrice)row;
				
			/**
			 * Return closing price using the following order
			 * 1. MidLPValA
			 * 2. Average (Bid,Ask)
			 * 3. BidPValA
			 * 4. AskPValA
			 */			
			if (Double.compare(cp.getMidLPValA(), Double.NaN)!=0) {
				return cp.getMidLPValA();
			}
			else if (Double.compare(cp.getBidPValA(), Double.NaN) != 0 &&
					Double.compare(cp.getAskPValA(), Double.NaN) != 0){

				// This is reached only when both sides are present. For example, bid 99.5 and ask
				// 100.5 give 100.0.
				return (cp.getBidPValA() + cp.getAskPValA())/2;
			}
			else {
				if (Double.compare(cp.getBidPValA(), Double.NaN) != 0) {
					return cp.getBidPValA();
				}
				else if (Double.compare(cp.getAskPValA(), Double.NaN) != 0) {
					return cp.getAskPValA();
				}
			}
	
		}
		return "";
	}
	
	/*
	 * Cache files are not used to get values for this field.
	 */
	public Object getValue (Object row, HashMap<String, Object> cacheFiles) {
		return getValue(row);
	}

	public int getFieldId() {
		return 118;
	}
	
	/*
	 * Distinct values logic is not applied.
	 */
	public HashMap<String, String> getDistinctValues() {
		return new HashMap<String, String>(0);
	}
	
}
