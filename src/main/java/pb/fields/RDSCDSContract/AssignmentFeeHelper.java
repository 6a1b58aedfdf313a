/*
 * Reads the ASSIGNMENT amount value of an RDSCDSContract entity and reports it under field id 38.
 * A null entity, a missing amount, or any exception, including a failed cast, gives an empty
 * string. There are no distinct values (null), and the region path and query field id are empty.
 */
package pb.fields.RDSCDSContract;

import com.citi.rds.model.trade.RDSCDSContract;

import java.util.HashMap;

import pb.entities.FieldInterface;

public class AssignmentFeeHelper implements FieldInterface {

	@Override
	public HashMap<String, String> getDistinctValues() {
		return null;
	}

	@Override
	public int getFieldId() {
		return 38;
	}

	@Override
	public Object getValue(Object entity, HashMap<String, Object> distinctMap) {
		return this.getValue(entity);
	}

	@Override
	public Object getValue(Object entity) {
		if (entity != null) {
			try {
				RDSCDSContract cDSContract = (RDSCDSContract) entity;
				RDSCDSContract.Amount amount = cDSContract.getAmt("ASSIGNMENT");
				if (amount == null) {
					return "";
				}
				return amount.getAmtValA();
			} catch (Exception e) {
				return "";
			}
		}
		return "";
	}


	@Override
	public String getRegionPath() {
		return "";
	}

	@Override
	public String getQueryFieldId() {
		return "";
	}
}
