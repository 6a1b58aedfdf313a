/*
 * Groups criteria under an int type code and sends both through GemFire under id 10203. toData
 * writes the type and then the set, and fromData reads them back in that order. Each
 * CriteriaEntity in the set serializes itself when the set is written.
 */
package pb.entities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.Instantiator;

public class CriteriaGroupEntity implements DataSerializable {

	private static final long serialVersionUID = 1L;

	static {
		Instantiator.register(new Instantiator(CriteriaGroupEntity.class, 10203) {
			public DataSerializable newInstance() {
				return new CriteriaGroupEntity();
			}
		});
	}

	private int criteriaSetType;
	/**
	 * CriteriaEntity does not override equals or hashCode, so two criteria with equal fields both
	 * stay in the set.
	 */
	private HashSet<CriteriaEntity> criteriaSet = new HashSet<CriteriaEntity>();

	public int getCriteriaSetType() {
		return criteriaSetType;
	}

	public void setCriteriaSetType(int criteriaSetType) {
		this.criteriaSetType = criteriaSetType;
	}

	public HashSet getCriteriaSet() {
		return criteriaSet;
	}

	/**
	 * Keeps a HashSet argument as the same object and copies any other Set; the element type is
	 * not checked.
	 */
	public void setCriteriaSet(Set criteriaSet) {
		this.criteriaSet = (criteriaSet instanceof HashSet) ? (HashSet<CriteriaEntity>) criteriaSet
				: new HashSet<CriteriaEntity>(criteriaSet);
	}

	public void toData(DataOutput out) throws IOException {
		out.writeInt(criteriaSetType);
		DataSerializer.writeHashSet(criteriaSet, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		criteriaSetType = in.readInt();
		criteriaSet = DataSerializer.readHashSet(in);
	}
}
