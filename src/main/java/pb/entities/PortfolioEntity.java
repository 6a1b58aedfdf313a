/*
 * Holds a portfolio's two ids, name, region, owner and criteria group, and is sent through GemFire
 * under id 10207. It has getters but no setters, so its fields are filled only by fromData after
 * the Instantiator builds an empty instance. The criteria group is written with writeObject, so it
 * serializes itself under its own registered id.
 */
package pb.entities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.Instantiator;

/** A saved portfolio: a named criteria group on a region, held in /RV/PortfolioGroup. */
public class PortfolioEntity implements DataSerializable {

	private static final long serialVersionUID = 1L;

	static {
		Instantiator.register(new Instantiator(PortfolioEntity.class, 10207) {
			public DataSerializable newInstance() {
				return new PortfolioEntity();
			}
		});
	}

	private int portfolioId;
	private int groupId;
	private String portfolioName;
	private String portfolioRegion;
	private String owner;
	private CriteriaGroupEntity criteriaGroup;

	public int getPortfolioId() {
		return portfolioId;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getPortfolioName() {
		return portfolioName;
	}

	public String getPortfolioRegion() {
		return portfolioRegion;
	}

	public String getOwner() {
		return owner;
	}

	public CriteriaGroupEntity getCriteriaGroup() {
		return criteriaGroup;
	}

	public void toData(DataOutput out) throws IOException {
		// The two int ids come first, in this order, and fromData reads them back the same way.
		// Swapping them on one side only would exchange portfolioId and groupId with no error.
		out.writeInt(portfolioId);
		out.writeInt(groupId);
		DataSerializer.writeString(portfolioName, out);
		DataSerializer.writeString(portfolioRegion, out);
		DataSerializer.writeString(owner, out);
		DataSerializer.writeObject(criteriaGroup, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		portfolioId = in.readInt();
		groupId = in.readInt();
		portfolioName = DataSerializer.readString(in);
		portfolioRegion = DataSerializer.readString(in);
		owner = DataSerializer.readString(in);
		criteriaGroup = DataSerializer.readObject(in);
	}
}
