/*
 * Bundles an int query type, a set of field ids and a criteria group, and is sent through GemFire
 * under id 10202. toData writes the type and then the set and the group with writeObject, and
 * fromData reads them back in the same order.
 */
package pb.entities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.Instantiator;

public class QueryEntity implements DataSerializable {

	private static final long serialVersionUID = 1L;

	static {
		Instantiator.register(new Instantiator(QueryEntity.class, 10202) {
			public DataSerializable newInstance() {
				return new QueryEntity();
			}
		});
	}

	private int queryType;
	/**
	 * Raw set, so the type of a field id is not fixed here, and setFieldIdSet stores the caller's
	 * set itself.
	 */
	private HashSet fieldIdSet = new HashSet();
	/**
	 * Starts null, unlike the field id set.
	 */
	private CriteriaGroupEntity criteriaGroup;

	public int getQueryType() {
		return queryType;
	}

	public void setQueryType(int queryType) {
		this.queryType = queryType;
	}

	public HashSet getFieldIdSet() {
		return fieldIdSet;
	}

	public void setFieldIdSet(HashSet fieldIdSet) {
		this.fieldIdSet = fieldIdSet;
	}

	public CriteriaGroupEntity getCriteriaGroup() {
		return criteriaGroup;
	}

	public void setCriteriaGroup(CriteriaGroupEntity criteriaGroup) {
		this.criteriaGroup = criteriaGroup;
	}

	public void toData(DataOutput out) throws IOException {
		out.writeInt(queryType);
		DataSerializer.writeObject(fieldIdSet, out);
		DataSerializer.writeObject(criteriaGroup, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		queryType = in.readInt();
		fieldIdSet = DataSerializer.readObject(in);
		criteriaGroup = DataSerializer.readObject(in);
	}
}
