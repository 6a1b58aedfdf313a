/*
 * Runs maintenance SQL through a JdbcTemplate that must be set first: it creates and drops monthly
 * partitions of region_data, deletes old query log rows and inserts jobs.
 */
package pb.db.core;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Maintenance of the saved rows: monthly partitions of region_data (region_data_yyyyMM), the query
 * log, and the jobs table.
 */
public class RVDbMaintenanceDaoImpl implements RVDbMaintenanceDAO {
	static Logger log = Logger.getLogger(RVDbMaintenanceDaoImpl.class.getName());

	private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");

	private JdbcTemplate jdbcTemplate;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/** A partition for each month from this one to numOfYearsFwd years ahead. */
	@Override
	public void addMonthlyPartitions(int numOfYearsFwd) {
		LocalDate month = LocalDate.now().withDayOfMonth(1);
		// The bound is inclusive, so one year forward makes 13 partitions, this month and the next
		// twelve. Each covers its first day up to the first day of the next month, and partitions
		// that already exist are skipped.
		for (int i = 0; i <= 12 * numOfYearsFwd; i++, month = month.plusMonths(1)) {
			jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS region_data_" + month.format(MONTH)
					+ " PARTITION OF region_data FOR VALUES FROM ('" + month + "') TO ('" + month.plusMonths(1) + "')");
		}
		// The loop leaves month one past the last partition, hence the step back.
		log.info("Monthly partitions added up to " + month.minusMonths(1).format(MONTH));
	}

	/** Drops the partitions of the months before the last numOfPreviousMonths. */
	@Override
	public void dropRollingPartitions(int numOfPreviousMonths) {
		String oldest = LocalDate.now().withDayOfMonth(1).minusMonths(numOfPreviousMonths).format(MONTH);
		for (String partition : jdbcTemplate.queryForList("SELECT c.relname FROM pg_inherits i JOIN pg_class c"
				+ " ON c.oid = i.inhrelid WHERE i.inhparent = 'region_data'::regclass AND c.relname ~ '^region_data_[0-9]{6}$'",
				String.class)) {
			// The pattern admits only six digits after the prefix, so comparing the yyyyMM texts
			// orders them as months; with 3, this month and the three before it stay.
			if (partition.substring("region_data_".length()).compareTo(oldest) < 0) {
				jdbcTemplate.execute("DROP TABLE " + partition);
				log.info("Dropped partition " + partition);
			}
		}
	}

	@Override
	public void cleanUpDbLogQueries(int daysToKeep) {
		jdbcTemplate.update("DELETE FROM db_query_log WHERE logged_at < now() - make_interval(days => ?)", daysToKeep);
	}

	@Override
	public int createRvJob(String jobName, String jobSource, String jobType, String jobClass) {
		// Returns the job_id that the insert generated.
		return jdbcTemplate.queryForObject("INSERT INTO rv_job (job_name, job_source, job_type, job_class)"
				+ " VALUES (?, ?, ?, ?) RETURNING job_id", Integer.class, jobName, jobSource, jobType, jobClass);
	}
}
