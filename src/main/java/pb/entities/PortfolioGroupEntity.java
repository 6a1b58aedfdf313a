/*
 * Holds a group's name, type, owner and set of portfolios, and is sent through GemFire under id
 * 10208. It writes the three strings and then the set, and fromData reads them back in the same
 * order. Name, type and owner have no setters, so outside fromData they stay null.
 */
package pb.entities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.Instantiator;

/** Value of /RV/PortfolioGroup: the portfolios of one group. */
public class PortfolioGroupEntity implements DataSerializable {

	private static final long serialVersionUID = 1L;

	static {
		Instantiator.register(new Instantiator(PortfolioGroupEntity.class, 10208) {
			public DataSerializable newInstance() {
				return new PortfolioGroupEntity();
			}
		});
	}

	private String groupName;
	private String groupType;
	private String owner;
	/**
	 * PortfolioEntity does not override equals or hashCode, so this set keeps members by identity,
	 * and two portfolios with equal fields both stay in it.
	 */
	private HashSet<PortfolioEntity> portfolioSet = new HashSet<PortfolioEntity>();

	public String getGroupName() {
		return groupName;
	}

	public String getGroupType() {
		return groupType;
	}

	public String getOwner() {
		return owner;
	}

	public HashSet<PortfolioEntity> getPortfolioSet() {
		return portfolioSet;
	}

	/**
	 * Stores the given set itself, without copying.
	 */
	public void setPortfolioSet(HashSet<PortfolioEntity> portfolioSet) {
		this.portfolioSet = portfolioSet;
	}

	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(groupName, out);
		DataSerializer.writeString(groupType, out);
		DataSerializer.writeString(owner, out);
		DataSerializer.writeHashSet(portfolioSet, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		groupName = DataSerializer.readString(in);
		groupType = DataSerializer.readString(in);
		owner = DataSerializer.readString(in);
		portfolioSet = DataSerializer.readHashSet(in);
	}
}
