/*
 * Holds one process-wide Properties set, loaded once when the class initialises and read or
 * changed through static methods. If the file cannot be loaded, it falls back to an empty set so
 * calls never meet a null. It always stores the local host name under server.name, replacing any
 * value read from the file.
 */
package pb.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GlobalProperties {

    private static final Log log = LogFactory.getLog(GlobalProperties.class);
    
    private static final String PROP_FILE = "global.properties";
    
    private static Properties globalProp;

    static {
        try {
            // Loaded through PropertiesUtil; an IOException leaves the empty replacement below, so
            // later lookups return null or the given default.
            globalProp = PropertiesUtil.loadProperties(PROP_FILE);
        } catch (IOException e) {
            log.error("GlobalProperties file " + PROP_FILE +
                    "cannot be found in classpath. " +
                    "This may lead to problems in Runtime.");
            globalProp = new Properties();
        }
        
        try {
            // If the host cannot be resolved, the error is logged and server.name keeps whatever
            // the file provided, if anything.
            String hostName = InetAddress.getLocalHost().getHostName();
            globalProp.setProperty("server.name", hostName);
        } catch (UnknownHostException e) {
            log.error("Cannot get the ip address where server is running", e);
        }
    }

    private GlobalProperties() {
    }
    
    public static String getProperty(String key) {
        return globalProp.getProperty(key);
    }
    
    public static String getProperty(String key, String defaultValue) {
        return globalProp.getProperty(key, defaultValue);
    }
    
    public static boolean containsKey(String key) {
        return globalProp.containsKey(key);
    }
    
    public static boolean containsValue(String value) {
        return globalProp.containsValue(value);
    }
  
    /**
     * Changes are seen by every caller in the process. The previous value is returned, or null if
     * the key had none.
     */
    public static String setProperty(String key, String value) {
        return (String) globalProp.setProperty(key, value);
    }
    
    public static String removeProperty(String key) {
        return (String) globalProp.remove(key);
    }
    
}
