/*
 * Wraps a single map for GemFire's DataSerializable protocol: toData writes the whole map, and
 * fromData replaces it with the map read. The static block registers id 10213 when the class
 * loads, so the receiver can build an empty instance before fromData fills it.
 */
package pb.entities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.Instantiator;

/** A report row: "Entity:Field" -> value. */
public class AggregatedEntity implements DataSerializable {

	private static final long serialVersionUID = 1L;

	static {
		Instantiator.register(new Instantiator(AggregatedEntity.class, 10213) {
			public DataSerializable newInstance() {
				return new AggregatedEntity();
			}
		});
	}

	private HashMap<String, Object> dataMap = new HashMap<String, Object>();

	/**
	 * Returns the live map; callers fill the row by putting into it.
	 */
	public HashMap<String, Object> getDataMap() {
		return dataMap;
	}

	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeHashMap(dataMap, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		dataMap = DataSerializer.readHashMap(in);
	}
}
