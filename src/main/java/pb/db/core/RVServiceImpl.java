package pb.db.core;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import pb.db.types.DisplayName;
import pb.db.types.MetaData;
import pb.db.types.Region;
import pb.db.types.RegionData;
import pb.db.types.RegionDataMap;
import pb.entities.RequestEntity;
import pb.entities.ResponseEntity;

/**
 * Delegating facade over four DAOs that are injected through setters: definition, service,
 * reconciliation and maintenance. Each method forwards to the matching DAO, so that DAO must be
 * set before its methods are used. getRegionData adds the current time as the run date.
 */
public class RVServiceImpl implements RVService{
	static Logger log = Logger.getLogger(RVServiceImpl.class.getName());
	private RVDefinitionDAO definitionDao = null;
	private RVServiceDAO serviceDao = null;
	private RVReconDAO reconDao = null;
	private RVDbMaintenanceDAO maintenanceDao = null;
	
	public RVServiceDAO getServiceDao() {
		return serviceDao;
	}

	public void setServiceDao(RVServiceDAO serviceDao) {
		this.serviceDao = serviceDao;
	}
	
	public RVDbMaintenanceDAO getMaintenanceDao() {
		return maintenanceDao;
	}

	public void setMaintenanceDao(RVDbMaintenanceDAO maintenanceDao) {
		this.maintenanceDao = maintenanceDao;
	}

	public RVReconDAO getReconDao() {
		return reconDao;
	}

	public void setReconDao(RVReconDAO reconDao) {
		this.reconDao = reconDao;
	}

	public RVDefinitionDAO getDefinitionDao() {
		return definitionDao;
	}

	public void setDefinitionDao(RVDefinitionDAO definitionDao) {
		this.definitionDao = definitionDao;
	}

	public List<Region> getCacheRegions() {
		return definitionDao.getRegions();
	}
	
	
	public List<MetaData> getMetaDataByRegion(String regionName){
		return getDefinitionDao().getMetaData(regionName);
	}

	/**
	 * Linear scan over a fresh REGION query (getCacheRegions hits the database on every call). It
	 * returns the first matching name, or null when no region has that id. For example, with ids 1
	 * and 2 present, regionId 3 returns null.
	 */
	public String getRegionName(int regionId){
		List<Region> rvds = getCacheRegions();
		String regionName = null;
		for(Region r : rvds){
			if(r.getRegionId()==regionId){
				regionName = r.getRegionName();
				break;
			}
		}
		return regionName;
	}

	@Override
	public boolean saveRegionData(RegionData rgn) {
		return serviceDao.saveAggRegion(rgn);
	}
	
	@Override
	public boolean saveRegionErrData(RegionData rgn) {
		return serviceDao.saveAggRegionErrData(rgn);
	}

	@Override
	public boolean saveRegionDataMap(RegionDataMap regionMap){
		return serviceDao.saveAggRegionMap(regionMap);
	}

	@Override
	public ResponseEntity getRegionData(RequestEntity req, String validDate, String busName, List<String> objFlds, List<String> objFldTypes) {
		// new Date() supplies the run date at the moment of the call, which the drill-through
		// procedure sends as p_Run_date.
		return serviceDao.getRegionData(new Date(), req, validDate, busName, objFlds, objFldTypes);
	}

	@Override
	public long getDBAssetCount(String assetName, String requestType,
			Long requestId) {
		return reconDao.getDBAssetCount(assetName, requestType, requestId);
	}

	@Override
	public boolean purgeDBAsset(String assetName, String requestType,
			Long requestId) {
		return reconDao.purgeDBAsset(assetName, requestType, requestId);
	}

	@Override
	public void addMonthlyPartitions(int numOfYearsFwd) {
		maintenanceDao.addMonthlyPartitions(numOfYearsFwd);
	}

	@Override
	public void cleanUpDbLogQueries(int daysToKeep) {
		maintenanceDao.cleanUpDbLogQueries(daysToKeep);
	}

	@Override
	public void dropRollingPartitions(int numOfPreviousMonths) {
		maintenanceDao.dropRollingPartitions(numOfPreviousMonths);
	}

	@Override
	public int createRvJob(String jobName, String jobSource, String jobType,
			String jobClass) {
		return maintenanceDao.createRvJob(jobName, jobSource, jobType, jobClass);
	}

	@Override
	public List<DisplayName> getDisplayNames() {
		return definitionDao.getDisplayNames();
	}
}
