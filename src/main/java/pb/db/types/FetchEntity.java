package pb.db.types;

import java.util.HashMap;

import com.citi.rds.model.risk.RDSValuationContext;

/** One batch of child rows read from a region; a null batch ends the fetch. */
public class FetchEntity {

	/**
	 * The batch itself, kept as given rather than copied; a null value here is the end marker, so
	 * test it before iterating.
	 */
	private HashMap childData;
	private RDSValuationContext valCtx;
	private String jobName;

	public HashMap getChildData() {
		return childData;
	}

	public FetchEntity setChildData(HashMap childData) {
		this.childData = childData;
		return this;
	}

	public RDSValuationContext getValCtx() {
		return valCtx;
	}

	public FetchEntity setValCtx(RDSValuationContext valCtx) {
		this.valCtx = valCtx;
		return this;
	}

	public String getJobName() {
		return jobName;
	}

	public FetchEntity setJobName(String jobName) {
		this.jobName = jobName;
		return this;
	}
}
