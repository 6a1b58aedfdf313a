/*
 * Runs RequestHandler's queries and job lookups against one RV test server. Setup loads the trade
 * and job fixtures and defines an /RV/IssuerAgg region with one aggregate row whose children point
 * at two trades. It then writes the column-mapping file. Queries come either from a map of client
 * column to values plus a column list, or from a request XML file built by adapterRequestFile,
 * which by default names RecordingAdapter. rows() turns each response into a set of
 * column-to-value maps, so assertions never depend on row order. CSVAdapterTest and DatabaseTest
 * reuse the static helpers.
 */
package pb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pb.RVTestServer.D1;
import static pb.RVTestServer.D2;
import static pb.RVTestServer.list;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.gemstone.gemfire.cache.Region;

import pb.RVTestServer;
import pb.client.adapter.CacheJob;
import pb.entities.CriteriaEntity;
import pb.entities.CriteriaGroupEntity;
import pb.entities.HAggDataEntity;
import pb.entities.HViewDetailEntity;
import pb.entities.PortfolioEntity;
import pb.entities.PortfolioGroupEntity;
import pb.entities.ResponseEntity;
import pb.tasks.commands.BaseCommandTest;

/** The client's query jobs through RequestHandler against an RV cache server. */
public class RequestHandlerTest {

		static RVTestServer server;
	static String mapping;

	@BeforeClass
	public static void startServerWithRows() throws Exception {
		server = new RVTestServer();
		server.putTradeFixture();

		Region issuerDef = server.region("/RV/IssuerAgg/DEFINITION");
		// The definition lists the object fields, the key fields, the natural fields (here the
		// same as the key) and one type per object field in OBJFIELDS order: five fields, five
		// types.
		issuerDef.put("OBJFIELDS", list("RDSValuationJob:ValuationJobName", "RDSValuationContext:ValuationJobId",
				"RDSValuationContext:ValidD", "RDSCDSContract:IssCrcyC", "RDSResult:MTM"));
		issuerDef.put("KEYFIELDS", list("RDSValuationJob:ValuationJobName", "RDSValuationContext:ValuationJobId",
				"RDSValuationContext:ValidD", "RDSCDSContract:IssCrcyC"));
		issuerDef.put("NATFIELDS", issuerDef.get("KEYFIELDS"));
		issuerDef.put("FIELDTYPE", list("string", "long", "long", "string", "double"));
		// Each child entry carries a trade key ending in 100 or 101, with a count of 1; the
		// drill-thru test expects exactly these two trades back.
		ArrayList<HViewDetailEntity> children = new ArrayList<HViewDetailEntity>();
		children.add(new HViewDetailEntity().setChildKey(list(1L, D2, 100L)).setCount(1));
		children.add(new HViewDetailEntity().setChildKey(list(1L, D2, 101L)).setCount(1));
		// The region key is the four KEYFIELDS values. The entity holds those four plus MTM 30.0,
		// in OBJFIELDS order.
		server.region("/RV/IssuerAgg").put(list("JOB1", 1L, D2, "USD"),
				new HAggDataEntity(list("JOB1", 1L, D2, "USD", 30.0), children));

		// Provides the JOB_DETAILS entries that jobsComeFromJobDetails reads.
		server.putJobFixture();

		mapping = mappingFile();
	}

	/** Server field ids to the client's column names. */
	public static String mappingFile() throws Exception {
		// The colons are escaped because ':' separates key from value in a properties file, just
		// like '='. Without the backslash, "RDSResult:MTM=MarketValue" would give the key
		// "RDSResult".
		File file = File.createTempFile("mapping", ".properties");
		try (FileWriter w = new FileWriter(file)) {
			w.write("RDSResult\\:AssetId=TradeId\nRDSResult\\:MTM=MarketValue\nRDSValuationJob\\:ValuationJobName=JobName\n"
					+ "RDSValuationContext\\:ValidD=CobDate\n");
		}
		return file.getPath();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Rows as column name -> value maps. */
	static HashSet<Map<String, Object>> rows(ResponseEntity response) {
		// Pairs the i-th name of getResultsKey with the i-th element of each row list. Rows equal
		// in every column collapse into one map.
		HashSet<Map<String, Object>> rows = new HashSet<Map<String, Object>>();
		for (Object row : response.getResults()) {
			Map<String, Object> m = new HashMap<String, Object>();
			for (int i = 0; i < response.getResultsKey().size(); i++) {
				m.put((String) response.getResultsKey().get(i), ((List) row).get(i));
			}
			rows.add(m);
		}
		return rows;
	}

	/**
	 * Takes alternating column names and values, e.g. row("TradeId", 100L, "MarketValue", 10.0).
	 */
	static Map<String, Object> row(Object... pairs) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put((String) pairs[i], pairs[i + 1]);
		}
		return m;
	}

	/**
	 * Uses the client column JobName, which the mapping file turns into
	 * RDSValuationJob:ValuationJobName.
	 */
	static Map<String, List<String>> jobs() {
		Map<String, List<String>> keys = new HashMap<String, List<String>>();
		keys.put("JobName", Arrays.asList("JOB1", "JOB2"));
		return keys;
	}

	@Test
	public void replineReturnsTheLatestCobOfEachJobWithMappedColumns() {
		ResponseEntity response = new RequestHandler().getPortfolioData(jobs(), Arrays.asList("TradeId", "MarketValue"),
				mapping, server.url("/RV/TradeAgg"));
		assertEquals("SUCCESS", response.getStatus());
		// The three expected rows are the fixture's trades 100 and 101 for JOB1 and trade 200 for
		// JOB2, with columns named through the mapping.
		assertEquals(new HashSet<Object>(Arrays.asList(row("TradeId", 100L, "MarketValue", 10.0),
				row("TradeId", 101L, "MarketValue", 20.0), row("TradeId", 200L, "MarketValue", 30.0))), rows(response));
	}

	/**
	 * Same as adapterRequestFile, with a RecordingAdapter whose only prop is the mapping file, so
	 * the rows handed to the adapter can be checked.
	 */
	static String requestFile(String type, String group, String detail, String entity, String field, String value,
			String... fields) throws Exception {
		return adapterRequestFile("<dataAdapter><name>pb.client.RecordingAdapter</name><props><mappingPropsFile>" + mapping
				+ "</mappingPropsFile></props></dataAdapter>", type, group, detail, entity, field, value, fields);
	}

	/** A request file as a client writes it, with the given dataAdapter element. */
	public static String adapterRequestFile(String adapter, String type, String group, String detail, String entity, String field,
			String value, String... fields) throws Exception {
		// Builds a one-line request with a single criteriaSet (operator 0, criteriaSetType 0) and
		// one fieldIdSet per field, in order. The adapter string is inserted verbatim between
		// requestType and portfolioDetailRegion. The requestId "r" is what
		// replineFromARequestFileHandsTheRowsToItsAdapter expects back as the response id.
		StringBuilder xml = new StringBuilder("<request><request><portfolioGroupRegion>" + group
				+ "</portfolioGroupRegion><portfolioName>test</portfolioName><query><criteriaGroup><criteriaSet>"
				+ "<entityName>" + entity + "</entityName><fieldName>" + field + "</fieldName><fieldValueSet>" + value
				+ "</fieldValueSet><operator>0</operator></criteriaSet><criteriaSetType>0</criteriaSetType></criteriaGroup>");
		for (String f : fields) {
			xml.append("<fieldIdSet>").append(f).append("</fieldIdSet>");
		}
		xml.append("<queryType>0</queryType></query><requestContext><context/></requestContext><requestId>r</requestId>"
				+ "<requestType>" + type + "</requestType>" + adapter + "<portfolioDetailRegion>" + detail + "</portfolioDetailRegion></request></request>");
		File file = File.createTempFile("request", ".xml");
		try (FileWriter w = new FileWriter(file)) {
			w.write(xml.toString());
		}
		return file.getPath();
	}

	@Test
	public void replineFromARequestFileHandsTheRowsToItsAdapter() throws Exception {
		ResponseEntity response = new RequestHandler().getPortfolioData(requestFile("REPLINE", "/RV/TradeAgg",
				"/RV/TradeAgg", "RDSValuationJob", "ValuationJobName", "JOB2", "RDSResult:AssetId", "RDSResult:MTM"),
				server.url("/RV/TradeAgg"));
		assertEquals("SUCCESS", response.getStatus());
		assertEquals(new HashSet<Object>(Arrays.asList(row("TradeId", 200L, "MarketValue", 30.0))), rows(response));
		// The adapter must receive the same rows the response carries.
		assertEquals(response.getResults(), RecordingAdapter.lastResults);
		assertEquals("r", response.getResponseId());
	}

	@Test
	public void clientColumnNamesAreMappedOnEveryRequest() throws Exception {
		// One handler is reused so the second request shows that client names in fieldIdSet are
		// still mapped after the first.
		RequestHandler handler = new RequestHandler();
		for (int i = 0; i < 2; i++) {
			ResponseEntity response = handler.getPortfolioData(requestFile("REPLINE", "/RV/TradeAgg", "/RV/TradeAgg",
					"RDSValuationJob", "ValuationJobName", "JOB2", "TradeId", "MarketValue"), server.url("/RV/TradeAgg"));
			assertEquals(new HashSet<Object>(Arrays.asList(row("TradeId", 200L, "MarketValue", 30.0))), rows(response));
		}
	}

	/** Saves portfolio "test" of /RV/TradeAgg with these criteria, and returns the request file with its criteria taken out. */
	public static String portfolioRequest(RVTestServer server, String file, CriteriaEntity... criteria) throws Exception {
		// Stores the portfolio in a PortfolioGroupEntity under key 1 of /RV/PortfolioGroup.
		CriteriaGroupEntity group = new CriteriaGroupEntity();
		group.setCriteriaSet(new HashSet<Object>(Arrays.asList(criteria)));
		PortfolioEntity portfolio = RVTestServer.set(RVTestServer.set(RVTestServer.set(new PortfolioEntity(), "portfolioName",
				"test"), "portfolioRegion", "/RV/TradeAgg"), "criteriaGroup", group);
		PortfolioGroupEntity portfolios = new PortfolioGroupEntity();
		portfolios.setPortfolioSet(new HashSet<PortfolioEntity>(Arrays.asList(portfolio)));
		server.region("/RV/PortfolioGroup").put(1, portfolios);
		// The request XML is written on a single line, so this greedy pattern removes everything
		// from the first <criteriaGroup> to the last </criteriaGroup>.
		Files.write(new File(file).toPath(), new String(Files.readAllBytes(new File(file).toPath()))
				.replaceAll("<criteriaGroup>.*</criteriaGroup>", "").getBytes());
		return file;
	}

	@Test
	public void aRequestWithoutCriteriaTakesThoseOfItsPortfolio() throws Exception {
		// The request's own criteria are empty and then stripped, so only the portfolio's JOB2
		// criterion can select trade 200. Only AssetId is asked for, and it comes back as TradeId.
		String file = portfolioRequest(server, requestFile("REPLINE", "/RV/TradeAgg", "/RV/TradeAgg", "", "", "", "RDSResult:AssetId"),
				BaseCommandTest.criteria("RDSValuationJob", "ValuationJobName", 0, "JOB2"));
		ResponseEntity response = new RequestHandler().getPortfolioData(file, server.url("/RV/TradeAgg"));
		assertEquals(new HashSet<Object>(Arrays.asList(row("TradeId", 200L))), rows(response));
	}

	@Test
	public void drillThruFromAnIssuerRowReturnsItsTrades() throws Exception {
		// The query runs on the issuer region, with the trade region as detail. The USD row's
		// children give trades 100 and 101. IssCrcyC has no mapping, so its column keeps the field
		// id.
		ResponseEntity response = new RequestHandler().getPortfolioData(requestFile("DRILLTHRU", "/RV/IssuerAgg",
				"/RV/TradeAgg", "RDSCDSContract", "IssCrcyC", "USD", "RDSCDSContract:IssCrcyC", "RDSResult:MTM"),
				server.url("/RV/IssuerAgg"));
		assertEquals("SUCCESS", response.getStatus());
		assertEquals(new HashSet<Object>(Arrays.asList(row("RDSCDSContract:IssCrcyC", "USD", "MarketValue", 10.0),
				row("RDSCDSContract:IssCrcyC", "USD", "MarketValue", 20.0))), rows(response));
	}

	@Test
	public void iteratorGetsTheKeysThenTheRowsInBatches() {
		// Batch size 2 over 3 matching records gives 2 batches (3 / 2 rounded up). The first batch
		// holds 2 rows and the remaining one follows.
		ResponseEntityIterator it = new RequestHandler().getPortfolioDataIterator(jobs(),
				Arrays.asList("TradeId", "MarketValue"), 2, mapping, server.url("/RV/TradeAgg"));
		assertEquals(3, it.getRecordCount());
		assertEquals(2, it.getBatchCount());
		ResponseEntity first = it.next();
		assertEquals(2, first.getResults().size());
		HashSet<Map<String, Object>> all = rows(first);
		while (it.hasNext()) {
			all.addAll(rows(it.next()));
		}
		assertEquals(new HashSet<Object>(Arrays.asList(row("TradeId", 100L, "MarketValue", 10.0),
				row("TradeId", 101L, "MarketValue", 20.0), row("TradeId", 200L, "MarketValue", 30.0))), all);
	}

	@Test
	public void jobsComeFromJobDetails() {
		RequestHandler handler = new RequestHandler();
		String url = server.url("/RV/TradeAgg");
		// IssuerAgg has no job details, so it lists none. The job fixture puts three under
		// TradeAgg.
		assertEquals(0, handler.getAvailableCacheJobs(server.url("/RV/IssuerAgg")).size());
		assertEquals(3, handler.getAvailableCacheJobs(url).size());
		List<Map<Long, Long>> job1 = handler.getAvailableCacheJobs("JOB1", url);
		// For JOB1 the batch-to-COB maps come newest first: batch 12 before batch 11.
		assertEquals(Arrays.asList(java.util.Collections.singletonMap(12L, D2), java.util.Collections.singletonMap(11L, D1)), job1);
		CacheJob first = handler.getAvailableCacheJobs("JOB1", 11L, url);
		assertEquals(Long.valueOf(D1), first.getCobDate());
		// With no batch given, findJob returns JOB1's batch 12, the first in the list above. With
		// no name, batch 21 alone identifies JOB2.
		assertEquals(Long.valueOf(12L), handler.findJob("JOB1", null, url).getBatchId());
		assertEquals("JOB2", handler.findJob(null, 21L, url).getJobName());
	}

	@Test
	public void aFieldNotInTheDefinitionIsRefused() {
		// RDSResult:Nothing is not in the TradeAgg definition. The handler throws a
		// RuntimeException whose cause text names VALIDATION_ERROR, and that cause text is printed
		// if the assertion fails.
		try {
			new RequestHandler().getPortfolioData(jobs(), Arrays.asList("TradeId", "RDSResult:Nothing"), mapping,
					server.url("/RV/TradeAgg"));
			fail();
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("VALIDATION_ERROR"));
		}
	}
}
