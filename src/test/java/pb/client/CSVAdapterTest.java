/*
 * Tests the CSV adapters in two ways: through a request file handled by RequestHandler, and by
 * calling CSVAdapter.generateData directly. Class setup starts one RV test server with the trade
 * fixture, gets the column-mapping file, creates a temporary output directory and starts an
 * in-memory FTP server with one account and an /out directory. Each test builds its adapter
 * properties from props() and reads back output(). That file's name depends only on the fixed
 * props and the current year, so every test overwrites the same file and reads what it just wrote.
 */
package pb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static pb.RVTestServer.D1;
import static pb.RVTestServer.list;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import pb.RVTestServer;
import pb.client.adapter.CSVAdapter;

/** The CSV data adapters, named in request files, and their FTP upload. */
public class CSVAdapterTest {

	/**
	 * Shared by all tests and stopped in stop(); only the request-file tests query it.
	 */
	static RVTestServer server;
	/**
	 * Properties file that maps server field ids such as RDSResult:MTM to client column names such
	 * as MarketValue.
	 */
	static String mapping;
	/**
	 * Passed as localFileLocation, so every adapter writes its file here.
	 */
	static File dir;
	static FakeFtpServer ftp;
	/**
	 * Kept so the upload test can look inside /out after the adapter has disconnected.
	 */
	static FileSystem ftpFiles;

	@BeforeClass
	public static void start() throws Exception {
		server = new RVTestServer();
		server.putTradeFixture();
		mapping = RequestHandlerTest.mappingFile();
		dir = Files.createTempDirectory("csv").toFile();
		ftp = new FakeFtpServer();
		// Port 0 lets the fake server pick a free port; tests read the actual port with
		// getServerControlPort after start.
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("rv", "secret", "/"));
		ftpFiles = new UnixFakeFileSystem();
		// The directory must exist before the server starts, because the FTP tests set
		// ftpFileLocation to /out.
		ftpFiles.add(new DirectoryEntry("/out"));
		ftp.setFileSystem(ftpFiles);
		ftp.start();
	}

	@AfterClass
	public static void stop() {
		ftp.stop();
		server.stop();
	}

	/**
	 * Extra arguments are read as key/value pairs and put after the defaults, so they override
	 * them; for example props("deLimiter", "|") replaces the comma. An odd count fails at extra[i
	 * + 1].
	 */
	static HashMap<String, String> props(String... extra) {
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("deLimiter", ",");
		props.put("fileName", "rows");
		props.put("fileExtension", "csv");
		// With this mask the adapter's file name gets the current year, which is the name output()
		// rebuilds.
		props.put("fileSuffixDateMask", "yyyy");
		props.put("localFileLocation", dir.getPath());
		props.put("outputDateFormatMask", "yyyyMMdd");
		props.put("mappingPropsFile", mapping);
		for (int i = 0; i < extra.length; i += 2) {
			props.put(extra[i], extra[i + 1]);
		}
		return props;
	}

	/**
	 * Builds the dataAdapter XML element for a request file: the class name, then each default
	 * prop as a child element named after its key, with the value inserted as plain text.
	 */
	static String adapter(String name) {
		StringBuilder xml = new StringBuilder("<dataAdapter><name>" + name + "</name><props>");
		for (java.util.Map.Entry<String, String> p : props().entrySet()) {
			xml.append('<').append(p.getKey()).append('>').append(p.getValue()).append("</").append(p.getKey()).append('>');
		}
		return xml.append("</props></dataAdapter>").toString();
	}

	/**
	 * Rebuilt from fileName, fileSuffixDateMask and fileExtension: "rows", then the year, then
	 * ".csv".
	 */
	static File output() {
		return new File(dir, "rows" + new SimpleDateFormat("yyyy").format(new Date()) + ".csv");
	}

	static List<String> lines() throws Exception {
		return Files.readAllLines(output().toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * JOB2 has one trade, so the file holds a header and one row. The header uses the mapped names
	 * CobDate and MarketValue, and the date is written with outputDateFormatMask yyyyMMdd.
	 */
	@Test
	public void csvAdapterWritesTheRowsOfARequestWithMappedHeadersAndDates() throws Exception {
		new RequestHandler().getPortfolioData(RequestHandlerTest.adapterRequestFile(adapter("pb.client.adapter.CSVAdapter"),
				"REPLINE", "/RV/TradeAgg", "/RV/TradeAgg", "RDSValuationJob", "ValuationJobName", "JOB2",
				"RDSValuationContext:ValidD", "RDSResult:MTM"), server.url("/RV/TradeAgg"));
		assertEquals(Arrays.asList("CobDate,MarketValue", "20100101,30.0"), lines());
	}

	/**
	 * JOB1 has two trades. The header is checked on its own, and the rows are compared as a set
	 * because their order is not fixed.
	 */
	@Test
	public void bulkCsvAdapterPagesThroughTheKeysOfABulkRequest() throws Exception {
		new RequestHandler().getPortfolioData(RequestHandlerTest.adapterRequestFile(adapter("pb.client.adapter.BulkCSVAdapter"),
				"BULKREPLINE", "/RV/TradeAgg", "/RV/TradeAgg", "RDSValuationJob", "ValuationJobName", "JOB1",
				"RDSResult:AssetId", "RDSResult:MTM"), server.url("/RV/TradeAgg"));
		List<String> lines = lines();
		assertEquals("TradeId,MarketValue", lines.get(0));
		assertEquals(new HashSet<String>(Arrays.asList("100,10.0", "101,20.0")), new HashSet<String>(lines.subList(1, lines.size())));
	}

	/**
	 * dummyColumns "1:Blank" inserts an empty column named Blank at index 1, between the first and
	 * second fields. RDSResult:Desc has no mapping, so its header keeps the field id.
	 * Long.MIN_VALUE and Long.MAX_VALUE dates, plus Double.MAX_VALUE and Integer.MAX_VALUE values,
	 * are all written as empty cells. A null is empty too, and the delimiter and newline in
	 * "a,b\nc" each become a space.
	 */
	@Test
	public void dummyColumnsUnsetValuesAndDatesFollowTheAdapterRules() throws Exception {
		CSVAdapter adapter = new CSVAdapter();
		adapter.setAdapterProps(props("dummyColumns", "1:Blank"));
		ArrayList<String> keys = new ArrayList<String>(Arrays.asList("RDSValuationContext:ValidD", "RDSResult:MTM",
				"RDSResult:Desc"));
		HashSet<Object> rows = new HashSet<Object>();
		rows.add(list(D1, Double.MAX_VALUE, "a,b\nc"));
		rows.add(list(Long.MIN_VALUE, 1.5, null));
		rows.add(list(Long.MAX_VALUE, Integer.MAX_VALUE, "x"));
		adapter.generateData(keys, rows, keys, "cookie");
		List<String> lines = lines();
		assertEquals("CobDate,Blank,MarketValue,RDSResult:Desc", lines.get(0));
		assertEquals(new HashSet<String>(Arrays.asList("20100101,,,a b c", ",,1.5,", ",,,x")), new HashSet<String>(lines.subList(1, 4)));
	}

	/**
	 * Only the configured delimiter is replaced. With "|" the pipe becomes a space, but the comma
	 * stays, since it no longer separates columns.
	 */
	@Test
	public void aValueHoldingTheDelimiterDoesNotShiftColumns() throws Exception {
		CSVAdapter adapter = new CSVAdapter();
		adapter.setAdapterProps(props("deLimiter", "|"));
		ArrayList<String> keys = new ArrayList<String>(Arrays.asList("RDSResult:MTM", "RDSResult:Desc"));
		adapter.generateData(keys, new HashSet<Object>(Arrays.asList(list(2.5, "a|b,c"))), keys, "cookie");
		assertEquals(Arrays.asList("MarketValue|RDSResult:Desc", "2.5|a b,c"), lines());
	}

	/**
	 * The wrong password makes the upload fail. generateData does not throw, and the written file
	 * stays in place with its full content.
	 */
	@Test
	public void whenTheUploadFailsTheLocalFileStays() throws Exception {
		CSVAdapter adapter = new CSVAdapter();
		adapter.setAdapterProps(props("useFtp", "true", "ftpServerName", "127.0.0.1:" + ftp.getServerControlPort(),
				"ftpUserName", "rv", "ftpPassword", "wrong", "ftpFileLocation", "/out"));
		ArrayList<String> keys = new ArrayList<String>(Arrays.asList("RDSResult:MTM"));
		adapter.generateData(keys, new HashSet<Object>(Arrays.asList(list(2.5))), keys, "cookie");
		assertEquals(Arrays.asList("MarketValue", "2.5"), lines());
	}

	/**
	 * After a successful upload the local file is gone and the remote copy holds the header and
	 * the row.
	 */
	@Test
	public void withFtpTheFileIsUploadedAndTheLocalOneRemoved() throws Exception {
		CSVAdapter adapter = new CSVAdapter();
		adapter.setAdapterProps(props("useFtp", "true", "ftpServerName", "127.0.0.1:" + ftp.getServerControlPort(),
				"ftpUserName", "rv", "ftpPassword", "secret", "ftpFileLocation", "/out"));
		ArrayList<String> keys = new ArrayList<String>(Arrays.asList("RDSResult:MTM"));
		adapter.generateData(keys, new HashSet<Object>(Arrays.asList(list(2.5))), keys, "cookie");
		assertFalse(output().exists());
		FileEntry uploaded = (FileEntry) ftpFiles.getEntry("/out/" + output().getName());
		// Carriage returns are stripped so the comparison holds whether the uploaded lines end in
		// LF or CRLF.
		assertEquals("MarketValue\n2.5\n", new String(uploaded.createInputStream().readAllBytes(), StandardCharsets.UTF_8)
				.replace("\r", ""));
	}
}
