/*
 * Data access contract for saving aggregate region data and for fetching region data for a
 * request.
 */
package pb.db.core;

import java.util.Date;
import java.util.List;

import oracle.sql.ARRAY;

import pb.db.types.RegionData;
import pb.db.types.RegionDataMap;
import pb.entities.RequestEntity;
import pb.entities.ResponseEntity;

public interface RVServiceDAO {
	public boolean saveAggBatch(int id,Date d, ARRAY data);
	public boolean saveAggRegion(RegionData reg);
	public boolean saveAggRegionErrData(RegionData reg);
	public boolean saveAggRegionMap(RegionDataMap regionMap);
	/**
	 * d is the run date; on the drill-through path it becomes the procedure's p_Run_date
	 * timestamp.
	 */
	public ResponseEntity getRegionData(Date d, RequestEntity req, String validDate, String busName, List<String> objFlds, List<String> objFldTypes);
}
