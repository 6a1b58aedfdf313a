/*
 * Starts an RVTestServer with the RDS cache XML and JSON test data and points the client at it
 * through system properties. start() loads three RDSResult objects and, as the fetch stage does,
 * adds their related entities to a shared objects map keyed by entity name. The tests then check
 * lookups in RVRefDataCache, local joins through JoinHelper.getEntityLocal, field helpers found by
 * class name, the closing price fallback, report template tokens, risk measure naming and the file
 * copying of PropertyRetrevial. getEntityBulk receives the map as filled so far, so the results
 * are put in before any entity is fetched.
 */
package pb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.citi.rds.model.indicative.RDSBondProduct;
import com.citi.rds.model.indicative.RDSCreditCurveDefinition;
import com.citi.rds.model.indicative.RDSReferenceEntity;
import com.citi.rds.model.market.RDSClosingPrice;
import com.citi.rds.model.risk.RDSResult;
import com.citi.rds.model.risk.RDSResultImpl;
import com.citi.rds.model.risk.RDSValuationContext;
import com.citi.rds.model.trade.RDSCDSCashflow;
import com.citi.rds.model.trade.RDSCDSContract;

import pb.RVTestDatabase;
import pb.RVTestServer;
import pb.entities.FieldInterface;
import pb.fields.RDSClosingPrice.ClosingPriceHelper;
import pb.fields.RDSResult.BaseHelper;

/** RDS reference data, joins and field helpers against the RDS stand-in server. */
public class RDSReferenceDataTest {

	static RVTestServer rds;
	static JoinHelper join;
	/**
	 * Entity name to the map getKeyMap builds for that entity; each fetch adds one entry.
	 */
	static HashMap<String, HashMap<String, Object>> objects = new HashMap<String, HashMap<String, Object>>();
	/**
	 * Results 10001, 10002 and 10003: two CDS results, of which 10002 has an error detail, and one
	 * bond result.
	 */
	static RDSResult cds, cdsError, bond;

	@BeforeClass
	public static void start() throws Exception {
		rds = new RVTestServer("-Dgemfire.cache-xml-file=rds-server-cache.xml",
				"-Drds.data=" + new File("src/test/resources/rds-test-data.json").getAbsolutePath());
		// The alias TEST pairs with the property rds.TEST, which holds the server's host and port.
		System.setProperty("RDS_ALIAS_KEY", "TEST");
		System.setProperty("rds.TEST", "127.0.0.1:" + rds.port);
		System.setProperty("COMMONPROPLOCATION", "src/main/resources/common");
		System.setProperty("aggTemplate", RVTestDatabase.definition("TradeAggCacheDef.xml"));
		RVTestDatabase.use();
		// These properties are set before the first getInstance calls below.
		join = JoinHelper.getInstance();
		// Reads every result in the region; getKeyMap keys them so that the ids below can be
		// looked up as strings.
		ArrayList results = DSPClientWrapper.getInstance().executeRDSFullQuery("SELECT * FROM /RESULTS/EOD/RISK");
		objects.put("RDSResult", join.getKeyMap(results, "RDSResult"));
		cds = (RDSResult) objects.get("RDSResult").get("10001");
		cdsError = (RDSResult) objects.get("RDSResult").get("10002");
		bond = (RDSResult) objects.get("RDSResult").get("10003");
		ArrayList cdsResults = new ArrayList(Arrays.asList(cds, cdsError));
		ArrayList bondResults = new ArrayList(Arrays.asList(bond));
		// The CDS results and the bond result are fetched separately because they need different
		// related entities.
		for (String entity : Arrays.asList("RDSCDSContract", "RDSCreditCurveDefinition", "RDSReferenceEntity",
				"RDSCDSCashflow", "RDSErrorDetail", "RDSValuationContext")) {
			fetch(cdsResults, entity);
		}
		for (String entity : Arrays.asList("RDSBondPosition", "RDSBondProduct", "RDSBondCurveMapping")) {
			fetch(bondResults, entity);
		}
	}

	/** As the fetch stage does: the entities of a batch of results, keyed for the local join. */
	static void fetch(ArrayList results, String entity) {
		// Each entity must find at least one object, or start() fails and takes every test with
		// it.
		ArrayList found = join.getEntityBulk(results, entity, objects, -1, -1);
		assertNotNull(entity, found);
		assertTrue(entity, found.size() > 0);
		objects.put(entity, join.getKeyMap(found, entity));
	}

	@AfterClass
	public static void stop() {
		rds.stop();
	}

	@Test(timeout = 30000, expected = IllegalStateException.class)
	public void aQueryOnAMissingRegionFailsInsteadOfWaitingForTheServer() {
		// A missing region must raise IllegalStateException; the 30-second timeout fails the test
		// if the call waits instead.
		DSPClientWrapper.getInstance().RDSGet(1L, "/NO/SUCH/REGION");
	}

	@Test
	public void referenceDataLoadsMapsClassesAndMeasures() {
		RVRefDataCache rdc = RVRefDataCache.getInstance();
		assertEquals("CDS", rdc.getAssetClassName(1));
		assertEquals("Bond", rdc.getAssetClassName(2));
		assertEquals(1L, rdc.getERRORID());
		assertEquals("/RESULTS/EOD/RISK", rdc.getRegionName("RDSResult"));
		assertEquals(RDSResultImpl.class, rdc.getEntityClassMap().get("RDSResult"));
		assertEquals("sen", rdc.getSubOrdMap("SENIOR_UNSECURED"));
		assertEquals("CDSJOB", rdc.getValuationJobName(9));
		assertTrue(rdc.getMeasureFieldImpl("RDSResult:MTM") instanceof BaseHelper);
		assertNotNull(rdc.getMeasureDetailMap(3L));
		assertEquals("MTM", rdc.getRVFieldMap("RDSResult:MTM"));
	}

	/**
	 * Entities are joined in the given order into one map, which getEntityLocal receives as built
	 * so far.
	 */
	HashMap<String, Object> joined(RDSResult result, String... entities) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("RDSResult", result);
		for (String entity : entities) {
			map.put(entity, join.getEntityLocal(result, entity, objects, map));
		}
		return map;
	}

	@Test
	public void resultsJoinTheirTradePositionProductCurveEntityAndContext() {
		HashMap<String, Object> c = joined(cds, "RDSCDSContract", "RDSCreditCurveDefinition", "RDSReferenceEntity",
				"RDSCDSCashflow", "RDSValuationContext");
		assertEquals(1001L, ((RDSCDSContract) c.get("RDSCDSContract")).getRDSI());
		assertEquals(300L, ((RDSCreditCurveDefinition) c.get("RDSCreditCurveDefinition")).getRDSI());
		assertEquals("ACME", ((RDSReferenceEntity) c.get("RDSReferenceEntity")).getCrRefEntMARXTckr());
		assertEquals(3001L, ((RDSCDSCashflow) c.get("RDSCDSCashflow")).getRDSI());
		assertEquals(100L, ((RDSValuationContext) c.get("RDSValuationContext")).getRDSI());
		// The error detail is joined with an empty map, so only cdsError and the fetched objects
		// are available to it.
		assertNotNull(join.getEntityLocal(cdsError, "RDSErrorDetail", objects, new HashMap<String, Object>()));
		HashMap<String, Object> b = joined(bond, "RDSBondPosition", "RDSBondProduct", "RDSBondCurveMapping");
		assertEquals(2100L, ((RDSBondProduct) b.get("RDSBondProduct")).getRDSI());
		assertNotNull(b.get("RDSBondCurveMapping"));
	}

	static Object value(String field, RDSResult result, HashMap<String, Object> joined) throws Exception {
		String[] f = field.split(":");
		// The helper class is found by name: RDSResult:TrdNotional loads
		// pb.fields.RDSResult.TrdNotionalHelper; an RDSResult field reads the result, any other
		// field reads the joined entity of that name.
		FieldInterface helper = (FieldInterface) Class.forName("pb.fields." + f[0] + "." + f[1] + "Helper").newInstance();
		return helper.getValue(f[0].equals("RDSResult") ? result : joined.get(f[0]), joined);
	}

	@Test
	public void helpersGiveTheirValueFromTheJoinedObjects() throws Exception {
		HashMap<String, Object> c = joined(cds, "RDSCDSContract", "RDSCreditCurveDefinition", "RDSReferenceEntity");
		HashMap<String, Object> e = joined(cdsError, "RDSCDSContract", "RDSCreditCurveDefinition");
		HashMap<String, Object> b = joined(bond, "RDSBondPosition", "RDSBondProduct", "RDSBondCurveMapping");
		// notional sign and absolute value
		assertEquals(-1000000.0, value("RDSResult:TrdNotional", cds, c));
		assertEquals(200.0, value("RDSResult:TrdNotional", cdsError, e));
		assertEquals(1000000.0, value("RDSResult:TrdNotionalABS", cds, c));
		assertEquals(500.0, value("RDSResult:TrdNotional", bond, b));
		// fees: the amount of the type, else blank
		assertEquals(1500.0, value("RDSCDSContract:UpfrontFee", cds, c));
		assertEquals("", value("RDSCDSContract:BrokerFee", cds, c));
		// trade currency: the contract's, for a bond the first currency of the product that is set
		assertEquals("USD", value("RDSResult:TrdCrcy", cds, c));
		assertEquals("GBP", value("RDSResult:TrdCrcy", bond, b));
		// Cusip/ISIN: the contract's identifier; a position held by ISIN takes the product's Cusip
		assertEquals("CDSCUSIP1", value("RDSResult:Cusip", cds, c));
		assertEquals("C0001", value("RDSResult:Cusip", bond, b));
		assertEquals("US0001", value("RDSResult:ISIN", bond, b));
		// maturity and matured
		assertEquals(RVTestServer.D2 - 365 * 86400000L, value("RDSResult:Maturity", cds, c));
		assertEquals("Y", value("RDSResult:Matured", cds, c));
		assertEquals("N", value("RDSResult:Matured", cdsError, e));
		// recovery: the contract's fixed rate, when 0 the curve's
		assertEquals(0.4, value("RDSResult:Recovery", cds, c));
		assertEquals(0.25, value("RDSResult:Recovery", cdsError, e));
		assertEquals("ACME", value("RDSResult:CrRefEntMARXTckr", cds, c));
		assertEquals("BONDCO", value("RDSResult:CrRefEntMARXTckr", bond, b));
	}

	static RDSClosingPrice price(double mid, double bid, double ask) throws Exception {
		RDSClosingPrice p = new RDSClosingPrice();
		RVTestServer.set(p, "MidLPValA", mid);
		RVTestServer.set(p, "BidPValA", bid);
		return RVTestServer.set(p, "AskPValA", ask);
	}

	@Test
	public void closingPriceFallsBackFromMidToBidAndAsk() throws Exception {
		ClosingPriceHelper helper = new ClosingPriceHelper();
		// Mid 1 wins; with mid NaN the mean of bid 2 and ask 4 gives 3; with one side also NaN the
		// other side is used.
		assertEquals(1.0, helper.getValue(price(1, 2, 4), null));
		assertEquals(3.0, helper.getValue(price(Double.NaN, 2, 4), null));
		assertEquals(2.0, helper.getValue(price(Double.NaN, 2, Double.NaN), null));
		assertEquals(4.0, helper.getValue(price(Double.NaN, Double.NaN, 4), null));
	}

	@Test
	public void aReportTemplateKeepsTextWithAColonAsText() {
		// The text before the field marker, colon included, stays one token with an empty type,
		// and the part between the @ signs becomes a FIELD token.
		java.util.List<pb.entities.ReportTokenEntity> tokens = join.getTokenList("Premium:|@field:RDSCDSContract:PremR@");
		assertEquals(2, tokens.size());
		assertEquals(Arrays.asList("", "Premium:|"), Arrays.asList(tokens.get(0).getType(), tokens.get(0).getValue()));
		assertEquals(Arrays.asList("FIELD", "RDSCDSContract:PremR"), Arrays.asList(tokens.get(1).getType(), tokens.get(1).getValue()));
	}

	@Test
	public void resultEntriesAreClassifiedIntoMeasureNames() {
		// Eighteen empty slots for the row the method is handed.
		ArrayList<Object> row = new ArrayList<Object>(Arrays.asList(new Object[18]));
		// The checks rely on the entries coming back in this order: notional, then MTM, then CR01.
		ArrayList<RDSResult.ResultEntry> entries = new ArrayList<RDSResult.ResultEntry>(cds.valuesResult());
		HashSet<String> notional = join.getRiskMeasureName(cds, row, entries.get(0), false);
		assertTrue(notional.toString(), notional.containsAll(Arrays.asList("RDSResult:Notional", "RDSResult:TrdNotional")));
		assertTrue(join.getRiskMeasureName(cds, row, entries.get(1), false).contains("RDSResult:MTM"));
		assertTrue(join.getRiskMeasureName(cds, row, entries.get(2), false).contains("RDSResult:CR01"));
	}

	@Test
	public void propertyRetrevialCopiesADocumentAndTheFilesItLists() throws Exception {
		File config = Files.createTempDirectory("gfi").toFile();
		File ws = new File(config, "ws");
		ws.mkdir();
		Files.write(new File(config, "gfi-configuration.xml").toPath(),
				"<gfi-configuration><workspace name=\"WS\" dir=\"ws\"/></gfi-configuration>".getBytes());
		Files.write(new File(ws, "list.txt").toPath(), "a.properties\nb.properties\n".getBytes());
		Files.write(new File(ws, "a.properties").toPath(), "x=1\n".getBytes());
		Files.write(new File(ws, "b.properties").toPath(), "y=2\n".getBytes());
		File out = Files.createTempDirectory("out").toFile();
		// Arguments: workspace name, a number, list file, output directory and configuration
		// directory; the workspace dir ws is resolved through gfi-configuration.xml.
		PropertyRetrevial.main(new String[] { "WS", "0", "list.txt", out.getPath(), config.getPath() });
		assertEquals("x=1\n", new String(Files.readAllBytes(new File(out, "a.properties").toPath())));
		assertEquals("y=2\n", new String(Files.readAllBytes(new File(out, "b.properties").toPath())));
		// The list file itself is copied as well as each file it names.
		assertTrue(new File(out, "list.txt").exists());
	}
}
