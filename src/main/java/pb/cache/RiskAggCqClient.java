/*
 * Starts a cache client. It puts the database URL, user name and password from the first three
 * arguments into system properties and registers the entity class ids. It loads the cache
 * definition named by the aggTemplate system property and connects with a cache XML file under
 * XMLLOCATION. It then runs an AggregateCacheBulkPC thread to completion and waits for a line on
 * standard input before closing the cache and disconnecting.
 */
package pb.cache;

import com.citi.rds.model.EntityRegisterHelper;
import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.distributed.DistributedSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

import pb.utils.PBCacheEntityRegisterHelper;
import pb.utils.PBHelper;

public class RiskAggCqClient {
	static Logger log = Logger.getLogger(RiskAggCqClient.class.getName());

	public static void main(String[] args) throws Exception {
		// Needs at least three arguments; fewer throw ArrayIndexOutOfBoundsException before
		// anything connects.
		System.setProperty("DB_URL",args[0]);
		System.setProperty("DB_USERNAME",args[1]);
		System.setProperty("DB_PASSWD",args[2]);
		new EntityRegisterHelper().registerClassIds();
		new PBCacheEntityRegisterHelper().registerAll();
		Properties props = PBHelper.getCacheDefinitionProps(System.getProperty("aggTemplate"),false);
		PBHelper.init(props);
	    Properties systemprops = new Properties();
	    
	    systemprops.setProperty("name", "RiskAggClient");
	    systemprops.setProperty("cache-xml-file", System.getProperty("XMLLOCATION")+File.separatorChar+props.getProperty("cache-xml-file"));
	    log.info("\nConnecting to the distributed system and creating the cache.");
	    DistributedSystem ds = DistributedSystem.connect(systemprops);
		final Cache cache = CacheFactory.create(ds);
		Thread cqClient = new Thread(new AggregateCacheBulkPC(props));
		cqClient.start();
		cqClient.join();
		
	    // The hook is registered only after the bulk thread finishes, so it also closes the cache
	    // when the process ends before Enter is read.
	    Runtime.getRuntime().addShutdownHook(new Thread() {
	        public void run() {
	            log.info("\nClosing the cache and disconnecting.");
	            cache.close();
	            ds.disconnect();
	        }
		});
	    BufferedReader stdinReader = new BufferedReader(new InputStreamReader(System.in));
		stdinReader.readLine();
		cache.close();
		ds.disconnect();
	    
	}
	
}
