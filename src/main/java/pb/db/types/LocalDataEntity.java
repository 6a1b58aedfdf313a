/*
 * Carries five raw HashMaps plus a valuation context and a job name between stages, with setters
 * that return this so calls can be chained. Every field starts null, and the getters hand back the
 * stored map itself, so anyone holding the same reference sees later changes.
 */
package pb.db.types;

import java.util.HashMap;

import com.citi.rds.model.risk.RDSValuationContext;

/**
 * The maps of LocalDataEntity2 without their value types, as the pb.db.hierarchial
 * and pb.db.cq aggregators fill them.
 */
public class LocalDataEntity {

	/**
	 * Raw types: nothing checks keys or values, so each reader must cast to what its writer put
	 * in.
	 */
	private HashMap pKpV;
	private HashMap pKcK;
	private HashMap cNKcAg;
	private HashMap cNKpK;
	private HashMap cNKcK;
	private RDSValuationContext valCtx;
	private String jobName;

	public HashMap getPKpV() {
		return pKpV;
	}

	public LocalDataEntity setPKpV(HashMap pKpV) {
		this.pKpV = pKpV;
		return this;
	}

	public HashMap getPKcK() {
		return pKcK;
	}

	public LocalDataEntity setPKcK(HashMap pKcK) {
		this.pKcK = pKcK;
		return this;
	}

	public HashMap getCNKcAg() {
		return cNKcAg;
	}

	public LocalDataEntity setCNKcAg(HashMap cNKcAg) {
		this.cNKcAg = cNKcAg;
		return this;
	}

	public HashMap getCNKpK() {
		return cNKpK;
	}

	public LocalDataEntity setCNKpK(HashMap cNKpK) {
		this.cNKpK = cNKpK;
		return this;
	}

	public HashMap getCNKcK() {
		return cNKcK;
	}

	public LocalDataEntity setCNKcK(HashMap cNKcK) {
		this.cNKcK = cNKcK;
		return this;
	}

	public RDSValuationContext getValCtx() {
		return valCtx;
	}

	public LocalDataEntity setValCtx(RDSValuationContext valCtx) {
		this.valCtx = valCtx;
		return this;
	}

	public String getJobName() {
		return jobName;
	}

	public LocalDataEntity setJobName(String jobName) {
		this.jobName = jobName;
		return this;
	}
}
