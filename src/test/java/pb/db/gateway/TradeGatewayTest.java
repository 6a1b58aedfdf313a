/*
 * Checks how trade rows and their error details reach region_data when written into the
 * /RV/TradeAgg region of a saving test server. RequestHandler must read them back through a field
 * mapping file, and a batch the database refuses must be saved once inserts are allowed again. A
 * last test drives RVPersistenceExecutor directly and then counts and purges the saved rows by
 * request id through RVService. The table is emptied once per class and every test selects rows by
 * its own job name.
 */
package pb.db.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pb.RVTestServer.D2;
import static pb.RVTestServer.list;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pb.RVTestDatabase;
import pb.RVTestServer;
import pb.client.RequestHandler;
import pb.db.executor.RVPersistenceExecutor;
import pb.db.util.RVPersistenceHelper;
import pb.entities.ResponseEntity;

/** Trade rows reaching the RV cache are saved (REGION_TYPE TRADE), as RVPersistenceExecutor saves them. */
public class TradeGatewayTest {

	static RVTestServer server;

	/** A trade row in the layout of TradeAggCacheDef.xml. */
	public static ArrayList<Object> trade(String job, long ctx, long assetId, double mtm) {
		// Position 6 holds the asset id and 14 the MTM, read back as attrs[6] and attrs[14]; the
		// fourth value, ctx, turns up as mars_request_id on the server path, as the first test
		// checks.
		return list(job, 9L, D2, ctx, D2 + 1000, assetId, 1000L + assetId, "ACME", "BOOK1", "USD", "CUSIP" + assetId,
				D2 + 86400000L, 100.0, mtm, 0.5, 1, 0, 0, 5000L + assetId, "UNKNOWN", "UNKNOWN", "UNKNOWN", 300L,
				"UNKNOWN", "UNKNOWN");
	}

	@BeforeClass
	public static void start() throws Exception {
		RVTestDatabase.use();
		RVTestDatabase.update("delete from region_data");
		server = RVTestDatabase.savingServer("TradeAggCacheDef.xml", "TRADE");
		RVTestDatabase.putDefinition(server, "/RV/TradeAgg", "TradeAggCacheDef.xml");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void tradeRowsAreSavedWithTheirErrorsAndRepLineReadsThemBack() throws Exception {
		HashMap<String, ArrayList<Object>> errors = new HashMap<String, ArrayList<Object>>();
		// The errors are keyed by field id and written before the trades under list(9L, D2, 1L),
		// the key of trade 1, so only trade 1 gets them and trade 2 keeps errors null.
		errors.put("RDSResult:CR01", list("CR01", 0.5, "E1", "PRICING", "no curve", "RDS", 0L));
		server.region("/RV/TradeAgg/ERROR_DETAILS").put(list(9L, D2, 1L), errors);
		Map<ArrayList<Object>, ArrayList<Object>> trades = new HashMap<ArrayList<Object>, ArrayList<Object>>();
		trades.put(list(9L, D2, 1L), trade("JOBG", 77L, 1L, 2.5));
		trades.put(list(9L, D2, 2L), trade("JOBG", 77L, 2L, 3.5));
		server.region("/RV/TradeAgg").putAll(trades); // as RemoteUpdateProcess writes them

		// Ordered by asset id so row 0 is trade 1, the one with errors.
		List<List<Object>> rows = RVTestDatabase.await(2, "select attrs[6], attrs[14], errors::text, mars_request_id from region_data"
				+ " where job_name = 'JOBG' order by attrs[6]");
		assertEquals(2, rows.size());
		assertEquals(Arrays.asList("1", "2.5"), rows.get(0).subList(0, 2));
		// Only the error message is looked for in the text form of errors; the full text is shown
		// if the check fails.
		assertTrue(String.valueOf(rows.get(0).get(2)), String.valueOf(rows.get(0).get(2)).contains("no curve"));
		assertNull(rows.get(1).get(2));
		assertEquals("77", rows.get(0).get(3));

		// Both trades, and trade 1 in DETAILS, are removed from the cache before the read-back,
		// yet two results are still expected below.
		server.region("/RV/TradeAgg").destroy(list(9L, D2, 1L));
		server.region("/RV/TradeAgg").destroy(list(9L, D2, 2L));
		server.region("/RV/TradeAgg/DETAILS").destroy(list(9L, D2, 1L));
		File mapping = File.createTempFile("mapping", ".properties");
		// The keys are escaped because an unescaped colon would end the key in a properties file;
		// each line maps an RDS field id to a key name used in the keys map.
		Files.write(mapping.toPath(), "RDSValuationJob\\:ValuationJobName=JobName\nRDSValuationContext\\:ValidD=CobDate\n".getBytes());
		Map<String, List<String>> keys = new HashMap<String, List<String>>();
		keys.put("JobName", Arrays.asList("JOBG"));
		keys.put("CobDate", Arrays.asList(String.valueOf(D2)));
		ResponseEntity response = new RequestHandler().getPortfolioData(keys, Arrays.asList("RDSResult:AssetId", "RDSResult:MTM"),
				mapping.getPath(), server.url("/RV/TradeAgg"));
		assertEquals(2, response.getResults().size());
		// The column order follows getResultsKey, which may put either field first, so the
		// expected row for trade 1 is built in the same order.
		assertTrue(response.getResults().contains(new ArrayList<Object>(
				response.getResultsKey().indexOf("RDSResult:AssetId") == 0 ? list(1L, 2.5) : list(2.5, 1L))));
	}

	@Test
	public void aBatchTheDatabaseRefusesIsSavedWhenItTakesItAgain() throws Exception {
		// While insert is revoked from rv the save fails; the grant in finally restores it even if
		// the write throws, so later tests can insert again.
		RVTestDatabase.update("revoke insert on region_data from rv");
		try {
			server.region("/RV/TradeAgg").putAll(java.util.Collections.singletonMap(list(9L, D2, 3L), trade("JOBR", 78L, 3L, 1.0)));
			// Gives the server time to attempt the save while inserts are still refused.
			Thread.sleep(3000);
		} finally {
			RVTestDatabase.update("grant insert on region_data to rv");
		}
		// The row must appear after the grant, so the refused batch is not lost.
		assertEquals(1, RVTestDatabase.await(1, "select 1 from region_data where job_name = 'JOBR'").size());
	}

	@Test
	public void executorSavesAMapInBatchesAndTheReconCountsAndPurgesIt() throws Exception {
		// Both properties are set before init, which then reads the trade definition.
		System.setProperty("REGION_TYPE", "TRADE");
		System.setProperty("app.THREAD_BATCH_SIZE", "2");
		RVPersistenceHelper.init(RVTestDatabase.definition("TradeAggCacheDef.xml"));
		Map<ArrayList<Object>, ArrayList<Object>> data = new HashMap<ArrayList<Object>, ArrayList<Object>>();
		HashMap<ArrayList<Object>, HashMap<String, ArrayList<Object>>> errData = new HashMap<ArrayList<Object>, HashMap<String, ArrayList<Object>>>();
		// Asset ids 10 to 14 give five trades, each with one MTM error whose value is its asset
		// id.
		for (long i = 10; i < 15; i++) {
			data.put(list(9L, D2, i), trade("JOBE", 88L, i, i));
			HashMap<String, ArrayList<Object>> error = new HashMap<String, ArrayList<Object>>();
			error.put("RDSResult:MTM", list("MTM", (double) i, "E" + i, "T", "M", "S", 0L));
			errData.put(list(9L, D2, i), error);
		}
		// Saves the five trades under request id 88 without errors.
		RVPersistenceExecutor.persistData("/RV/TradeAgg", "rv", "rv", new Date(D2), "88", data);
		assertEquals(5L, RVPersistenceHelper.getRVService().getDBAssetCount("/RV/TradeAgg", "TRADE", 88L));
		assertEquals(5, RVTestDatabase.query("select 1 from region_data where mars_request_id = '88' and job_name = 'JOBE'").size());
		// The same five trades are saved again under request id 89, this time with their errors,
		// adding five more rows.
		RVPersistenceExecutor.persistErrData("/RV/TradeAgg", "rv", "rv", new Date(D2), "89", data, errData);
		assertEquals(5, RVTestDatabase.query("select 1 from region_data where mars_request_id = '89' and errors is not null and job_name = 'JOBE'").size());
		assertNotNull(RVTestDatabase.query("select attrs from region_data where mars_request_id = '89'").get(0).get(0));

		// The type filter applies: ISSUER finds none of the TRADE rows of request 88.
		assertEquals(0L, RVPersistenceHelper.getRVService().getDBAssetCount("/RV/TradeAgg", "ISSUER", 88L));
		assertTrue(RVPersistenceHelper.getRVService().purgeDBAsset("/RV/TradeAgg", "TRADE", 88L));
		// After the purge, request 88 has no rows even without a type filter, while request 89
		// keeps its five, so the purge touches only its own request id.
		assertEquals(0L, RVPersistenceHelper.getRVService().getDBAssetCount("/RV/TradeAgg", null, 88L));
		assertEquals(5L, RVPersistenceHelper.getRVService().getDBAssetCount("/RV/TradeAgg", null, 89L));
	}
}
