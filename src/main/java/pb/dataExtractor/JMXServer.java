/*
 * Its constructor starts an RMI registry and a JMX connector server over the platform MBean
 * server. Callers then register MBeans on that same server.
 */
package pb.dataExtractor;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * A JMX connector server on 127.0.0.1, at service:jmx:rmi:///jndi/rmi://127.0.0.1:&lt;JMX_PORT&gt;/&lt;serverName&gt;
 * (system property JMX_PORT, default 9999); clients log in through JMXDTIAuthenticator.
 */
public class JMXServer {

	static Logger log = Logger.getLogger(JMXServer.class.getName());

	private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

	public JMXServer(String serverName) throws Exception {
		int port = Integer.getInteger("JMX_PORT", 9999);
		// Makes the RMI stubs handed to clients point at the loopback address.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// The registry is created rather than looked up, so a second registry on the same port in
		// this JVM, or a port already taken, makes the constructor throw.
		LocateRegistry.createRegistry(port);
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(JMXConnectorServer.AUTHENTICATOR, new JMXDTIAuthenticator());
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/" + serverName);
		JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer).start();
		log.info("JMX server at " + url);
	}

	/** Registers the MBean as &lt;domain&gt;:type=&lt;name&gt;. */
	public void registerMBean(String domain, String name, Object mbean) throws Exception {
		// A domain and name that are already registered make the MBean server throw.
		mbeanServer.registerMBean(mbean, new ObjectName(domain + ":type=" + name));
	}
}
