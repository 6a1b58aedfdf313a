/*
 * Builds a Properties object from a name, reading a file at that path if one exists and otherwise
 * a class-path resource. It logs each load it completes.
 */
package pb.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertiesUtil {

	static Logger log = Logger.getLogger(PropertiesUtil.class.getName());

	/** Loads a properties file from its path, or else from the class path. */
	public static Properties loadProperties(String name) throws IOException {
		Properties props = new Properties();
		InputStream in;
		// isFile is false for directories and missing paths, so both go to the class-path lookup.
		if (new java.io.File(name).isFile()) {
			in = new FileInputStream(name);
		} else {
			in = PropertiesUtil.class.getClassLoader().getResourceAsStream(name);
			if (in == null) {
				throw new IOException(name + " cannot be found as a file or in classpath");
			}
		}
		try {
			props.load(in);
		} finally {
			in.close();
		}
		log.debug("Loaded " + name);
		return props;
	}
}
