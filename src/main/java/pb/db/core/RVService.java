/*
 * Service facade for region definitions, region data saves and queries, reconciliation counts and
 * purges, and database maintenance.
 */
package pb.db.core;

import java.util.List;

import pb.db.types.MetaData;
import pb.db.types.Region;
import pb.db.types.RegionData;
import pb.db.types.RegionDataMap;
import pb.entities.RequestEntity;
import pb.entities.ResponseEntity;

public interface RVService {
	public List<MetaData> getMetaDataByRegion(String regionName);
	public List<Region> getCacheRegions();
	public boolean saveRegionData(RegionData reg);
	public boolean saveRegionErrData(RegionData reg);
	public boolean saveRegionDataMap(RegionDataMap regionMap);
	/**
	 * validDate is passed on unchanged; on the drill-through path it is parsed as epoch
	 * milliseconds.
	 */
	public ResponseEntity getRegionData(RequestEntity reqEntity, String validDate, String busName, List<String> objFlds, List<String> objFldTypes);
	public List getDisplayNames();
	public long getDBAssetCount(String assetName, String requestType, Long requestId);
	public boolean purgeDBAsset(String assetName, String requestType, Long requestId);
	public void addMonthlyPartitions(int numOfYearsFwd);
	public void cleanUpDbLogQueries(int daysToKeep);
	public void dropRollingPartitions(int numOfPreviousMonths);
	public int createRvJob(String jobName, String jobSource, String jobType, String jobClass);
}
