/*
 * Loads the aggregation properties from the file named by the aggTemplate system property,
 * connects a cache client and runs an AggregateCacheBulkPC thread to completion. Then it reads
 * every key of /PB/SBReportAgg and rewrites each stored entity's data map: maturity date, signed
 * notional, pay/receive premium and the CR01 difference. It logs one line per entry formatted by
 * the pipe-separated reportTemplate and waits for Enter before closing the cache.
 */
package pb.cache;

import com.citi.rds.model.EntityRegisterHelper;
import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.Query;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.distributed.DistributedSystem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

import pb.entities.AggregatedEntity;
import pb.utils.JoinHelper;
import pb.utils.PBHelper;

public class RiskAggCqClientReport {
	static String reportTemplate= "@field:RDSCDSContract:Strtgy@|@field:RDSAccount:StrtgyNm@|@field:RDSCDSContract:MatD@|@field:RDSCDSContract:NotionalA@|@field:RDSCDSContract:IssCrcyC@|cswap|1|@field:RDSResult:SpreadDv01@|@field:RDSResult:IR01@|@field:RDSResult:RateDv01@|@field:RDSResult:RcvryDv01@|@field:RDSCDSContract:CptyAct@|@field:RDSCDSContract:MarxIssrI@|@field:RDSReferenceEntity:CrRefEntNam@/@field:RDSReferenceEntity:MoodyRtngTier@|@field:RDSCDSContract:PremR@|@field:RDSResult:MTM@|@field:RDSResult:CR01@|@field:RDSResult:Book@|none|-0.00000|-0.00000|none|-0.00000|-0.00000|none|-0.00000|-0.00000|none|-0.00000|-0.00000|none|-0.00000|-0.00000|none|-0.00000|-0.00000|none|-0.00000|-0.00000|none|-0.00000|-0.00000|none|-0.00000|-0.00000|@field:RDSCDSContract:TrdI@|@field:RDSCDSContract:OasysDealID@|@field:RDSCDSContract:OasysID@";
	static Logger log = Logger.getLogger(RiskAggCqClientReport.class.getName());
	public static void main(String[] args) throws Exception {
		Properties aggProps =  new Properties();
		// try-with-resources closes the template file even when load throws.
		try (FileInputStream in = new FileInputStream(System.getProperty("aggTemplate"))) {
			aggProps.load(in);
		}
		PBHelper.init(aggProps);
		EntityRegisterHelper h = new EntityRegisterHelper();
		h.registerClassIds();
	    Properties systemprops = new Properties();
	    systemprops.setProperty("name", "RiskTestClient");
	    systemprops.setProperty("cache-xml-file",  aggProps.getProperty("cache-xml-file"));
	    log.info("\nConnecting to the distributed system and creating the cache.");
	    DistributedSystem ds = DistributedSystem.connect(systemprops);
		final Cache cache = CacheFactory.create(ds);
		Thread cqClient = new Thread(new AggregateCacheBulkPC(System.getProperty("aggTemplate")));
		cqClient.start();
		cqClient.join();
		ArrayList tokenList = JoinHelper.getInstance().getTokenList(reportTemplate);
		// Fetches the keys first and then each value with get; a key whose value is null at that
		// point is skipped.
		Query query = CacheFactory.getAnyInstance().getQueryService().newQuery("SELECT * FROM /PB/SBReportAgg.keys");
		Region reportRegion = CacheFactory.getAnyInstance().getRegion("/PB/SBReportAgg");
		SelectResults keys = (SelectResults) query.execute();
		HashMap<String,Object> map = null;
		Object value = null;
		for(Object key : keys) {
			value = reportRegion.get(key);
			if(value != null) {
				map = ((AggregatedEntity)value).getDataMap();
				// Maturity is stored as an epoch-millisecond string; a missing or non-numeric
				// value throws NumberFormatException and ends the report.
				map.put("RDSCDSContract:MatD",new Date(Long.parseLong((String)map.get("RDSCDSContract:MatD"))));
				map.put("RDSCDSContract:NotionalA",Double.parseDouble((String)map.get("RDSCDSContract:NotionalA")));
				// The sign of the notional follows BuySellC: "Buy" forces it positive and any
				// other value negative, e.g. "-100" with "Buy" gives 100.0 and with "Sell" gives
				// -100.0; a null BuySellC keeps the parsed sign.
				String buySell = (String) map.get("RDSCDSContract:BuySellC");
				if(buySell != null){
					if(buySell.equals("Buy")){
						map.put("RDSCDSContract:NotionalA",Math.abs((Double)map.get("RDSCDSContract:NotionalA")));
					}else{
						map.put("RDSCDSContract:NotionalA",Math.abs((Double)map.get("RDSCDSContract:NotionalA")) * -1d);
					}
				}
				// A negative notional turns the premium into "Pay:" followed by currency and rate,
				// e.g. USD and "100" give "Pay:USD100"; zero or positive gives "Receive:USD100".
				if(((Double)map.get("RDSCDSContract:NotionalA")) < 0) {
					StringBuffer r = new StringBuffer();
					r.append("Pay:");
					r.append(map.get("RDSCDSContract:IssCrcyC"));
					r.append(map.get("RDSCDSContract:PremR"));
					map.put("RDSCDSContract:PremR", r.toString());
				}
				else {
					StringBuffer r = new StringBuffer();
					r.append("Receive:");
					r.append(map.get("RDSCDSContract:IssCrcyC"));
					r.append(map.get("RDSCDSContract:PremR"));
					map.put("RDSCDSContract:PremR", r.toString());
				}
				// Both strings must be present, since trim on null throws; blank strings count as
				// 0.
				String cr01Str = (String)map.get("RDSResult:CR01");
				String spreadDv01Str = (String)map.get("RDSResult:SpreadDv01");
				double cr01 = (cr01Str.trim().length() > 0) ? Double.parseDouble(cr01Str) : 0.0d;
				double spreadDV01 = (spreadDv01Str.trim().length() > 0) ? Double.parseDouble(spreadDv01Str) : 0.0d;
				// CR01 becomes SpreadDv01 minus CR01, e.g. "5" and "2" give 3.0.
				map.put("RDSResult:CR01", spreadDV01 - cr01);
				
				log.info(PBHelper.getFormattedData(tokenList, map));
			}
		}
		
		// Blocks on standard input so the cache stays open until Enter is pressed.
		log.info("Press Enter to continue.");
		BufferedReader stdinReader = new BufferedReader(new InputStreamReader(System.in));
		stdinReader.readLine();

	    log.info("\nClosing the cache and disconnecting.");
	    cache.close();
	    ds.disconnect();
	}
}
