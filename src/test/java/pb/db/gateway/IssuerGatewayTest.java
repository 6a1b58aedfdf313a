/*
 * Checks how issuer aggregate rows reach the region_data table together with the rvuids of their
 * children. The rows arrive either by being written into the /RV/IssuerAgg region of a saving test
 * server, or by being handed straight to RVPersistenceExecutor.persistDataMap. A third test
 * exercises RVService maintenance: monthly partitions, query-log cleanup and job ids. start()
 * empties region_data once and starts one server that every test shares, so each test selects its
 * own rows by job name (JOBI, JOBX) rather than expecting an empty table.
 */
package pb.db.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pb.RVTestServer.D2;
import static pb.RVTestServer.list;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pb.RVTestDatabase;
import pb.RVTestServer;
import pb.db.core.RVService;
import pb.db.executor.RVPersistenceExecutor;
import pb.db.util.RVPersistenceHelper;
import pb.entities.HAggDataEntity;
import pb.entities.HViewDetailEntity;

/** Aggregate rows reaching the RV cache are saved with their children (REGION_TYPE ISSUER); maintenance. */
public class IssuerGatewayTest {

	/**
	 * One server for the whole class, started in start() after the table is emptied and stopped in
	 * stop().
	 */
	static RVTestServer server;

	/** An issuer row in the layout of IssuerAggCacheDef.xml. */
	static ArrayList<Object> issuer(String job, long ctx, String ticker, double mtm) {
		// The job name comes first, the ctx argument fourth, the ticker seventh and mtm tenth,
		// which is why the queries read the ticker as attrs[7] and the MTM as attrs[10].
		return list(job, 9L, D2, ctx, D2 + 1000, 5000L, ticker, "USD", 100.0, mtm, 0.5, 2, 0, 0);
	}

	/**
	 * Each rvuid becomes one child with count 1 and a child key of 9L, D2 and the rvuid, the same
	 * shape as the trade keys written to /RV/TradeAgg in TradeGatewayTest.
	 */
	static ArrayList<HViewDetailEntity> children(long... rvuids) {
		ArrayList<HViewDetailEntity> children = new ArrayList<HViewDetailEntity>();
		for (long rvuid : rvuids) {
			children.add(new HViewDetailEntity().setChildKey(list(9L, D2, rvuid)).setRvUID(rvuid).setCount(1));
		}
		return children;
	}

	@BeforeClass
	public static void start() throws Exception {
		RVTestDatabase.use();
		// Emptying happens only here, once per class, so later rows are told apart by job_name.
		RVTestDatabase.update("delete from region_data");
		server = RVTestDatabase.savingServer("IssuerAggCacheDef.xml", "ISSUER");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void aggregateRowsAreSavedWithTheRvuidsOfTheirChildren() throws Exception {
		// The key keeps job, 9L, D2, ticker and currency but not the context or amounts; the value
		// pairs the row with two children.
		server.region("/RV/IssuerAgg").putAll(Collections.singletonMap(list("JOBI", 9L, D2, "ACME", "USD"),
				new HAggDataEntity(issuer("JOBI", 66L, "ACME", 7.5), children(1001L, 1002L)))); // as CqRemoteUpdateHProcess writes it
		// The test reads through await with the row count it expects rather than querying once;
		// child_rvuids is cast to text so the array compares as the string {1001,1002}.
		List<List<Object>> rows = RVTestDatabase.await(1, "select attrs[7], attrs[10], child_region_name, child_rvuids::text"
				+ " from region_data where job_name = 'JOBI'");
		assertEquals(1, rows.size());
		assertEquals("ACME", rows.get(0).get(0));
		// MTM comes back as the text 7.5, so the attrs column holds values as strings.
		assertEquals("7.5", rows.get(0).get(1));
		// The child region name is not part of the entry written above.
		assertEquals("/RV/TradeAgg", rows.get(0).get(2));
		assertEquals("{1001,1002}", rows.get(0).get(3));
	}

	@Test
	public void executorSavesAggregateRowsWithTheirChildrenInBatches() throws Exception {
		// Both properties are set before init; with THREAD_BATCH_SIZE 2, the five parents built
		// below would split into batches of 2, 2 and 1.
		System.setProperty("REGION_TYPE", "ISSUER");
		System.setProperty("app.THREAD_BATCH_SIZE", "2");
		RVPersistenceHelper.init(RVTestDatabase.definition("IssuerAggCacheDef.xml"));
		HashMap<ArrayList<Object>, ArrayList<Object>> parents = new HashMap<ArrayList<Object>, ArrayList<Object>>();
		HashMap<ArrayList<Object>, ArrayList<HViewDetailEntity>> childKeys = new HashMap<ArrayList<Object>, ArrayList<HViewDetailEntity>>();
		// Parents and children use equal keys per ticker T0 to T4, so each parent meets its
		// children by key; the child rvuid is 2000 + i, so T3 gets 2003, as the query below
		// checks.
		for (long i = 0; i < 5; i++) {
			parents.put(list("JOBX", 9L, D2, "T" + i, "USD"), issuer("JOBX", 55L, "T" + i, i));
			childKeys.put(list("JOBX", 9L, D2, "T" + i, "USD"), children(2000L + i));
		}
		// The request id "55" equals the ctx given to issuer(), and the count below looks it up as
		// the number 55L.
		RVPersistenceExecutor.persistDataMap("/RV/IssuerAgg", "/RV/TradeAgg", "rv", "rv", new Date(D2), "55", parents, childKeys);
		// All five rows must be counted, so a batch that went missing would fail this check.
		assertEquals(5L, RVPersistenceHelper.getRVService().getDBAssetCount("/RV/IssuerAgg", "ISSUER", 55L));
		assertEquals(1, RVTestDatabase.query("select 1 from region_data where mars_request_id = '55' and attrs[7] = 'T3'"
				+ " and child_rvuids = '{2003}' and job_name = 'JOBX'").size());
	}

	@Test
	public void maintenanceManagesPartitionsQueryLogsAndJobs() throws Exception {
		RVService service = RVPersistenceHelper.getRVService();
		// A partition for June 2009 is made by hand so that dropRollingPartitions has an old one
		// to remove.
		RVTestDatabase.update("create table region_data_200906 partition of region_data for values from ('2009-06-01') to ('2009-07-01')");
		service.addMonthlyPartitions(1);
		// The first day of the current month plus 12 months, formatted yyyyMM, names the partition
		// addMonthlyPartitions(1) must have made; a run in March of one year looks for the
		// partition of March the next year.
		String ahead = LocalDate.now().withDayOfMonth(1).plusMonths(12).format(DateTimeFormatter.ofPattern("yyyyMM"));
		assertEquals(1, RVTestDatabase.query("select 1 from pg_class where relname = ?", "region_data_" + ahead).size());
		// With 12, the 2009 partition is dropped while the future one stays, as the two checks
		// below show.
		service.dropRollingPartitions(12);
		assertEquals(0, RVTestDatabase.query("select 1 from pg_class where relname = 'region_data_200906'").size());
		assertEquals(1, RVTestDatabase.query("select 1 from pg_class where relname = ?", "region_data_" + ahead).size());

		// Emptied first so the count below sees only the two rows inserted here.
		RVTestDatabase.update("delete from db_query_log");
		RVTestDatabase.update("insert into db_query_log (logged_at, query_text) values (now() - interval '3 days', 'old'), (now(), 'new')");
		// With 1, the row logged three days ago is removed and the one logged now stays, leaving
		// one match.
		service.cleanUpDbLogQueries(1);
		assertEquals(1, RVTestDatabase.query("select 1 from db_query_log where query_text in ('old', 'new')").size());

		// Job ids grow with each call, so the second is larger than the first; the first id is
		// then found with its name in rv_job.
		int first = service.createRvJob("JOBA", "RDS", "TRADE", "CDS");
		assertTrue(service.createRvJob("JOBB", "RDS", "TRADE", "CDS") > first);
		assertEquals(1, RVTestDatabase.query("select 1 from rv_job where job_id = ? and job_name = 'JOBA'", first).size());
	}
}
