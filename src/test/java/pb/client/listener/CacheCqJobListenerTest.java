/*
 * Checks that CacheCqJobListener passes each new job to its JobAvailableEvent only once. The
 * listener starts on a daemon thread so the test thread can go on writing JOB_DETAILS. The daemon
 * flag also means the listener thread cannot keep the JVM running. JOB3 is put twice with the same
 * content, and JOB1 is rewritten with a new third batch. The test expects exactly two events: JOB3
 * with batch 31, then JOB1 with its newest batch 13.
 */
package pb.client.listener;

import static org.junit.Assert.assertEquals;
import static pb.RVTestServer.D1;
import static pb.RVTestServer.D2;
import static pb.RVTestServer.context;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.Test;

import pb.RVTestServer;
import pb.client.adapter.CacheJob;
import pb.client.listener.cq.CacheCqJobListener;

public class CacheCqJobListenerTest {

	@Test
	public void eachNewJobIsAnnouncedOnce() throws Exception {
		RVTestServer server = new RVTestServer();
		try {
			server.putJobFixture();
			final List<CacheJob> jobs = new ArrayList<CacheJob>();
			final CacheCqJobListener listener = new CacheCqJobListener(new JobAvailableEvent() {
				public void newJobAvailable(CacheJob job) {
					synchronized (jobs) {
						jobs.add(job);
					}
				}
			});
			final Properties props = new Properties();
			props.setProperty("server", server.url("/RV/TradeAgg"));
			Thread thread = new Thread(new Runnable() {
				public void run() {
					listener.start(props);
				}
			});
			thread.setDaemon(true);
			thread.start();
			Thread.sleep(3000);

			TreeMap<Long, Object> job3 = new TreeMap<Long, Object>();
			job3.put(D1, context(31L, D1, D1 + 5000));
			server.region("/RV/TradeAgg/JOB_DETAILS").put("JOB3", job3);
			// The repeated put must not produce a second JOB3 event.
			server.region("/RV/TradeAgg/JOB_DETAILS").put("JOB3", job3);
			TreeMap<Long, Object> job1 = new TreeMap<Long, Object>();
			job1.put(D1, context(11L, D1, D1 + 1000));
			job1.put(D2, context(12L, D2, D2 + 1000));
			job1.put(D2 + 86400000L, context(13L, D2 + 86400000L, D2 + 86401000L));
			server.region("/RV/TradeAgg/JOB_DETAILS").put("JOB1", job1);
			for (int i = 0; i < 50 && jobs.size() < 2; i++) {
				Thread.sleep(200);
			}
			// Waits beyond the first two events so a late duplicate would still make the count
			// fail.
			Thread.sleep(1000);
			synchronized (jobs) {
				assertEquals(2, jobs.size());
				assertEquals("JOB3", jobs.get(0).getJobName());
				assertEquals(Long.valueOf(31L), jobs.get(0).getBatchId());
				assertEquals("JOB1", jobs.get(1).getJobName());
				assertEquals(Long.valueOf(13L), jobs.get(1).getBatchId());
			}
		} finally {
			server.stop();
		}
	}
}
