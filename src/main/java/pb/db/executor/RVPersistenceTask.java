/*
 * Carries one batch of rows for a region and saves it when run. Callers build it with a
 * constructor, choose the load type and fill the data through the chained setters, then run it.
 * run formats the date, finds the job name, wraps the rows in a RegionData or RegionDataMap and
 * hands them to RVService. Success or failure is only logged.
 */
package pb.db.executor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import pb.db.types.RegionData;
import pb.db.types.RegionDataMap;
import pb.db.util.Constants;
import pb.db.util.RVPersistenceHelper;
import pb.entities.HViewDetailEntity;

/**
 * Saves one batch of rows of a region through RVService: rows (DATA_LOAD), rows with their error
 * details (DATA_ERR_LOAD), or aggregate rows with their children (MAP_LOAD) under the COB dateKey
 * and the request identifier.
 */
public class RVPersistenceTask implements Runnable {
	static Logger log = Logger.getLogger(RVPersistenceTask.class.getName());

	private final String aggRegionPath;
	private final String childRegionPath;
	private final String schemaName;
	private final String ownerName;
	private final Date dateKey;
	private final String identifier;
	private Constants.LoadType loadType;
	private Map<ArrayList<Object>, ArrayList<Object>> data;
	private HashMap<ArrayList<Object>, HashMap<String, ArrayList<Object>>> errData;
	private Map<ArrayList<Object>, ArrayList<HViewDetailEntity>> childKeyMap;

	public RVPersistenceTask(String aggRegionPath, String schemaName, String ownerName, Date dateKey, String identifier) {
		this(aggRegionPath, null, schemaName, ownerName, dateKey, identifier);
	}

	public RVPersistenceTask(String aggRegionPath, String childRegionPath, String schemaName, String ownerName,
			Date dateKey, String identifier) {
		this.aggRegionPath = aggRegionPath;
		this.childRegionPath = childRegionPath;
		this.schemaName = schemaName;
		this.ownerName = ownerName;
		this.dateKey = dateKey;
		this.identifier = identifier;
	}

	public RVPersistenceTask setLoadType(Constants.LoadType loadType) {
		this.loadType = loadType;
		return this;
	}

	public RVPersistenceTask setData(Map<ArrayList<Object>, ArrayList<Object>> data) {
		this.data = data;
		return this;
	}

	public RVPersistenceTask setErrData(HashMap<ArrayList<Object>, HashMap<String, ArrayList<Object>>> errData) {
		this.errData = errData;
		return this;
	}

	/**
	 * Stores into the same field as setData, so the later of the two calls wins.
	 */
	public RVPersistenceTask setParentMap(Map<ArrayList<Object>, ArrayList<Object>> parentMap) {
		this.data = parentMap;
		return this;
	}

	public RVPersistenceTask setChildKeyMap(Map<ArrayList<Object>, ArrayList<HViewDetailEntity>> childKeyMap) {
		this.childKeyMap = childKeyMap;
		return this;
	}

	public void run() {
		SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy");
		// Formatting in GMT keeps a COB of 23:59:59 GMT on its own day; in a zone east of GMT it
		// would show as the next day.
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		boolean saved;
		log.info("Saving " + loadType + " of " + data.size() + " rows of " + aggRegionPath + " [" + schemaName + "."
				+ ownerName + "][" + identifier + "]");
		int jobNameIdx = RVPersistenceHelper.getFieldList(Constants.OBJ_FLDS).indexOf("RDSValuationJob:ValuationJobName");
		// The job name is one row's value, the first the map yields, at the position of
		// RDSValuationJob:ValuationJobName in the object field list, so rows must follow that
		// order; empty data gives null.
		String jobName = data.isEmpty() ? null : (String) data.values().iterator().next().get(jobNameIdx);
		if (loadType == Constants.LoadType.MAP_LOAD) {
			RegionDataMap map = new RegionDataMap().setPRgnName(aggRegionPath).setCRgnName(childRegionPath)
					.setValuationDt(f.format(dateKey)).setRunDt(new Date()).setMarsReqId(identifier)
					.setJobName(jobName).setChildKeyMap(new HashMap(childKeyMap));
			map.putAll(data);
			saved = RVPersistenceHelper.getRVService().saveRegionDataMap(map);
		} else {
			RegionData rows = new RegionData().setRegionName(aggRegionPath).setValuationDt(f.format(dateKey))
					.setRunDt(new Date()).setMarsReqId(identifier).setJobName(jobName);
			rows.putAll(data);
			if (loadType == Constants.LoadType.DATA_ERR_LOAD) {
				saved = RVPersistenceHelper.getRVService().saveRegionErrData(rows.setErrData(errData));
			} else {
				saved = RVPersistenceHelper.getRVService().saveRegionData(rows);
			}
		}
		// A failed save is logged here and not rethrown, so run ends normally either way.
		log.info((saved ? "Saved " : "Could not save ") + data.size() + " rows of " + aggRegionPath);
	}
}
