/*
 * Describes one filter criterion: an entity, a field, an int operator code and a set of values. It
 * is sent through GemFire under id 10204, registered when the class loads. toData and fromData
 * handle the four fields in the same fixed order, so adding a field means changing both together.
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

public class CriteriaEntity implements DataSerializable {

	private static final long serialVersionUID = 1L;

	static {
		Instantiator.register(new Instantiator(CriteriaEntity.class, 10204) {
			public DataSerializable newInstance() {
				return new CriteriaEntity();
			}
		});
	}

	private String entityName;
	private String fieldName;
	/**
	 * RelationType.getEnumType uses this code as an index into its seven values, so only codes 0
	 * to 6 map to an operator there.
	 */
	private int operator;
	private HashSet fieldValueSet = new HashSet();

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	/** The values may be Strings or, for key requests, region keys. */
	public HashSet<String> getFieldValueSet() {
		return fieldValueSet;
	}

	/**
	 * A HashSet argument is kept as the same object, and any other Set is copied into a new
	 * HashSet. A null argument makes that copy constructor throw NullPointerException.
	 */
	public void setFieldValueSet(Set fieldValueSet) {
		this.fieldValueSet = (fieldValueSet instanceof HashSet) ? (HashSet) fieldValueSet
				: new HashSet(fieldValueSet);
	}

	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(entityName, out);
		DataSerializer.writeString(fieldName, out);
		out.writeInt(operator);
		DataSerializer.writeHashSet(fieldValueSet, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		entityName = DataSerializer.readString(in);
		fieldName = DataSerializer.readString(in);
		operator = in.readInt();
		fieldValueSet = DataSerializer.readHashSet(in);
	}
}
