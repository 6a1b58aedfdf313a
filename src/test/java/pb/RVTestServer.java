package pb;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;

import com.citi.rds.model.risk.RDSValuationContextImpl;

import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;
import com.gemstone.gemfire.cache.client.PoolManager;

/**
 * Test support: an RV cache server started as its users start it (Geode's ServerLauncher
 * with the project's rv-server-cache.xml) in its own JVM, and client regions on it.
 */
public class RVTestServer {

	/**
	 * D2 is D1 plus 86400000 ms, one day later.
	 */
	public static final long D1 = 1262304000000L, D2 = 1262390400000L;

	public final int port;
	private final Process process;

	public RVTestServer(String... jvmArgs) throws Exception {
		// The port is chosen before launch, so the client pool and clientXml know it.
		port = freePort();
		// Each server gets its own working directory, so the files and out.log of two servers
		// never mix.
		File dir = Files.createTempDirectory("rvserver").toFile();
		// When Surefire sets its own property, it holds the full test class path; otherwise the
		// JVM's own class path is used.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"--add-opens=java.base/java.util=ALL-UNNAMED", "--add-opens=java.base/java.lang=ALL-UNNAMED",
				"-Dgemfire.cache-xml-file=rv-server-cache.xml", "-Dgemfire.mcast-port=0"));
		// Caller arguments follow the defaults, so a caller's -D of the same name overrides them.
		cmd.addAll(java.util.Arrays.asList(jvmArgs));
		cmd.addAll(java.util.Arrays.asList("com.gemstone.gemfire.distributed.ServerLauncher", "start", "rv",
				"--server-bind-address=127.0.0.1", "--server-port=" + port));
		process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.log")).start();
		// The server counts as ready once its port accepts a connection. It waits up to 60 s,
		// checking every 300 ms, and gives up early if the process has exited.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end || !process.isAlive()) {
					// dir holds out.log with the server's console output.
					throw new IllegalStateException("server did not start, see " + dir);
				}
				Thread.sleep(300);
			}
		}
	}

	/** An SMTP server on a free port of 127.0.0.1, started. */
	public static com.icegreen.greenmail.util.GreenMail mailServer() throws Exception {
		com.icegreen.greenmail.util.GreenMail mail = new com.icegreen.greenmail.util.GreenMail(
				new com.icegreen.greenmail.util.ServerSetup(freePort(), "127.0.0.1", "smtp"));
		mail.start();
		return mail;
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts a program of the project as its users start it, its output in a file beside it. */
	public static Process java(String... args) throws Exception {
		// The temp log file is not returned; callers who need the output use the other overload.
		return java(File.createTempFile("program", ".log"), args);
	}

	/** Starts a program of the project as its users start it, its output in the given file. */
	public static Process java(File log, String... args) throws Exception {
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		cmd.addAll(java.util.Arrays.asList(args));
		// stdin reads from /dev/null, so the program sees end of input at once.
		// TradeAggregationTest relies on this to end the loader. The path works on Unix only.
		return new ProcessBuilder(cmd).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
				.redirectErrorStream(true).redirectOutput(log).start();
	}

	/** The client cache.xml files, pointing at this server. */
	public File clientXml() throws Exception {
		File dir = Files.createTempDirectory("xml").toFile();
		for (File xml : new File("src/main/resources/client").listFiles()) {
			// Every "40404" in the shipped client files becomes this server's port.
			String text = new String(Files.readAllBytes(xml.toPath())).replace("40404", String.valueOf(port));
			Files.write(new File(dir, xml.getName()).toPath(), text.getBytes());
		}
		return dir;
	}

	public String url(String region) {
		return "127.0.0.1:" + port + region;
	}

	/** A client region on this server, for a test to put rows in as a loader would. */
	public Region region(String path) {
		// One pool per server port in this JVM, made on first use and then reused.
		String pool = "test-" + port;
		if (PoolManager.find(pool) == null) {
			// Makes sure this JVM's cache exists before the pool is made.
			RegionUtil.getCache();
			PoolManager.createFactory().addServer("127.0.0.1", port).create(pool);
		}
		Properties props = new Properties();
		props.setProperty("pool-name", pool);
		// Ancestors are made top-down first: "/RV/TradeAgg/DETAILS" makes "/RV" and then
		// "/RV/TradeAgg". Starting the search at index 1 skips the leading slash.
		for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
			// EMPTY keeps nothing locally, so every get and put goes to the server.
			RegionUtil.getRegion(path.substring(0, i), Scope.LOCAL, DataPolicy.EMPTY, props);
		}
		return RegionUtil.getRegion(path, Scope.LOCAL, DataPolicy.EMPTY, props);
	}

	public void stop() {
		// Sends the termination signal without waiting for the process to exit.
		process.destroy();
	}

	public static ArrayList<Object> list(Object... values) {
		return new ArrayList<Object>(Arrays.asList(values));
	}

	/** A trade row, keyed by its natural key [job id, COB, asset id], and its DETAILS row. */
	public void putTrade(String job, long jobId, long cob, long assetId, String crcy, double mtm) {
		// Both rows share this key; the DETAILS row is the trade row without MTM.
		ArrayList<Object> natKey = list(jobId, cob, assetId);
		region("/RV/TradeAgg").put(natKey, list(job, jobId, cob, assetId, crcy, mtm));
		region("/RV/TradeAgg/DETAILS").put(natKey, list(job, jobId, cob, assetId, crcy));
	}

	/** Trade rows of two jobs, JOB1 with two COBs (D1, D2) and JOB2 with one, and their definition. */
	public void putTradeFixture() {
		Region def = region("/RV/TradeAgg/DEFINITION");
		// FIELDTYPE gives one type per OBJFIELDS entry, in the same order; NATFIELDTYPE does the
		// same for NATFIELDS.
		def.put("OBJFIELDS", list("RDSValuationJob:ValuationJobName", "RDSValuationContext:ValuationJobId",
				"RDSValuationContext:ValidD", "RDSResult:AssetId", "RDSCDSContract:IssCrcyC", "RDSResult:MTM"));
		def.put("KEYFIELDS", list("RDSValuationJob:ValuationJobName", "RDSValuationContext:ValuationJobId",
				"RDSValuationContext:ValidD", "RDSResult:AssetId", "RDSCDSContract:IssCrcyC"));
		def.put("NATFIELDS", list("RDSValuationContext:ValuationJobId", "RDSValuationContext:ValidD", "RDSResult:AssetId"));
		def.put("FIELDTYPE", list("string", "long", "long", "long", "string", "double"));
		def.put("NATFIELDTYPE", list("long", "long", "long"));
		// MTM per job and COB: JOB1 D1 = 1.0 + 2.0 = 3.0, JOB1 D2 = 10.0 + 20.0 = 30.0, JOB2 D1 =
		// 30.0 in EUR.
		putTrade("JOB1", 1L, D1, 100L, "USD", 1.0);
		putTrade("JOB1", 1L, D1, 101L, "USD", 2.0);
		putTrade("JOB1", 1L, D2, 100L, "USD", 10.0);
		putTrade("JOB1", 1L, D2, 101L, "USD", 20.0);
		putTrade("JOB2", 2L, D1, 200L, "EUR", 30.0);
	}

	public static RDSValuationContextImpl context(long rdsi, long cob, long asOf) throws Exception {
		RDSValuationContextImpl ctx = new RDSValuationContextImpl();
		set(ctx, "RDSI", rdsi);
		set(ctx, "ValidD", cob);
		set(ctx, "AsOfD", asOf);
		set(ctx, "AssetCount", 2);
		return ctx;
	}

	/** JOB_DETAILS of the trade fixture: JOB1 runs 11 (D1) and 12 (D2), JOB2 run 21 (D1). */
	public void putJobFixture() throws Exception {
		TreeMap<Long, Object> job1 = new TreeMap<Long, Object>();
		// Keyed by COB; AsOfD is 1000 ms after COB for JOB1 and 2000 ms after for JOB2.
		job1.put(D1, context(11L, D1, D1 + 1000));
		job1.put(D2, context(12L, D2, D2 + 1000));
		TreeMap<Long, Object> job2 = new TreeMap<Long, Object>();
		job2.put(D1, context(21L, D1, D1 + 2000));
		region("/RV/TradeAgg/JOB_DETAILS").put("JOB1", job1);
		region("/RV/TradeAgg/JOB_DETAILS").put("JOB2", job2);
	}

	/** Sets a field of an object that has no setter, as the RDS loader fills its beans. */
	public static <T> T set(T target, String name, Object value) throws Exception {
		// The search starts at the runtime class and climbs, so private fields inherited from
		// superclasses are found. The nearest declaring class wins.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(target, value);
				return target;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Reached only when no class up to Object declares the name.
		throw new NoSuchFieldException(name);
	}
}
