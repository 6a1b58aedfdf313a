package pb.db.core;

/** Maintenance of the database: partitions, query logs and jobs. */
public interface RVDbMaintenanceDAO {

	void addMonthlyPartitions(int numOfYearsFwd);

	void cleanUpDbLogQueries(int daysToKeep);

	void dropRollingPartitions(int numOfPreviousMonths);

	/**
	 * Returns the id of the new job row.
	 */
	int createRvJob(String jobName, String jobSource, String jobType, String jobClass);
}
