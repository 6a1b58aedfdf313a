package pb.fields.RDSResult;

import com.citi.rds.model.indicative.RDSCreditCurveDefinition;
import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.trade.RDSCDSContract;

import java.util.HashMap;

import pb.entities.FieldInterface;
import pb.utils.RVRefDataCache;

/**
 * DocClause for CDS - RestructType
 * 
 * For a credit curve definition, the value is taken from its "docClause" curve definition.
 * 
 *
 */
public class DocClauseHelper implements FieldInterface {
	
	public DocClauseHelper() {
		
	}
	
	
	public HashMap<String, String> getDistinctValues() {
		return null;
	}
	
	public int getFieldId() {
		return 38;
	}
	
	/*
	 * This takes in list of cache files, looks up the required list based on the asset type
	 */
	public Object getValue(Object row, HashMap<String, Object> cacheFiles) {
		// For CDS this is the contract's restructuring type. Other asset classes, a null row or
		// any exception, including a missing contract entry, give "UNKNOWN".
		try {
			if (row != null) {
				
				RDSResult result = (RDSResult)row;
				
				String assetClassName = RVRefDataCache.getInstance().getAssetClassName(result.getAssetClassId());
				
				if ("CDS".equals(assetClassName)) {
					return ((RDSCDSContract) cacheFiles.get("RDSCDSContract")).getRestructTypC();
				} 
				
			}
		} 
		catch (Exception ex) {
		}
			
		return "UNKNOWN";

	}
	
	public Object getValue(Object row) {
		if (row != null) {
			try {
				
				// Here the row is a credit curve definition, not a risk result. Any other type
				// fails the cast and gives "UNKNOWN".
				RDSCreditCurveDefinition.CreditCurveDefinition creditCurveDefn = ((RDSCreditCurveDefinition)row).getCreditCurveDefn("docClause");
				if (creditCurveDefn == null) {
					return "UNKNOWN";
				}
				
				return creditCurveDefn.getCrCrvKeyVal();
			}
			catch (Exception ex) {
				return "UNKNOWN";
			}
		}
		return "UNKNOWN";
	}
	
	public String getQueryFieldId() {
		return "";
	};

	public String getRegionPath() {
		return "";
	};

}
