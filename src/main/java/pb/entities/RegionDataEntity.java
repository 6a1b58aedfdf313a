/*
 * Carries the four keyed maps and the valuation context of one batch from producer to consumer as
 * a single object. The constructor keeps each reference as passed, with no copy or null check.
 * Each getter returns that same reference, so changes made through one side are seen by the other.
 */
package pb.entities;

import java.util.ArrayList;
import java.util.HashMap;

import com.citi.rds.model.risk.RDSValuationContext;

/** Rows built by LocalUpdateProcess for RemoteUpdateProcess; a null localRegion ends the stream. */
public class RegionDataEntity {

	private HashMap<ArrayList<Object>, ArrayList<Object>> localRegion;
	private HashMap<ArrayList<Object>, ArrayList<Object>> localRegionDetails;
	private HashMap<ArrayList<Object>, ArrayList<Object>> localReRunRegionDetails;
	/**
	 * Keyed like the other maps, but each value is a nested map of String to list rather than a
	 * flat list.
	 */
	private HashMap<ArrayList<Object>, HashMap<String, ArrayList<Object>>> localErrorRegion;
	private RDSValuationContext valCtx;

	public RegionDataEntity(HashMap<ArrayList<Object>, ArrayList<Object>> localRegion,
			HashMap<ArrayList<Object>, ArrayList<Object>> localRegionDetails,
			HashMap<ArrayList<Object>, ArrayList<Object>> localReRunRegionDetails,
			HashMap<ArrayList<Object>, HashMap<String, ArrayList<Object>>> localErrorRegion,
			RDSValuationContext valCtx) {
		this.localRegion = localRegion;
		this.localRegionDetails = localRegionDetails;
		this.localReRunRegionDetails = localReRunRegionDetails;
		this.localErrorRegion = localErrorRegion;
		this.valCtx = valCtx;
	}

	public HashMap<ArrayList<Object>, ArrayList<Object>> getLocalRegion() {
		return localRegion;
	}

	public HashMap<ArrayList<Object>, ArrayList<Object>> getLocalRegionDetails() {
		return localRegionDetails;
	}

	public HashMap<ArrayList<Object>, ArrayList<Object>> getLocalReRunRegionDetails() {
		return localReRunRegionDetails;
	}

	public HashMap<ArrayList<Object>, HashMap<String, ArrayList<Object>>> getLocalErrorRegion() {
		return localErrorRegion;
	}

	public RDSValuationContext getValCtx() {
		return valCtx;
	}
}
