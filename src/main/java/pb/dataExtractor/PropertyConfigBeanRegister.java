package pb.dataExtractor;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

public class PropertyConfigBeanRegister
{

	public static void main(String args[]) throws Exception
	{
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		JMXServer jmxServer = new JMXServer("server_name");
		jmxServer.regsiterMBean("pb.dataExtractor", "DataExtractor", new PropertyConfig());
		System.out.println("Waiting for incoming requests...");

	}

}
