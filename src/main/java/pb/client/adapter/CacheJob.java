/*
 * Snapshot of one valuation context of a job, copied field by field in createCacheJob; the getters
 * and toString only read those copies.
 */
package pb.client.adapter;

import com.citi.rds.model.risk.RDSValuationContext;

/** One cached run of a job: its valuation context in the region's JOB_DETAILS. */
public class CacheJob {

	private String jobName;
	private Long batchId;
	private Long cobDate;
	private long asODate;
	private int assetCount;

	public static CacheJob createCacheJob(String jobName, RDSValuationContext context) {
		CacheJob job = new CacheJob();
		job.jobName = jobName;
		job.batchId = context.getRDSI();
		// The raw ValidD of the context, not the 23:59:59 GMT key under which AggregateCacheBulkPC
		// records it.
		job.cobDate = context.getValidD();
		job.asODate = context.getAsOfD();
		job.assetCount = context.getAssetCount();
		return job;
	}

	public String getJobName() {
		return jobName;
	}

	/** The valuation context's RDSI. */
	public Long getBatchId() {
		return batchId;
	}

	public Long getCobDate() {
		return cobDate;
	}

	public long getAsODate() {
		return asODate;
	}

	public int getAssetCount() {
		return assetCount;
	}

	public String toString() {
		return "CacheJob[" + jobName + ", batchId=" + batchId + ", cobDate=" + cobDate + ", asOfDate=" + asODate
				+ ", assets=" + assetCount + "]";
	}
}
