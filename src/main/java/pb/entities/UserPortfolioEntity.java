/*
 * Pairs a user id with a chosen portfolio id and serializes both strings with GemFire's
 * DataSerializable protocol, registered under Instantiator id 10209. The Instantiator builds an
 * empty instance, and fromData then fills it in the same order toData writes.
 */
package pb.entities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.Instantiator;

/** Value of /RV/UserPortfolio: the portfolio a user has chosen. */
public class UserPortfolioEntity implements DataSerializable {

	private static final long serialVersionUID = 1L;

	static {
		Instantiator.register(new Instantiator(UserPortfolioEntity.class, 10209) {
			public DataSerializable newInstance() {
				return new UserPortfolioEntity();
			}
		});
	}

	private String userID;
	private String portfolioID;

	/**
	 * Used by the Instantiator; both ids stay null until fromData runs.
	 */
	public UserPortfolioEntity() {
	}

	public UserPortfolioEntity(String userID, String portfolioID) {
		this.userID = userID;
		this.portfolioID = portfolioID;
	}

	public String getUserID() {
		return userID;
	}

	public String getPortfolioID() {
		return portfolioID;
	}

	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(userID, out);
		DataSerializer.writeString(portfolioID, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		userID = DataSerializer.readString(in);
		portfolioID = DataSerializer.readString(in);
	}
}
