/*
 * Starts an RDS server fed from the JSON test data. It runs RiskAggCqClientReport in its own JVM
 * against that server and the test database, then checks the lines the report writes for two CDS
 * trades.
 */
package pb.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import pb.RVTestDatabase;
import pb.RVTestServer;

/** RiskAggCqClientReport prints its CDS report of the RDS stand-in's trades, as its users run it. */
public class AggregationReportTest {

	@Test
	public void reportLogsEachCdsTradeWithItsSignedNotionalPremiumSideAndSpreadLessCr01() throws Exception {
		RVTestServer rds = new RVTestServer("-Dgemfire.cache-xml-file=rds-server-cache.xml",
				"-Drds.data=" + new File("src/test/resources/rds-test-data.json").getAbsolutePath());
		try {
			File log = File.createTempFile("report", ".log");
			String[] db = RVTestDatabase.jvmArgs();
			// The RDS address reaches the report through the alias TEST, read as rds.TEST.
			Process p = RVTestServer.java(log, db[0], db[1], db[2],
					"-DaggTemplate=src/main/resources/props/Common/SBReportAgg.properties", "-DRDS_ALIAS_KEY=TEST",
					"-Drds.TEST=127.0.0.1:" + rds.port, "-DCOMMONPROPLOCATION=src/main/resources/common",
					"pb.cache.RiskAggCqClientReport");
			// A report still running after 180 s makes waitFor return false, so a hang fails the
			// test instead of blocking it.
			assertTrue(p.waitFor(180, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
			String out = new String(Files.readAllBytes(log.toPath()));
			// Buy: notional as it is, premium received; CR01 column = SpreadDv01 1.3 - CR01 0.3
			assertTrue(out, out.contains("RiskAggCqClientReport - CREDIT|Credit Flow|"));
			assertTrue(out, out.contains("|1000000.0|USD|cswap|1|1.3|0.02|0.03|0.04|CPTY1|77|Acme Corp/A2|Receive:USD0.01|2.5|1.0|BOOK1|"));
			assertTrue(out, out.contains("|5001|D5001|OAS5001"));
			// Sell: notional negative, premium paid; 0.75 - 0.25
			assertTrue(out, out.contains("|-200.0|EUR|cswap|1|0.75|0.01|0.02|0.03|CPTY2|77|Acme Corp/A2|Pay:EUR0.05|"));
			assertTrue(out, out.contains("|0.5|BOOK1|none|"));
			assertTrue(out, out.contains("|5002|D5002|OAS5002"));
		} finally {
			// Stopping in finally kills the server JVM even when an assertion fails.
			rds.stop();
		}
	}
}
