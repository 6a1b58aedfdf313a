/*
 * Loads the trade level once, then runs CacheBuilder JVMs for the issuer and counterparty levels
 * and later the global issuer level. It checks their parent rows through client regions. The
 * builders work asynchronously, so every check polls until the expected value appears or the
 * retries run out. The single test changes shared state in order: it adds, reruns and moves
 * trades, rolls to a new COB, then drills through.
 */
package pb.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pb.RVTestServer.context;
import static pb.RVTestServer.list;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import javax.mail.Message;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.gemstone.gemfire.cache.Region;
import com.icegreen.greenmail.util.GreenMail;

import pb.RVTestDatabase;
import pb.RVTestServer;
import pb.client.RequestHandler;
import pb.client.RequestHandlerTest;
import pb.entities.HAggDataEntity;
import pb.entities.ResponseEntity;

/** CacheBuilder builds the issuer and counterparty levels from the trade rows by CQ, as its users run it. */
public class HierarchicalAggregationTest {

	/**
	 * D2 is one day after D; D plus DAY_END is the JOB_DETAILS key the trade loader gives COB D.
	 */
	static final long D = 1262390400000L, D2 = D + 86400000L, DAY_END = 86399000L;
	static RVTestServer rds, rv;
	static File xmlDir;
	static GreenMail mail;
	static List<Process> builders = new ArrayList<Process>();

	/**
	 * Caller options go first because the main class must be the last argument, after every JVM
	 * option.
	 */
	static void startBuilder(String parentDef, String childDef, String regionType, String... more) throws Exception {
		ArrayList<String> args = new ArrayList<String>(Arrays.asList(more));
		args.addAll(Arrays.asList("-DAGGTEMP=" + RVTestDatabase.definition(parentDef),
				"-DCHILD_AGGTEMP=" + RVTestDatabase.definition(childDef), "-DXMLLOCATION=" + xmlDir,
				"-DREGION_TYPE=" + regionType, "-DROLLOVERDAYS=1", "-Dmail.smtp.port=" + mail.getSmtp().getPort(),
				"-DDB_URL=" + RVTestDatabase.URL, "-DDB_USERNAME=" + RVTestDatabase.USER,
				"-DDB_PASSWD=" + RVTestDatabase.PASSWORD, "pb.db.hierarchial.CacheBuilder"));
		builders.add(RVTestServer.java(args.toArray(new String[0])));
	}

	@BeforeClass
	public static void start() throws Exception {
		new pb.utils.PBCacheEntityRegisterHelper().registerAll();
		mail = RVTestServer.mailServer();
		rds = new RVTestServer("-Dgemfire.cache-xml-file=rds-server-cache.xml",
				"-Drds.data=" + new File("src/test/resources/rds-test-data.json").getAbsolutePath());
		rv = new RVTestServer();
		xmlDir = rv.clientXml();
		// The builders start only after the loader has exited, so the trade rows are already in
		// /RV/TradeAgg.
		TradeAggregationTest.runLoader(rds, xmlDir);
		startBuilder("IssuerAggCacheDef.xml", "TradeAggCacheDef.xml", "ISSUER");
		// the counterparty level caches one job only, read from RDS
		startBuilder("CptyAggCacheDef.xml", "TradeAggCacheDef.xml", "CPTY", "-DCACHE_JOBS=CDSJOB", "-DSRCSYS=MARS",
				"-DRDS_ALIAS_KEY=TEST", "-Drds.TEST=127.0.0.1:" + rds.port, "-DCOMMONPROPLOCATION=src/main/resources/common",
				"-DaggTemplate=" + RVTestDatabase.definition("TradeAggCacheDef.xml"));
	}

	@AfterClass
	public static void stop() {
		for (Process p : builders) {
			p.destroy();
		}
		rv.stop();
		rds.stop();
		mail.stop();
	}

	/**
	 * Polls up to 100 times, 300 ms apart, for the parent row keyed by the given parts. It returns
	 * null if the row never appears, leaving the caller's assertion to fail.
	 */
	static HAggDataEntity parent(String region, Object... key) throws Exception {
		Region parents = rv.region(region);
		for (int i = 0; i < 100 && parents.get(list(key)) == null; i++) {
			Thread.sleep(300);
		}
		return (HAggDataEntity) parents.get(list(key));
	}

	/**
	 * Builds a trade row in the loader's layout. Index 7 (issuer) and index 8 (book) pick the
	 * issuer and counterparty parents, and index 13 holds MTM.
	 */
	static ArrayList<Object> trade(long assetId, long cob, long ctx, double mtm) {
		return list("CDSJOB", 9L, cob, ctx, cob + 1000, assetId, 9000L + assetId, "ACME", "BOOK1", "USD", "C", Long.MAX_VALUE,
				Double.MAX_VALUE, mtm, Double.MAX_VALUE, 1, 0, 0, 1L, "UNKNOWN", "UNKNOWN", "UNKNOWN", 300L, "UNKNOWN", "UNKNOWN");
	}

	/**
	 * Returns the last value read even on a mismatch, so assertEquals shows what was there when
	 * the retries ran out.
	 */
	static double mtmWhen(Object[] key, double expected) throws Exception {
		double mtm = 0;
		for (int i = 0; i < 100; i++) {
			mtm = (Double) parent("/RV/IssuerAgg", key).getPVal().get(9);
			if (mtm == expected) break;
			Thread.sleep(300);
		}
		return mtm;
	}

	@Test
	public void levelsAggregateTheRowsBelowFollowReRunsRollOverAndDrillThrough() throws Exception {
		// the trade rows already there, summed into issuer and counterparty rows, with mails
		Object[] acme = { "CDSJOB", 9L, D, "ACME", "USD" };
		HAggDataEntity issuer = parent("/RV/IssuerAgg", acme);
		assertEquals(Arrays.asList("CDSJOB", 9L, D, 100L, D + 1000), issuer.getPVal().subList(0, 5));
		// With a single ACME trade, the parent sums equal that trade's values from index 12 on,
		// for example MTM 2.5.
		assertEquals(Arrays.asList("ACME", "USD", -1000000.0, 2.5, 0.3, 1, 0, 0), issuer.getPVal().subList(6, 14));
		assertEquals(list(9L, D, 1001L), issuer.getCKeyList().get(0).getChildKey());
		assertEquals(7.5, parent("/RV/IssuerAgg", "CDSJOB", 9L, D, "BONDCO", "GBP").getPVal().get(9));
		assertEquals(2.5, parent("/RV/CptyAgg", "CDSJOB", 9L, D, "BOOK1", "USD").getPVal().get(9));
		HashSet<String> subjects = new HashSet<String>();
		for (Message m : mail.getReceivedMessages()) {
			subjects.add(m.getSubject());
		}
		assertTrue(subjects.toString(), subjects.toString().contains("[CDSJOB][ISSUER][2010/01/02][STARTED]")
				&& subjects.toString().contains("[CDSJOB][ISSUER][2010/01/02][COMPLETED]"));

		// the global issuer level, over the issuer level
		startBuilder("IssuerAggGlobalCacheDef.xml", "IssuerAggCacheDef.xml", "GLOBAL_ISSUER");
		assertEquals(2.5, parent("/RV/IssuerAggGlobal", "CDSJOB", 9L, D, "ACME").getPVal().get(8));

		// a row that arrives is added to its parent; a rerun of it replaces its contribution
		Region trades = rv.region("/RV/TradeAgg");
		// Asset 1004 adds 1.0 to ACME's 2.5, giving 3.5. The rerun with 2.0 gives 4.5, not 5.5,
		// because it replaces the earlier contribution.
		trades.put(list(9L, D, 1004L), trade(1004L, D, 100L, 1.0));
		assertEquals(3.5, mtmWhen(acme, 3.5), 0);
		trades.put(list(9L, D, 1004L), trade(1004L, D, 100L, 2.0));
		assertEquals(4.5, mtmWhen(acme, 4.5), 0);
		assertEquals(2, parent("/RV/IssuerAgg", acme).getCKeyList().size());
		Object[] book1 = { "CDSJOB", 9L, D, "BOOK1", "USD" };
		// The counterparty parent BOOK1/USD sums the same two trades: 2.5 + 2.0.
		for (int i = 0; i < 100 && !parent("/RV/CptyAgg", book1).getPVal().get(9).equals(4.5); i++) {
			Thread.sleep(300);
		}
		assertEquals(4.5, parent("/RV/CptyAgg", book1).getPVal().get(9));
		// a rerun that moves the row to another parent takes it out of the old one
		ArrayList<Object> moved = trade(1004L, D, 100L, 2.0);
		// Changing the issuer moves asset 1004 to OTHERCO (2.0), and ACME falls back to 2.5 with
		// one child.
		moved.set(7, "OTHERCO");
		trades.put(list(9L, D, 1004L), moved);
		assertEquals(2.0, mtmWhen(new Object[] { "CDSJOB", 9L, D, "OTHERCO", "USD" }, 2.0), 0);
		assertEquals(2.5, mtmWhen(acme, 2.5), 0);
		assertEquals(1, parent("/RV/IssuerAgg", acme).getCKeyList().size());
		// A trade of another job reaches the issuer level but not the counterparty level, whose
		// builder caches only CDSJOB.
		ArrayList<Object> otherJob = trade(1005L, D, 100L, 1.0);
		otherJob.set(1, 8L);
		otherJob.set(0, "OTHERJOB");
		trades.put(list(8L, D, 1005L), otherJob);
		assertEquals(1.0, mtmWhen(new Object[] { "OTHERJOB", 8L, D, "ACME", "USD" }, 1.0), 0);
		assertNull(rv.region("/RV/CptyAgg").get(list("OTHERJOB", 8L, D, "BOOK1", "USD")));

		// a new COB beyond ROLLOVERDAYS purges the oldest COB
		trades.put(list(9L, D2, 1001L), trade(1001L, D2, 102L, 5.0));
		assertEquals(5.0, parent("/RV/IssuerAgg", "CDSJOB", 9L, D2, "ACME", "USD").getPVal().get(9));
		TreeMap<Long, Object> jobs = new TreeMap<Long, Object>();
		jobs.put(D + DAY_END, context(100L, D, D + 1000));
		jobs.put(D2 + DAY_END, context(102L, D2, D2 + 1000));
		rv.region("/RV/TradeAgg/JOB_DETAILS").put("CDSJOB", jobs);
		Region issuers = rv.region("/RV/IssuerAgg");
		for (int i = 0; i < 100 && issuers.get(list(acme)) != null; i++) {
			Thread.sleep(300);
		}
		assertNull(issuers.get(list(acme)));
		// After the purge, the issuer level's own JOB_DETAILS should hold only the D2 key.
		HashSet<Object> cobs = new HashSet<Object>(Arrays.asList(D2 + DAY_END));
		for (int i = 0; i < 100 && !cobs.equals(((TreeMap) rv.region("/RV/IssuerAgg/JOB_DETAILS").get("CDSJOB")).keySet()); i++) {
			Thread.sleep(300); // the job details are stored after the purge and its mail
		}
		assertEquals(cobs, ((TreeMap) rv.region("/RV/IssuerAgg/JOB_DETAILS").get("CDSJOB")).keySet());

		// a drill-through from the parent row returns its trades
		ResponseEntity response = new RequestHandler().getPortfolioData(RequestHandlerTest.adapterRequestFile(
				"<dataAdapter><name>pb.client.RecordingAdapter</name><props><mappingPropsFile>" + RequestHandlerTest.mappingFile()
						+ "</mappingPropsFile></props></dataAdapter>", "DRILLTHRU", "/RV/IssuerAgg", "/RV/TradeAgg",
				"RDSValuationContext", "ValidD", String.valueOf(D2), "RDSResult:CrRefEntMARXTckr", "RDSResult:MTM"),
				rv.url("/RV/IssuerAgg"));
		// Only asset 1001 remains under the D2 parent, so the drill-through gives one row: ACME,
		// 5.0.
		assertEquals(new HashSet<Object>(Arrays.asList(list("ACME", 5.0))), response.getResults());
	}
}
