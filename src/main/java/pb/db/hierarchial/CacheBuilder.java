/*
 * Command-line entry point that builds the aggregate cache. It loads the parent and child
 * definitions named by the AGGTEMP and CHILD_AGGTEMP system properties and checks that every
 * parent object field also exists in the child. It then connects to the distributed system,
 * creates the cache, and runs RVCqHCache on its own thread, waiting for it before closing the
 * cache and disconnecting.
 */
package pb.db.hierarchial;

import com.citi.rds.model.EntityRegisterHelper;
import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.distributed.DistributedSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import pb.db.cqseed.RVCqHCache;
import pb.utils.PBCacheEntityRegisterHelper;
import pb.utils.PBHelper;

/**
 * Use this classes main to work with aggregate cache
 * use xml file to specify table structure for the cache
 *
 */
public class CacheBuilder {
  static Logger log = Logger.getLogger(CacheBuilder.class.getName());

  public CacheBuilder() {
  }

  public static void main(String args[]) throws Exception {
	String defFile=System.getProperty("AGGTEMP");
	String cDefFile=System.getProperty("CHILD_AGGTEMP");
	log.info("Parent Definition File="+defFile);
	log.info("Child Definition File="+cDefFile);
	new EntityRegisterHelper().registerClassIds();
	new PBCacheEntityRegisterHelper().registerAll();
    //check if parent table fields are present in child table
    Properties pProps = PBHelper.getCacheDefinitionProps(defFile, false);
    Properties cProps = PBHelper.getCacheDefinitionProps(cDefFile, true);
    List<String> objList = new ArrayList<String>(Arrays.asList(pProps.getProperty("objFields").split(",")));
    List<String> cObjList = new ArrayList<String>(Arrays.asList(cProps.getProperty("objFields").split(",")));
    // Returns before connecting if any parent field is missing from the child, so no cache is
    // created in that case.
    for(String obj:objList){
    	if(!cObjList.contains(obj)){
    		//not all parent fields present in c
    		log.info("Field "+pProps.getProperty("Region")+":"+obj+" is missing from "+cProps.getProperty("Region")+". Operation aborted!!");
    		return;
    	}
    }

    // distributed system properties
    Properties props = new Properties();
    props.setProperty("name", "CacheBuilder");
    // The cache XML is the parent definition's cache-xml-file resolved under the XMLLOCATION
    // directory; mcast-port 0 turns off multicast discovery.
    props.setProperty("cache-xml-file", System.getProperty("XMLLOCATION")
        + File.separatorChar + pProps.getProperty("cache-xml-file"));
    props.setProperty("mcast-port", "0");
    log
        .info("\nConnecting to the distributed system and creating the cache.");
    DistributedSystem ds = DistributedSystem.connect(props);
    Cache cache = CacheFactory.create(ds);

    // start
    Thread t = new Thread(new RVCqHCache(pProps, cProps));
    t.start();
    t.join();
    cache.close();
    ds.disconnect();

    // shut down
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        log.info("\nClosing the cache and disconnecting.");
        cache.close();
        ds.disconnect();
      }
    });
  }
}
