/*
 * Runs the operations programs and tasks against one RV test server filled with trade and job
 * fixtures. JobLister runs in a separate JVM and mails to an in-process SMTP server,
 * IndexTaskLoader creates an index listed in an XML file, and PBDataPurgeTask is sent through
 * CommandTaskLoader. Index creation and the purges show up on the server after the calls return,
 * so those checks poll or wait.
 */
package pb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pb.RVTestServer.D1;
import static pb.RVTestServer.D2;
import static pb.RVTestServer.list;
import static pb.tasks.commands.BaseCommandTest.criteria;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.gemstone.gemfire.addon.command.RVCommandClient;
import com.gemstone.gemfire.cache.Region;
import com.icegreen.greenmail.util.GreenMail;

import pb.IndexNamesTask;
import pb.RVTestServer;
import pb.entities.CriteriaEntity;
import pb.entities.CriteriaGroupEntity;
import pb.entities.QueryEntity;
import pb.entities.RequestEntity;
import pb.tasks.PBDataPurgeTask;

/** The operations programs and tasks against an RV cache server. */
public class OperationsProgramsTest {

	static RVTestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new RVTestServer();
		server.putTradeFixture();
		server.putJobFixture();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static int runJobLister(String url, int smtpPort) throws Exception {
		// The SMTP port is passed to the child JVM as a system property; waitFor returns its exit
		// code.
		return RVTestServer.java("-Dmail.smtp.port=" + smtpPort, "pb.utils.programs.JobLister", url).waitFor();
	}

	@Test
	public void jobListerMailsTheJobTableAndFailsWithoutJobs() throws Exception {
		GreenMail mail = RVTestServer.mailServer();
		int port = mail.getSmtp().getPort();
		try {
			// Exit code 0 and exactly one mail for the trade region.
			assertEquals(0, runJobLister(server.url("/RV/TradeAgg"), port));
			MimeMessage[] sent = mail.getReceivedMessages();
			assertEquals(1, sent.length);
			assertEquals("Private Cache Checkout - " + server.url("/RV/TradeAgg"), sent[0].getSubject());
			String html = String.valueOf(sent[0].getContent());
			// The rows for JOB1 and JOB2 are matched as exact sequences of table cells in the HTML
			// body.
			assertTrue(html, html.contains("<td>JOB1</td><td>20100102</td><td>12</td><td>2</td>"));
			assertTrue(html, html.contains("<td>JOB2</td><td>20100101</td><td>21</td><td>2</td>"));
			// A region without jobs exits with 255 and sends nothing, so the mail count stays at
			// one.
			assertEquals(255, runJobLister(server.url("/RV/CptyAgg"), port));
			assertEquals(1, mail.getReceivedMessages().length);
		} finally {
			// Stopped even when an assertion fails, so the SMTP port is freed.
			mail.stop();
		}
	}

	@Test
	public void indexTaskLoaderCreatesTheIndexesOfItsFile() throws Exception {
		File file = File.createTempFile("index", ".xml");
		try (FileWriter w = new FileWriter(file)) {
			w.write("<cacheIndex><INDEX><INDEX_NAME>cobIdx</INDEX_NAME><INDEX_TYPE>FUNCTIONAL</INDEX_TYPE>"
					+ "<INDEX_REGION>/RV/TradeAgg</INDEX_REGION><INDEX_KEY>RDSValuationContext:ValidD</INDEX_KEY>"
					+ "<INDEX_SUBREGION>DETAILS</INDEX_SUBREGION><SERVER_ENDPOINT>127.0.0.1:" + server.port
					+ "</SERVER_ENDPOINT></INDEX></cacheIndex>");
		}
		// IndexTaskLoader reads the file path from INDEX_FILE, so the property is set before main
		// runs.
		System.setProperty("INDEX_FILE", file.getPath());
		IndexTaskLoader.main(new String[0]);
		RVCommandClient client = new RVCommandClient("/RV/TradeAgg/command", "test", "127.0.0.1:" + server.port);
		// The index may appear after main returns, so the names are polled up to 50 times at 200
		// ms, about ten seconds, before the final check.
		for (int i = 0; i < 50 && !((List) client.execute(new IndexNamesTask()).getDataObject()).contains("cobIdx"); i++) {
			Thread.sleep(200);
		}
		assertTrue(((List) client.execute(new IndexNamesTask()).getDataObject()).contains("cobIdx"));
	}

	/**
	 * Wraps the criteria in a PURGE request for /RV/TradeAgg; nothing is called on the
	 * CommandTaskLoader after it is built, so constructing it is what sends the task to the
	 * command region at the server's port.
	 */
	static void purge(CriteriaEntity... criteria) throws Exception {
		CriteriaGroupEntity group = new CriteriaGroupEntity();
		group.setCriteriaSet(new HashSet<CriteriaEntity>(Arrays.asList(criteria)));
		QueryEntity query = new QueryEntity();
		query.setCriteriaGroup(group);
		RequestEntity request = new RequestEntity();
		request.setRequestType("PURGE");
		request.setPortfolioGroupRegion("/RV/TradeAgg");
		request.setQuery(query);
		new CommandTaskLoader(new PBDataPurgeTask(request), "/RV/TradeAgg/command", "127.0.0.1:" + server.port);
	}

	@Test
	public void aPurgeWithACriterionOnNoKeyFieldRemovesNothing() throws Exception {
		// MTM is not a key field, so the purge must remove nothing; the loop checks ten times over
		// two seconds that both D2 keys of job 1 remain.
		purge(criteria("RDSValuationContext", "ValidD", 0, String.valueOf(D2)), criteria("RDSResult", "MTM", 0, "10.0"));
		for (int i = 0; i < 10; i++) {
			Thread.sleep(200);
			assertTrue(server.region("/RV/TradeAgg").keySetOnServer().containsAll(Arrays.asList(list(1L, D2, 100L), list(1L, D2, 101L))));
		}
	}

	@Test
	public void purgeTaskRemovesOneCobFromTheRegionAndItsSubregions() throws Exception {
		Region errors = server.region("/RV/TradeAgg/ERROR_DETAILS");
		// Error entries for both cob dates of asset 100 show that the purge reaches this subregion
		// but removes only the D1 one.
		errors.put(list(1L, D1, 100L), new java.util.HashMap<String, Object>());
		errors.put(list(1L, D2, 100L), new java.util.HashMap<String, Object>());
		// Targets cob D1 of job id 1 only.
		purge(criteria("RDSValuationContext", "ValidD", 0, String.valueOf(D1)), criteria("RDSValuationContext", "ValuationJobId", 0, "1"));

		Set<Object> left = null;
		// Polls for up to ten seconds until three keys remain; the D1 key of job 2 must survive
		// because its job id differs.
		for (int i = 0; i < 50; i++) {
			left = server.region("/RV/TradeAgg").keySetOnServer();
			if (left.size() == 3) break;
			Thread.sleep(200);
		}
		Set<Object> expected = new HashSet<Object>(Arrays.asList(list(1L, D2, 100L), list(1L, D2, 101L), list(2L, D1, 200L)));
		assertEquals(expected, left);
		// DETAILS must be left with the same keys as the main region.
		assertEquals(expected, server.region("/RV/TradeAgg/DETAILS").keySetOnServer());
		assertEquals(new HashSet<Object>(Arrays.asList(list(1L, D2, 100L))), errors.keySetOnServer());
	}
}
