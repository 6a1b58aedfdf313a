package pb.utils;

import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

import pb.db.util.RVPersistenceHelper;

/**
 * Hands out RVUIDs for the rows of a region: ids of the database sequence rvuid_seq, unique across
 * runs and processes, reserved count at a time.
 */
public class SeedWrapper {

	static Logger log = Logger.getLogger(SeedWrapper.class.getName());

	private final String regionPath;
	private final int count;
	private final LinkedList<Long> seeds = new LinkedList<Long>();

	public SeedWrapper(String regionPath, int count) {
		this.regionPath = regionPath;
		// A count of zero or less is raised to 1, so each batch reserves at least one id and
		// removeFirst always has one to take.
		this.count = Math.max(count, 1);
		reserve();
	}

	private void reserve() {
		JdbcTemplate jdbc = (JdbcTemplate) RVPersistenceHelper.getAppContext().getBean("jdbcTemplate");
		// One round trip reserves the whole batch, one sequence value per generate_series row, in
		// the order the rows come back.
		seeds.addAll(jdbc.queryForList("SELECT nextval('rvuid_seq') FROM generate_series(1, ?)", Long.class, count));
		log.debug("Reserved " + count + " RVUIDs for " + regionPath);
	}

	public long getNextSeed() {
		// Refills only once drained.
		if (seeds.isEmpty()) {
			reserve();
		}
		return seeds.removeFirst();
	}
}
