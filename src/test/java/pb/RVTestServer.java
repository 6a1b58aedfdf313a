package pb;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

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

	public final int port;
	private final Process process;

	public RVTestServer(String... jvmArgs) throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File dir = Files.createTempDirectory("rvserver").toFile();
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"-Dgemfire.cache-xml-file=rv-server-cache.xml", "-Dgemfire.mcast-port=0"));
		cmd.addAll(java.util.Arrays.asList(jvmArgs));
		cmd.addAll(java.util.Arrays.asList("com.gemstone.gemfire.distributed.ServerLauncher", "start", "rv",
				"--server-bind-address=127.0.0.1", "--server-port=" + port));
		process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.log")).start();
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end || !process.isAlive()) {
					throw new IllegalStateException("server did not start, see " + dir);
				}
				Thread.sleep(300);
			}
		}
	}

	public String url(String region) {
		return "127.0.0.1:" + port + region;
	}

	/** A client region on this server, for a test to put rows in as a loader would. */
	public Region region(String path) {
		String pool = "test-" + port;
		if (PoolManager.find(pool) == null) {
			RegionUtil.getCache();
			PoolManager.createFactory().addServer("127.0.0.1", port).create(pool);
		}
		Properties props = new Properties();
		props.setProperty("pool-name", pool);
		for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
			RegionUtil.getRegion(path.substring(0, i), Scope.LOCAL, DataPolicy.EMPTY, props);
		}
		return RegionUtil.getRegion(path, Scope.LOCAL, DataPolicy.EMPTY, props);
	}

	public void stop() {
		process.destroy();
	}

	/** Sets a field of an object that has no setter, as the RDS loader fills its beans. */
	public static <T> T set(T target, String name, Object value) throws Exception {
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
		throw new NoSuchFieldException(name);
	}
}
