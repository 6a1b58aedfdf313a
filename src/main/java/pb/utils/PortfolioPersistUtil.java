package pb.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

import pb.db.types.DisplayName;
import pb.db.util.RVPersistenceHelper;
import pb.entities.FieldEntity;
import pb.entities.PortfolioEntity;
import pb.entities.UserPortfolioEntity;

/** Saves portfolios to the database, and reads the field catalogue from it. */
public class PortfolioPersistUtil {

	static Logger log = Logger.getLogger(PortfolioPersistUtil.class.getName());

	private static JdbcTemplate getJdbcTemplate() {
		// The bean is looked up by the name "jdbcTemplate" in the application context on every
		// call.
		return (JdbcTemplate) RVPersistenceHelper.getAppContext().getBean("jdbcTemplate");
	}

	/** Saves the portfolio under its id; returns the id, or -1 on failure. */
	public static int persist(PortfolioEntity pe) {
		try {
			JdbcTemplate jdbc = getJdbcTemplate();
			// Delete then insert makes a save an overwrite: saving the same id again replaces the
			// earlier row.
			jdbc.update("DELETE FROM PORTFOLIO WHERE PORTFOLIO_ID = ?", pe.getPortfolioId());
			jdbc.update("INSERT INTO PORTFOLIO (PORTFOLIO_ID, GROUP_ID, PORTFOLIO_NAME, PORTFOLIO_REGION, OWNER) "
					+ "VALUES (?, ?, ?, ?, ?)", pe.getPortfolioId(), pe.getGroupId(), pe.getPortfolioName(),
					pe.getPortfolioRegion(), pe.getOwner());
			return pe.getPortfolioId();
		} catch (Exception e) {
			log.error("Cannot save portfolio " + pe.getPortfolioId(), e);
			// -1 signals failure; the exception is logged, not rethrown.
			return -1;
		}
	}

	/** Saves the user's chosen portfolio; returns 0, or -1 on failure. */
	public static int persist(UserPortfolioEntity ue) {
		try {
			JdbcTemplate jdbc = getJdbcTemplate();
			// One row per user, so a new choice replaces the previous one.
			jdbc.update("DELETE FROM USER_PORTFOLIO WHERE USER_ID = ?", ue.getUserID());
			jdbc.update("INSERT INTO USER_PORTFOLIO (USER_ID, PORTFOLIO_ID) VALUES (?, ?)", ue.getUserID(),
					ue.getPortfolioID());
			// Returns 0 on success, not the portfolio id.
			return 0;
		} catch (Exception e) {
			log.error("Cannot save the portfolio of user " + ue.getUserID(), e);
			return -1;
		}
	}

	/** The fields of the catalogue with their display names. */
	public static List<FieldEntity> getRVFields() {
		List<FieldEntity> fields = new ArrayList<FieldEntity>();
		for (DisplayName d : RVPersistenceHelper.getDisplayNames()) {
			fields.add(new FieldEntity(d.getEntityName(), d.getFieldName(), d.getDisplayName()));
		}
		return fields;
	}
}
