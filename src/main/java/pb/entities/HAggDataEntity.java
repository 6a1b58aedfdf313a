/*
 * Pairs a parent row with the list of child details behind it, and sends both through GemFire
 * under id 10210. toData writes the row and then the child list, and fromData reads them in that
 * order; each HViewDetailEntity in the list serializes itself.
 */
package pb.entities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.Instantiator;

/** Value of an aggregate region: the parent row (by OBJFIELDS) and the children it sums. */
public class HAggDataEntity implements DataSerializable {

	private static final long serialVersionUID = 1L;

	static {
		Instantiator.register(new Instantiator(HAggDataEntity.class, 10210) {
			public DataSerializable newInstance() {
				return new HAggDataEntity();
			}
		});
	}

	private ArrayList<Object> pVal;
	private ArrayList<HViewDetailEntity> cKeyList;

	public HAggDataEntity() {
	}

	public HAggDataEntity(ArrayList<Object> pVal, ArrayList<HViewDetailEntity> cKeyList) {
		this.pVal = pVal;
		this.cKeyList = cKeyList;
	}

	public ArrayList<Object> getPVal() {
		return pVal;
	}

	public HAggDataEntity setPVal(ArrayList<Object> pVal) {
		this.pVal = pVal;
		return this;
	}

	public ArrayList<HViewDetailEntity> getCKeyList() {
		return cKeyList;
	}

	public HAggDataEntity setCKeyList(ArrayList<HViewDetailEntity> cKeyList) {
		this.cKeyList = cKeyList;
		return this;
	}

	/**
	 * Empties both lists in place instead of dropping them, so anyone holding the same list
	 * objects sees them empty too; null lists are skipped.
	 */
	public void clear() {
		if (pVal != null) pVal.clear();
		if (cKeyList != null) cKeyList.clear();
	}

	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeArrayList(pVal, out);
		DataSerializer.writeArrayList(cKeyList, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		pVal = DataSerializer.readArrayList(in);
		cKeyList = DataSerializer.readArrayList(in);
	}
}
