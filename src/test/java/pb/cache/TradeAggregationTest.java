/*
 * Starts an RDS server fed from the JSON test data and an RV server, then runs the RiskAggCqClient
 * loader in its own JVM. It checks the trade rows, their DETAILS, ERROR_DETAILS and JOB_DETAILS
 * entries, and a mapped portfolio query. It then puts a later context and one changed result into
 * RDS and reruns the loader, expecting only that trade to change. HierarchicalAggregationTest
 * reuses runLoader and builds on the rows it leaves.
 */
package pb.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pb.RVTestServer.list;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.risk.RDSResultImpl;
import com.citi.rds.model.risk.RDSValuationContext;
import com.citi.rds.model.risk.RDSValuationContextImpl;
import com.gemstone.gemfire.cache.Region;

import pb.RVTestDatabase;
import pb.RVTestServer;
import pb.client.RequestHandler;
import pb.entities.ResponseEntity;

/** RiskAggCqClient builds /RV/TradeAgg from the RDS stand-in, as its users run it. */
public class TradeAggregationTest {

	/**
	 * Trade rows are keyed by job id, COB and asset id, here job id 9 and COB D.
	 */
	static final long D = 1262390400000L;
	static RVTestServer rds, rv;
	static File xmlDir;

	@BeforeClass
	public static void start() throws Exception {
		rds = new RVTestServer("-Dgemfire.cache-xml-file=rds-server-cache.xml",
				"-Drds.data=" + new File("src/test/resources/rds-test-data.json").getAbsolutePath());
		rv = new RVTestServer();
		xmlDir = rv.clientXml();
	}

	@AfterClass
	public static void stop() {
		rv.stop();
		rds.stop();
	}

	/** RiskAggCqClient with its arguments and settings; stdin at its end, so it closes when done. */
	static void runLoader(RVTestServer rds, File xmlDir) throws Exception {
		// The database URL, user and password follow the main class as program arguments, not as
		// system properties.
		Process p = RVTestServer.java("-DaggTemplate=" + RVTestDatabase.definition("TradeAggCacheDef.xml"),
				"-DXMLLOCATION=" + xmlDir, "-DRDS_ALIAS_KEY=TEST", "-Drds.TEST=127.0.0.1:" + rds.port,
				"-DCOMMONPROPLOCATION=src/main/resources/common", "-DLEAFCACHE=Y", "pb.cache.RiskAggCqClient",
				RVTestDatabase.URL, RVTestDatabase.USER, RVTestDatabase.PASSWORD);
		// A loader that runs past 180 s or exits non-zero fails the calling test or class setup.
		assertTrue(p.waitFor(180, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	static ArrayList<Object> row(long assetId) {
		return (ArrayList<Object>) rv.region("/RV/TradeAgg").get(list(9L, D, assetId));
	}

	@Test
	public void loaderCachesEachTradeOfTheJobThenARerunReplacesItsRows() throws Exception {
		runLoader(rds, xmlDir);
		ArrayList<Object> cds = row(1001L);
		assertEquals(Arrays.asList("CDSJOB", 9L, D, 100L, D + 1000, 1001L), cds.subList(0, 6));
		// Index 6 is checked only for being positive, not for a fixed value.
		assertTrue((Long) cds.get(6) > 0);
		assertEquals(Arrays.asList("ACME", "BOOK1", "USD", "CDSCUSIP1"), cds.subList(7, 11));
		assertEquals(Arrays.asList(-1000000.0, 2.5, 0.3, 1, 0, 0, 5001L), cds.subList(12, 19));
		assertEquals("Acme Corp", cds.get(21));
		ArrayList<Object> bond = row(2001L);
		assertEquals(Arrays.asList("BONDCO", "BOOK2", "GBP", "C0001"), bond.subList(7, 11));
		assertEquals(7.5, bond.get(13));
		// The flags at 16 and 17 are set for trades 1002 and 1003, the two that have ERROR_DETAILS
		// entries below.
		assertEquals(Arrays.asList(1, 1), Arrays.asList(row(1002L).get(16), row(1003L).get(17)));

		Region errors = rv.region("/RV/TradeAgg/ERROR_DETAILS");
		Map<String, List<Object>> measureError = (Map<String, List<Object>>) errors.get(list(9L, D, 1002L));
		// A failed measure is listed under its field name. Double.MAX_VALUE appears where the
		// value would be, followed by the error code, kind, message and source system.
		assertEquals(Arrays.asList("MTM", Double.MAX_VALUE, "E1", "PRICING", "no curve", "MARS", 0L),
				measureError.get("RDSResult:MTM"));
		assertTrue(((Map) errors.get(list(9L, D, 1003L))).containsKey("UNKNOWN"));
		assertEquals(list("CDSJOB", 9L, D, 1001L, "ACME", "BOOK1", "USD"), rv.region("/RV/TradeAgg/DETAILS").get(list(9L, D, 1001L)));
		TreeMap<Long, RDSValuationContext> jobs = (TreeMap<Long, RDSValuationContext>) rv.region("/RV/TradeAgg/JOB_DETAILS").get("CDSJOB");
		// JOB_DETAILS keys COB D as D + 86399000; before the rerun that key holds run 100.
		assertEquals(100L, jobs.get(D + 86399000L).getRDSI());

		File mapping = File.createTempFile("mapping", ".properties");
		Files.write(mapping.toPath(), "RDSValuationJob\\:ValuationJobName=JobName\nRDSResult\\:MTM=MarketValue\n".getBytes());
		ResponseEntity response = new RequestHandler().getPortfolioData(
				java.util.Collections.singletonMap("JobName", Arrays.asList("CDSJOB")), Arrays.asList("RDSResult:AssetId", "MarketValue"),
				mapping.getPath(), rv.url("/RV/TradeAgg"));
		// The mapping file lets the criteria and field list use the names JobName and MarketValue,
		// and the job's four trades come back.
		assertEquals(4, response.getResults().size());

		// a later run of the same COB, covering one trade
		RDSValuationContextImpl rerun = RVTestServer.context(101L, D, D + 5000);
		// Rerun 101 has the same COB and a later as-of. Copy 10011 of result 10001 points at it
		// and sets measure 2 to 9.9, which appears at index 13.
		RVTestServer.set(rerun, "ValuationJobId", 9L);
		rds.region("/RESULTCONTEXT/VALUATIONCONTEXT").put(101L, rerun);
		RDSResultImpl result = (RDSResultImpl) rds.region("/RESULTS/EOD/RISK").get(10001L);
		RVTestServer.set(result, "RDSI", 10011L);
		RVTestServer.set(result, "ValuationContextId", 101L);
		RVTestServer.set(result, "AsOfD", D + 5000);
		for (RDSResult.ResultEntry entry : result.valuesResult()) {
			if (entry.getMeasureId() == 2) {
				RVTestServer.set(entry, "Value", 9.9);
			}
		}
		rds.region("/RESULTS/EOD/RISK").put(10011L, result);
		runLoader(rds, xmlDir);
		// Only asset 1001 takes run 101's RDSI and as-of. Asset 2001, absent from the rerun, keeps
		// run 100.
		assertEquals(Arrays.asList(101L, D + 5000), row(1001L).subList(3, 5));
		assertEquals(9.9, row(1001L).get(13));
		assertEquals(100L, row(2001L).get(3));
		jobs = (TreeMap<Long, RDSValuationContext>) rv.region("/RV/TradeAgg/JOB_DETAILS").get("CDSJOB");
		assertEquals(101L, jobs.get(D + 86399000L).getRDSI());
	}
}
