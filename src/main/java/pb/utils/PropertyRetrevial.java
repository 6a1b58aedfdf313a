/*
 * Command-line tool that copies files from a configuration service into a local directory. main
 * needs five arguments, parses the type number and calls retrieveProperties, which loads the
 * service settings from gfi-configuration.xml under the given config path. For the DOC type, the
 * named document is saved, and each of its lines is then fetched as a further file into the same
 * directory, after resolveInside checks that the name stays inside it. A failure on one listed
 * file is reported and the loop moves on, while other failures are printed and rethrown to main.
 */
package pb.utils;

import gfinet.config.GFIConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertyRetrevial 
{
	private static final Log log = LogFactory.getLog(PropertyRetrevial.class);
	
  public static final int DOC = 0;
	public static final int SET = 1;
	public static final int ALIAS = 2;
	/**
	 * Lists the five positional arguments in the order main reads them from args[0] to args[4].
	 */
	public static final String usage = "java Workspace Name, Type(0-DOC, 1-SET, 2-ALIAS), Name, Location, ConfigPath";

	/**
	 * Both paths are made canonical before comparing, so "..", "." and symbolic links are
	 * resolved. For example, with location "/data" and fName "../etc/x", the target becomes
	 * "/etc/x", which does not start with "/data/", so the call throws.
	 */
	private static File resolveInside(String location, String fName) throws IOException
	{
		String base = new File(location + File.separatorChar).getCanonicalPath();
		File target = new File(location + File.separatorChar + fName);
		// The trailing separator stops a sibling such as "/data2/x" from matching base "/data".
		// The check for an existing separator covers a root base, whose canonical form already
		// ends with one.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.getCanonicalPath().startsWith(prefix))
			throw new IOException("File " + fName + " is outside " + location);
		return target;
	}

	private synchronized void retrieveProperties(String workspace, int type, String name, String location, String configPath) throws Exception 
	{
		try 
			{
				GFIConfiguration configuration;
				
				configuration = GFIConfiguration.getInstance(new File(configPath  + File.separatorChar + "gfi-configuration.xml").toURL());
				
				// Exiting with status 1 ends the JVM here, so neither a switch branch nor main's
				// completion message runs.
				if(configuration==null)
				{
					System.out.println("Config is null!");
					System.exit(1);
				}
				
				switch(type)
				{
				case DOC:
					// The named document lists further files to fetch, one per line
					ArrayList<String> fileArrayList = new ArrayList<String>();
					URL[] documentUrl= configuration.getDocumentURL_WS(workspace, name);
					// Only the first URL returned for the name is read.
					BufferedReader in = new BufferedReader(new InputStreamReader (documentUrl[0].openStream()));
					FileWriter outputStream = new FileWriter(location + File.separatorChar + name);
					BufferedWriter out = new BufferedWriter(outputStream);
					String str;
					// readLine drops the line terminators, so the saved copy always ends lines
					// with "\n", and each line also becomes a file name to fetch below.
					while((str = in.readLine())!= null){
						out.write(str);
						out.write("\n");
						fileArrayList.add(str);
					}
					out.close();
					
				for(String fName:fileArrayList){
					try{
						// A name that escapes location throws here and lands in the per-file
						// catch, so it is reported the same way as a missing file.
						File targetFile = resolveInside(location, fName);
						
						// This is a substring test anywhere in the name, so a name like
						// "jarlist.txt" also takes the binary path.
						if(fName.contains("zip") || fName.contains("jar")){
							System.out.println("File Name : " + fName);
							documentUrl= configuration.getDocumentURL_WS(workspace, fName);
							// Archives are copied as raw bytes in 8192-byte chunks, because
							// decoding them into lines would corrupt the data.
							BufferedInputStream bufferedInputStream = new BufferedInputStream(documentUrl[0].openStream());
							OutputStream outStream = new BufferedOutputStream(new FileOutputStream(targetFile));
							byte buffer[] = new byte[8192];
							int count = 0;
							while ((count = bufferedInputStream.read(buffer)) != -1) {
									outStream.write(buffer, 0, count);
								}
						
							bufferedInputStream.close();
							outStream.close();
					
						}
						else{
								documentUrl= configuration.getDocumentURL_WS(workspace, fName);
								in = new BufferedReader(new InputStreamReader (documentUrl[0].openStream()));
								outputStream = new FileWriter(targetFile);
								out = new BufferedWriter(outputStream);
								while((str = in.readLine())!= null){
									out.write(str);
									out.write("\n");
								}
								out.close();
			
							}
							System.out.println("File " + fName + " Downloaded from Config Service");
					}catch(Exception e){
						// Any exception while fetching or writing one listed file ends up here and
						// the loop goes on to the next name, so one bad entry does not stop the
						// rest.
						System.out.println("File " + fName + " Does Not exist in Config Service");
						System.out.println("File " + fName + " Does Not exist in Config Service");
					}
				}
					break;
				case SET:
					System.out.println("SET");
					break;
				case ALIAS:
					System.out.println("ALIAS");
					break;
				default:
					System.err.println("Unknow option");
					System.out.println(usage);
					log.info(usage);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace(System.out);
				// The trace goes to stdout first, and after the rethrow main's catch prints it a
				// second time.
				throw e;
			}
		}
	
	public static void main(String[] args) 
	{
		// When fewer than five arguments are given, only the usage line is printed and the exit
		// status is 0.
		if (args.length < 5)
		{
			System.out.println(usage);
			System.exit(0);
		}
		
		String workspace = args[0], type = args[1], name = args[2], location = args[3], configPath = args[4];
		System.out.println("workspace[" + workspace + "]");
		System.out.println("type[" + type + "]");
		System.out.println("fileName[" + name + "]");
		System.out.println("location[" + location + "]");
		System.out.println("configPath[" + configPath + "]");
		
		// A type that is not a number throws NumberFormatException here, outside the try, before
		// any retrieval starts.
		int typeValue = Integer.parseInt(type);
		PropertyRetrevial property = new PropertyRetrevial();

		try
		{
			property.retrieveProperties(workspace,typeValue,name,location,configPath);
			System.out.println("File Retreival from Config Service COMPLETE");
		}
		catch (Exception e) 
		{
		  e.printStackTrace();
		}
	}
}
