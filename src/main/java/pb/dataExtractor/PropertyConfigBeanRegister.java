/*
 * Registers a PropertyConfig with a JMXServer under domain "pb.dataExtractor" and name
 * "DataExtractor", then returns from main.
 */
package pb.dataExtractor;

public class PropertyConfigBeanRegister
{

	public static void main(String args[]) throws Exception
	{
		JMXServer jmxServer = new JMXServer("server_name");
		jmxServer.registerMBean("pb.dataExtractor", "DataExtractor", new PropertyConfig());
		System.out.println("Waiting for incoming requests...");

	}

}
