/*
 * Holds one count for a job and region pair, tagged with a business name; each setter returns the
 * same instance, so calls can be chained.
 */
package pb.db.types;

public class JobRgnCountEntity {

	private String businessName, jobName, regionName;
	/**
	 * Package-private, unlike the name fields, so same-package code can set it directly; it stays
	 * 0 until set.
	 */
	long count;

	public String getBusinessName() {
		return businessName;
	}

	public JobRgnCountEntity setBusinessName(String businessName) {
		this.businessName = businessName;
		return this;
	}

	public String getJobName() {
		return jobName;
	}

	public JobRgnCountEntity setJobName(String jobName) {
		this.jobName = jobName;
		return this;
	}

	public String getRegionName() {
		return regionName;
	}

	public JobRgnCountEntity setRegionName(String regionName) {
		this.regionName = regionName;
		return this;
	}

	public long getCount() {
		return count;
	}

	public JobRgnCountEntity setCount(long count) {
		this.count = count;
		return this;
	}

	/**
	 * The business name is left out, so two entries that differ only by business name print the
	 * same text.
	 */
	public String toString() {
		StringBuilder bldr = new StringBuilder();
		bldr.append("JOBNAME[");
		bldr.append(this.jobName);
		bldr.append("] REGION[");
		bldr.append(this.regionName);
		bldr.append("] COUNT[");
		bldr.append(this.count);
		bldr.append("]");
		return bldr.toString();
	}
}
