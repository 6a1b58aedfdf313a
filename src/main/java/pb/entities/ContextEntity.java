/*
 * Carries a named, typed map of string pairs through GemFire. toData writes the name, the type and
 * the map, and fromData reads them back in that same order, which both must keep. A static block
 * registers id 10205 so the receiver can build an empty instance before fromData runs.
 */
package pb.entities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.Instantiator;

public class ContextEntity implements DataSerializable {

	private static final long serialVersionUID = 1L;

	static {
		Instantiator.register(new Instantiator(ContextEntity.class, 10205) {
			public DataSerializable newInstance() {
				return new ContextEntity();
			}
		});
	}

	private String contextName;
	/**
	 * Plain int code with no range check; it is 0 until set.
	 */
	private int contextType;
	private HashMap<String, String> context = new HashMap<String, String>();

	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public int getContextType() {
		return contextType;
	}

	public void setContextType(int contextType) {
		this.contextType = contextType;
	}

	public HashMap<String, String> getContext() {
		return context;
	}

	/**
	 * Stores the given map itself, null included, so later changes by the caller show in this
	 * entity.
	 */
	public void setContext(HashMap<String, String> context) {
		this.context = context;
	}

	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(contextName, out);
		out.writeInt(contextType);
		DataSerializer.writeHashMap(context, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		contextName = DataSerializer.readString(in);
		contextType = in.readInt();
		context = DataSerializer.readHashMap(in);
	}
}
