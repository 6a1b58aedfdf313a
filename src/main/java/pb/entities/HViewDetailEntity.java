/*
 * Carries one child's key list, a long UID and three int counts, with setters that return this,
 * and is sent through GemFire under id 10211. toData writes the list, the long and the three ints
 * in a fixed order that fromData must match, since the stream carries no field names.
 */
package pb.entities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.Instantiator;

/** One child of an aggregate row: its key in the child region, its RVUID and its counts. */
public class HViewDetailEntity implements DataSerializable {

	private static final long serialVersionUID = 1L;

	static {
		Instantiator.register(new Instantiator(HViewDetailEntity.class, 10211) {
			public DataSerializable newInstance() {
				return new HViewDetailEntity();
			}
		});
	}

	private ArrayList childKey;
	private long rvUID;
	/**
	 * The three counts are separate ints, each 0 until set; no relation among them is checked
	 * here.
	 */
	private int count;
	private int errCount;
	private int trdErrCount;

	public ArrayList getChildKey() {
		return childKey;
	}

	public HViewDetailEntity setChildKey(ArrayList childKey) {
		this.childKey = childKey;
		return this;
	}

	public long getRvUID() {
		return rvUID;
	}

	public HViewDetailEntity setRvUID(long rvUID) {
		this.rvUID = rvUID;
		return this;
	}

	public int getCount() {
		return count;
	}

	public HViewDetailEntity setCount(int count) {
		this.count = count;
		return this;
	}

	public int getErrCount() {
		return errCount;
	}

	public HViewDetailEntity setErrCount(int errCount) {
		this.errCount = errCount;
		return this;
	}

	public int getTrdErrCount() {
		return trdErrCount;
	}

	public HViewDetailEntity setTrdErrCount(int trdErrCount) {
		this.trdErrCount = trdErrCount;
		return this;
	}

	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeArrayList(childKey, out);
		out.writeLong(rvUID);
		// The counts go in count, errCount, trdErrCount order. Reordering these lines without
		// reordering fromData would swap their values with no error, since all three are ints.
		out.writeInt(count);
		out.writeInt(errCount);
		out.writeInt(trdErrCount);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		childKey = DataSerializer.readArrayList(in);
		rvUID = in.readLong();
		count = in.readInt();
		errCount = in.readInt();
		trdErrCount = in.readInt();
	}
}
