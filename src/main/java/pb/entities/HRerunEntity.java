/*
 * Records one parent key, one child key and the child's aggregate values, and sends the three
 * lists through GemFire under id 10212 in that fixed order. Values are set only by the
 * three-argument constructor; the Instantiator calls the no-argument one, which leaves the fields
 * null until fromData fills them.
 */
package pb.entities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.Instantiator;

/** Value of RERUN_DETAILS: the parent a child was added to, and what it added. */
public class HRerunEntity implements DataSerializable {

	private static final long serialVersionUID = 1L;

	static {
		Instantiator.register(new Instantiator(HRerunEntity.class, 10212) {
			public DataSerializable newInstance() {
				return new HRerunEntity();
			}
		});
	}

	private ArrayList parentKey;
	private ArrayList<Object> childKey;
	private ArrayList<Object> childAgg;

	public HRerunEntity() {
	}

	public HRerunEntity(ArrayList parentKey, ArrayList childKey, ArrayList childAgg) {
		this.parentKey = parentKey;
		this.childKey = childKey;
		this.childAgg = childAgg;
	}

	public ArrayList getParentKey() {
		return parentKey;
	}

	public ArrayList<Object> getChildKey() {
		return childKey;
	}

	public ArrayList<Object> getChildAgg() {
		return childAgg;
	}

	/**
	 * Clears the three lists in place, so anyone holding the same list objects sees them empty;
	 * null lists are skipped.
	 */
	public void clear() {
		if (parentKey != null) parentKey.clear();
		if (childKey != null) childKey.clear();
		if (childAgg != null) childAgg.clear();
	}

	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeArrayList(parentKey, out);
		DataSerializer.writeArrayList(childKey, out);
		DataSerializer.writeArrayList(childAgg, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		parentKey = DataSerializer.readArrayList(in);
		childKey = DataSerializer.readArrayList(in);
		childAgg = DataSerializer.readArrayList(in);
	}
}
