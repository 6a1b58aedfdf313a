/*
 * Runs the database-backed paths against the database that RVTestDatabase connects to. Setup
 * clears region_data, sets the TRADE region type and FLOW business name as system properties,
 * initialises RVPersistenceHelper from the trade definition and saves a JOB9 batch of two trades.
 * It then starts a cache server with the database JVM arguments and both region definitions, and
 * puts no rows into the cache. The tests cover criteria formatting into STRUCTs, queries and a
 * drill-thru for JOB9, the emailed job status report, the JMX extractor and saving a user
 * portfolio.
 */
package pb.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pb.RVTestServer.D2;
import static pb.RVTestServer.list;
import static pb.tasks.commands.BaseCommandTest.criteria;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import oracle.sql.STRUCT;
import pb.RVTestDatabase;
import pb.RVTestServer;
import pb.client.RequestHandler;
import pb.client.RequestHandlerTest;
import pb.db.core.GetAllJobRegionCounts;
import pb.db.gateway.TradeGatewayTest;
import pb.db.types.RegionData;
import pb.db.util.Constants;
import pb.db.util.OraFormatter;
import pb.db.util.RVPersistenceHelper;
import pb.db.util.RelationType;
import pb.entities.CriteriaEntity;
import pb.entities.ResponseEntity;
import pb.utils.PortfolioPersistUtil;

/** The database paths against the PostgreSQL that bin/start-postgres.sh starts. */
public class DatabaseTest {

	static RVTestServer server;
	static String mapping;

	@BeforeClass
	public static void start() throws Exception {
		RVTestDatabase.use();
		// Clearing first keeps the counts checked later (two JOB9 rows in the mail and in the
		// extract) from including rows left by earlier runs.
		RVTestDatabase.update("delete from region_data");
		System.setProperty("REGION_TYPE", "TRADE");
		System.setProperty(Constants.BUSINESS_NAME, "FLOW");
		// Must run before saveRegionData, which goes through getRVService.
		RVPersistenceHelper.init(RVTestDatabase.definition("TradeAggCacheDef.xml"));
		// The valuation date string is the same date the mail test passes to
		// GetAllJobRegionCounts.
		RegionData rows = new RegionData().setJobName("JOB9").setRegionName("/RV/TradeAgg").setValuationDt("01/02/2010")
				.setRunDt(new Date(D2)).setMarsReqId("99"); // as DBGatewayListener saves a batch
		// TradeGatewayTest.trade builds trade rows 900 and 901 with MTM 9.5 and 1.5; the query
		// tests expect these values back.
		rows.put(list(9L, D2, 900L), TradeGatewayTest.trade("JOB9", 99L, 900L, 9.5));
		rows.put(list(9L, D2, 901L), TradeGatewayTest.trade("JOB9", 99L, 901L, 1.5));
		// Giving trade 901 a different value leaves 900 as the only row the ACME drill-thru can
		// match.
		rows.get(list(9L, D2, 901L)).set(7, "OTHER"); // RDSResult:CrRefEntMARXTckr
		assertTrue(RVPersistenceHelper.getRVService().saveRegionData(rows));
		// Started only after the rows are saved, with JVM arguments that give the server the
		// database settings.
		server = new RVTestServer(RVTestDatabase.jvmArgs());
		RVTestDatabase.putDefinition(server, "/RV/TradeAgg", "TradeAggCacheDef.xml");
		RVTestDatabase.putDefinition(server, "/RV/IssuerAgg", "IssuerAggCacheDef.xml");
		File file = File.createTempFile("mapping", ".properties");
		Files.write(file.toPath(), ("RDSResult\\:AssetId=TradeId\nRDSResult\\:MTM=MarketValue\n"
				+ "RDSValuationJob\\:ValuationJobName=JobName\nRDSValuationContext\\:ValidD=CobDate\n").getBytes());
		mapping = file.getPath();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * Formats one criterion against three columns with their types and returns the first STRUCT in
	 * its string form.
	 */
	static String formatted(CriteriaEntity c) throws Exception {
		List<String> fields = Arrays.asList("RDSValuationJob:ValuationJobName", "RDSResult:AssetId", "RDSResult:TrdCrcy");
		List<String> types = Arrays.asList("string", "long", "string");
		try (Connection conn = RVTestDatabase.connect()) {
			STRUCT[] structs = OraFormatter.formatCriteria(new HashSet<CriteriaEntity>(Arrays.asList(c)), conn,
					"/RV/TradeAgg", fields, types);
			return structs[0].toString();
		}
	}

	@Test
	public void criteriaAreQuotedByColumnTypeWithBlanksMadeUnset() throws Exception {
		// The single quote in JOB'9 is doubled inside the SQL string literal.
		assertEquals("(\"RDSValuationJob:ValuationJobName\",\"IN\",\"('JOB''9')\")",
				formatted(criteria("RDSValuationJob", "ValuationJobName", 0, "JOB'9")));
		// Operator 5 gives "<=", and a long column leaves the value unquoted.
		assertEquals("(\"RDSResult:AssetId\",\"<=\",\"7\")", formatted(criteria("RDSResult", "AssetId", 5, "7")));
		// A blank value on a long column becomes Long.MAX_VALUE, and operator 1 gives NOT IN.
		assertEquals("(\"RDSResult:AssetId\",\"NOT IN\",\"(" + Long.MAX_VALUE + ")\")",
				formatted(criteria("RDSResult", "AssetId", 1, " ")));
		// An empty value on a string column becomes 'UNKNOWN'.
		assertEquals("(\"RDSResult:TrdCrcy\",\"IN\",\"('UNKNOWN')\")", formatted(criteria("RDSResult", "TrdCrcy", 0, "")));
		// Spaces after commas are dropped for number lists.
		assertEquals("(1,2)", RelationType.toSql(RelationType.IN, "1, 2", "number"));
		// EQUAL takes only the first of the values.
		assertEquals("'a'", RelationType.toSql(RelationType.EQUAL, "a,b", "string"));
		try {
			RelationType.toSql(RelationType.IN, "1,2x", "number");
			fail();
		} catch (NumberFormatException e) {
			// a number column takes numbers only
		}
	}

	@Test
	public void aCriterionPastTheSqlLimitIsSplitIntoStructsOfTheSameColumn() throws Exception {
		// Each name is 12 characters, or 15 once quoted and followed by a comma, so 3000 names
		// need about 45000 characters. That exceeds the 32767 limit checked below, so at least two
		// STRUCTs are needed.
		String[] jobs = new String[3000];
		for (int i = 0; i < jobs.length; i++) {
			jobs[i] = String.format("JOBNAME%05d", i);
		}
		try (Connection conn = RVTestDatabase.connect()) {
			STRUCT[] structs = OraFormatter.formatCriteria(new HashSet<CriteriaEntity>(Arrays.asList(criteria("RDSValuationJob",
					"ValuationJobName", 0, jobs))), conn, "/RV/TradeAgg", Arrays.asList("RDSValuationJob:ValuationJobName"),
					Arrays.asList("string"));
			assertEquals(2, structs.length);
			int values = 0;
			for (STRUCT s : structs) {
				assertTrue(s.toString().startsWith("(\"RDSValuationJob:ValuationJobName\",\"IN\",\"("));
				assertTrue(s.toString().length() < 32767 + 60);
				// A STRUCT reads ("col","IN","('a',...)"), so splitting on commas gives the
				// column, the operator and one piece per value; subtracting 2 leaves the value
				// count.
				values += s.toString().split(",").length - 2;
			}
			assertEquals(3000, values);
		}
	}

	/**
	 * Keys are client column names: JobName is mapped to the job field and CobDate to ValidD, with
	 * D2 given as a string.
	 */
	static Map<String, List<String>> job9(String... more) {
		Map<String, List<String>> keys = new HashMap<String, List<String>>();
		keys.put("JobName", Arrays.asList("JOB9"));
		keys.put("CobDate", Arrays.asList(String.valueOf(D2)));
		return keys;
	}

	@Test
	public void replineFallsBackToTheDatabase() {
		ResponseEntity response = new RequestHandler().getPortfolioData(job9(), Arrays.asList("TradeId", "MarketValue"),
				mapping, server.url("/RV/TradeAgg"));
		assertEquals("SUCCESS", response.getStatus());
		HashSet<Object> rows = new HashSet<Object>();
		for (Object r : response.getResults()) {
			List<?> row = (List<?>) r;
			// Columns are found by name in getResultsKey because their position in a row is not
			// assumed.
			rows.add(Arrays.asList(row.get(response.getResultsKey().indexOf("TradeId")),
					row.get(response.getResultsKey().indexOf("MarketValue"))));
		}
		assertEquals(new HashSet<Object>(Arrays.asList(Arrays.asList(900L, 9.5), Arrays.asList(901L, 1.5))), rows);
	}

	@Test
	public void aPortfolioRequestFallsBackToTheDatabaseWithThePortfolioCriteria() throws Exception {
		// The request's criteria are stripped, so the portfolio's JOB9 and ValidD criteria select
		// the two saved trades.
		String file = RequestHandlerTest.portfolioRequest(server, RequestHandlerTest.adapterRequestFile("<dataAdapter><name>"
				+ "pb.client.RecordingAdapter</name><props><mappingPropsFile>" + mapping + "</mappingPropsFile></props></dataAdapter>",
				"REPLINE", "/RV/TradeAgg", "/RV/TradeAgg", "", "", "", "RDSResult:MTM"),
				criteria("RDSValuationJob", "ValuationJobName", 0, "JOB9"), criteria("RDSValuationContext", "ValidD", 0, String.valueOf(D2)));
		ResponseEntity response = new RequestHandler().getPortfolioData(file, server.url("/RV/TradeAgg"));
		assertEquals(2, response.getResults().size());
	}

	@Test
	public void drillThruFallsBackToTheDetailRowsOfTheDatabase() throws Exception {
		// The request runs on /RV/IssuerAgg, and its detail region is /RV/TradeAgg. The criteria
		// on ValidD and the ticker ACME match only trade 900, so one row comes back with MTM 9.5
		// under the mapped name MarketValue.
		String xml = "<request><request><portfolioGroupRegion>/RV/IssuerAgg</portfolioGroupRegion><portfolioName>t</portfolioName>"
				+ "<query><criteriaGroup>"
				+ "<criteriaSet><entityName>RDSValuationContext</entityName><fieldName>ValidD</fieldName><fieldValueSet>" + D2
				+ "</fieldValueSet><operator>0</operator></criteriaSet>"
				+ "<criteriaSet><entityName>RDSResult</entityName><fieldName>CrRefEntMARXTckr</fieldName><fieldValueSet>ACME"
				+ "</fieldValueSet><operator>0</operator></criteriaSet><criteriaSetType>0</criteriaSetType></criteriaGroup>"
				+ "<fieldIdSet>RDSResult:CrRefEntMARXTckr</fieldIdSet><fieldIdSet>RDSResult:MTM</fieldIdSet><queryType>0</queryType></query>"
				+ "<requestContext><context/></requestContext><requestId>d</requestId><requestType>DRILLTHRU</requestType>"
				+ "<dataAdapter><name>pb.client.RecordingAdapter</name><props><mappingPropsFile>" + mapping
				+ "</mappingPropsFile></props></dataAdapter><portfolioDetailRegion>/RV/TradeAgg</portfolioDetailRegion></request></request>";
		File file = File.createTempFile("drill", ".xml");
		Files.write(file.toPath(), xml.getBytes());
		ResponseEntity response = new RequestHandler().getPortfolioData(file.getPath(), server.url("/RV/IssuerAgg"));
		assertEquals("SUCCESS", response.getStatus());
		assertEquals(1, response.getResults().size());
		List<?> row = (List<?>) response.getResults().iterator().next();
		assertEquals("ACME", row.get(response.getResultsKey().indexOf("RDSResult:CrRefEntMARXTckr")));
		assertEquals(9.5, row.get(response.getResultsKey().indexOf("MarketValue")));
	}

	@Test
	public void jobStatusReportIsMailedForADate() throws Exception {
		GreenMail mail = RVTestServer.mailServer();
		try {
			// Set before main so the report is sent to the GreenMail port.
			System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
			GetAllJobRegionCounts.main(new String[] { "01/02/2010" });
			MimeMessage[] sent = mail.getReceivedMessages();
			assertEquals(1, sent.length);
			assertEquals("DEV RV JOB STATUS REPORT  - 01/02/2010", sent[0].getSubject());
			String html = String.valueOf(sent[0].getContent());
			// The report must name JOB9 and hold a cell with 2, the number of rows saved for it.
			assertTrue(html, html.contains("JOB9") && html.contains(">2<"));
		} finally {
			mail.stop();
		}
	}

	@Test
	public void extractOverJmxWritesTheRowsOfAJobAndCob() throws Exception {
		// The port and password file are set as system properties before
		// PropertyConfigBeanRegister.main registers the DataExtractor MBean.
		int port = RVTestServer.freePort();
		System.setProperty("JMX_PORT", String.valueOf(port));
		File passwords = File.createTempFile("jmx", ".password");
		Files.write(passwords.toPath(), "USER=pw\n".getBytes());
		System.setProperty("JMX_PASSWORD_FILE", passwords.getPath());
		pb.dataExtractor.PropertyConfigBeanRegister.main(new String[0]);
		File out = Files.createTempDirectory("extract").toFile();
		Map<String, Object> env = new HashMap<String, Object>();
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/server_name");
		// A connection with the wrong password must fail with SecurityException before the real
		// session opens.
		env.put(JMXConnector.CREDENTIALS, new String[] { "user", "other" });
		try {
			JMXConnectorFactory.connect(url, env).close();
			fail();
		} catch (SecurityException e) {
			// a wrong password is refused
		}
		env.put(JMXConnector.CREDENTIALS, new String[] { "user", "pw" });
		try (JMXConnector jmx = JMXConnectorFactory.connect(url, env)) {
			MBeanServerConnection mbeans = jmx.getMBeanServerConnection();
			ObjectName name = new ObjectName("pb.dataExtractor:type=DataExtractor");
			mbeans.setAttribute(name, new Attribute("CacheRegion", "/RV/TradeAgg"));
			mbeans.setAttribute(name, new Attribute("CobDate", String.valueOf(D2)));
			mbeans.setAttribute(name, new Attribute("JobName", "JOB9"));
			mbeans.setAttribute(name, new Attribute("PropsPath", new File("src/main/resources/props").getAbsolutePath()));
			mbeans.setAttribute(name, new Attribute("OutputPath", out.getPath()));
			// Attributes are set first, then extractData runs with them and returns its status
			// text.
			assertEquals("Extract Completed", mbeans.invoke(name, "extractData", null, null));
		}
		File[] files = out.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().startsWith("JOB9"));
		List<String> lines = Files.readAllLines(files[0].toPath());
		// One file with three lines: a header with display names such as "Trade:Trade Id", then
		// one line for each of the two JOB9 trades.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0), lines.get(0).contains("Trade:Trade Id") && lines.get(0).contains("Risk:MTM"));
	}

	@Test
	public void saveUserPortStoresTheChoiceAndTheCatalogueReadsDisplayNames() throws Exception {
		// A SAVE_USERPORT request whose context carries USERID u1 and PORTFOLIOID 7.
		String xml = "<request><request><portfolioGroupRegion>/RV/TradeAgg</portfolioGroupRegion><portfolioName>t</portfolioName>"
				+ "<query><criteriaGroup><criteriaSet><entityName>RDSValuationJob</entityName><fieldName>ValuationJobName</fieldName>"
				+ "<fieldValueSet>JOB9</fieldValueSet><operator>0</operator></criteriaSet><criteriaSetType>0</criteriaSetType>"
				+ "</criteriaGroup><queryType>0</queryType></query><requestContext><context>"
				+ "<entry><key>USERID</key><value>u1</value></entry><entry><key>PORTFOLIOID</key><value>7</value></entry>"
				+ "</context></requestContext><requestId>s</requestId><requestType>SAVE_USERPORT</requestType>"
				+ "<dataAdapter><name>pb.client.RecordingAdapter</name><props><mappingPropsFile>" + mapping
				+ "</mappingPropsFile></props></dataAdapter></request></request>";
		File file = File.createTempFile("save", ".xml");
		Files.write(file.toPath(), xml.getBytes());
		ResponseEntity response = new RequestHandler().getPortfolioData(file.getPath(), server.url("/RV/TradeAgg"));
		assertEquals("SUCCESS", response.getStatus());
		// The response holds a single row containing 0.
		assertEquals(new HashSet<Object>(Arrays.asList(new ArrayList<Object>(Arrays.asList(0)))), response.getResults());
		// The table holds exactly one row, u1 with portfolio 7, and the cache has an entry keyed
		// by u1.
		assertEquals(Arrays.asList(Arrays.asList("u1", "7")), RVTestDatabase.query("select user_id, portfolio_id from user_portfolio"));
		assertTrue(server.region("/RV/UserPortfolio").containsKeyOnServer("u1"));
		boolean found = false;
		for (pb.entities.FieldEntity f : PortfolioPersistUtil.getRVFields()) {
			// The |= keeps found true once any field is RDSResult:MTM with display name MTM.
			found |= "RDSResult".equals(f.getEntityName()) && "MTM".equals(f.getFieldName()) && "MTM".equals(f.getDisplayName());
		}
		assertTrue(found);
	}
}
