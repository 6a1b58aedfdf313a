/*
 * Carries out the region data DAO by looking up stored-procedure beans by name in the application
 * context and delegating to their exec methods. getRegionData picks the procedure from the request
 * type, primes it with the request and field lists, and then stamps the result with a status and
 * the request id.
 */
package pb.db.core;

import java.util.Date;
import java.util.List;

import oracle.sql.ARRAY;

import org.apache.log4j.Logger;

import pb.db.types.RegionData;
import pb.db.types.RegionDataMap;
import pb.db.util.RVPersistenceHelper;
import pb.entities.RequestEntity;
import pb.entities.ResponseEntity;

public class RVServiceDaoImpl implements RVServiceDAO{
	static Logger log = Logger.getLogger(RVServiceDaoImpl.class.getName());
	@Override
	public boolean saveAggBatch(int id,Date d, ARRAY array) {
		return false;
	}

	@Override
	public boolean saveAggRegion(RegionData reg) {
		SaveAggDataProc saveAggDataProc = (SaveAggDataProc)RVPersistenceHelper.getAppContext().getBean("saveAggDataProc");
		return saveAggDataProc.exec(reg);
	}

	@Override
	public boolean saveAggRegionErrData(RegionData reg) {
		SaveAggErrDataProc saveAggErrDataProc = (SaveAggErrDataProc)RVPersistenceHelper.getAppContext().getBean("saveAggErrDataProc");
		return saveAggErrDataProc.exec(reg);
	}

	@Override
	public boolean saveAggRegionMap(RegionDataMap regionMap) {
		SaveAggDataMapProc saveAggDataMapProc = (SaveAggDataMapProc)RVPersistenceHelper.getAppContext().getBean("saveAggDataMapProc");
		return saveAggDataMapProc.exec(regionMap);
	}

	@Override
	public ResponseEntity getRegionData(Date d, RequestEntity req, String validDate, String busName, List<String> objFlds, List<String> objFldTypes) {
		// This starts as an empty response, so for a request type matching neither branch the
		// caller still gets an object, with only status and id set.
		ResponseEntity resp = new ResponseEntity();
		log.info("Request type="+req.getRequestType());
		// The match ignores case, so "drillthru" and "DrillThru" both select the map-data
		// procedure.
		if(req.getRequestType().equalsIgnoreCase("DRILLTHRU")){
			GetRegionMapDataProc proc = (GetRegionMapDataProc)RVPersistenceHelper.getAppContext().getBean("getRegionMapDataProc");
			// The bean's request and field lists must be set before exec because exec and its
			// callbacks read them.
			proc.setReqEntity(req);
			proc.setObjFlds(objFlds).setObjFldTypes(objFldTypes);
			resp = proc.exec(d, validDate, busName);
		}else if(req.getRequestType().equalsIgnoreCase("REPLINE")){
			GetRegionDataProc proc = (GetRegionDataProc)RVPersistenceHelper.getAppContext().getBean("getRegionDataProc");
			proc.setReqEntity(req);
			proc.setObjFlds(objFlds).setObjFldTypes(objFldTypes);
			resp = proc.exec(d, validDate, busName);
		}
		resp.setStatus("SUCCESS");
		resp.setResponseId(req.getRequestId());
		return resp;
	}

}
