package pb.entities;

import java.util.HashMap;

import com.citi.rds.model.risk.RDSValuationContext;

/**
 * A batch of fetched RDS objects, entity name -> key -> object, for one valuation
 * context. A null map marks the end of the fetch.
 */
public class AllDataEntity {

	private HashMap<String, HashMap<String, Object>> evalDataMap;
	private RDSValuationContext valCtx;

	/**
	 * Both values are kept as given; a null evalDataMap is the end marker, so readers test it
	 * before iterating.
	 */
	public AllDataEntity(HashMap<String, HashMap<String, Object>> evalDataMap, RDSValuationContext valCtx) {
		this.evalDataMap = evalDataMap;
		this.valCtx = valCtx;
	}

	public HashMap<String, HashMap<String, Object>> getEvalDataMap() {
		return evalDataMap;
	}

	public RDSValuationContext getValCtx() {
		return valCtx;
	}
}
