/*
 * Builds the HTML bodies and the subject line for status emails about cache loads and command
 * tasks. The close-of-business date comes from the valuation context's valid date: it is formatted
 * in GMT as yyyyMMdd, then reparsed and printed as yyyy/MM/dd. The region label is looked up in
 * GlobalProperties under the region key, falling back to the key itself. The batch name, job name
 * and RDS alias come from system properties.
 */
package pb.utils;

import com.citi.rds.model.risk.RDSValuationContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailHelper {
	
    private static final Log logger = LogFactory.getLog(MailHelper.class);

	/**
	 * Returns an HTML table of region, context id, environment alias, date, batch, job, elapsed
	 * time, RDSI, status and key count; each generated string is also printed to stdout.
	 */
	public static String generateHTMLText(String regionKey, long timeTaken,
			RDSValuationContext context, String myStatus, int recCount, String jobName) {

		SimpleDateFormat dfm = new SimpleDateFormat("yyyyMMdd");
		dfm.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Formatting in GMT fixes the calendar day of getValidD regardless of the host time zone.
		String cobDateFormatted = dfm.format(new Date(context.getValidD()));
		String batchName = System.getProperty("BATCHNAME");
		String rdsi = Long.toString(context.getRDSI());
		String rdsAliasKey=System.getProperty("RDS_ALIAS_KEY");
		String htmlText = "<h2><b><u><center>RVService System Message</center></u></b></h2>"
				+ "<center><table border=4 CELLSPACING=2 width=50%>";
		htmlText += "<tr><td>Cache Loaded for Region</td><td><b>"
				+  GlobalProperties.getProperty(regionKey,regionKey)
				+ "</b></center></td></tr>";
		htmlText+="<tr><td>Valuation Context Ext Id</td><td><b>" + context.getValuationContextExtId()
				+ "</b></center></td></tr>";
		htmlText+="<tr><td>Mars Environment</td><td><b>" + rdsAliasKey
				+ "</b></center></td></tr>";
		
		SimpleDateFormat df1 = new SimpleDateFormat(
				"yyyyMMdd", new Locale("en", "US"));  
		 SimpleDateFormat df2 = new SimpleDateFormat(
				"yyyy/MM/dd", new Locale("en", "US"));  	
	    try {
	    	String d1=cobDateFormatted.trim();
	    	// Parse and format use the same default time zone, so only the separators change. A
	    	// ParseException leaves the yyyyMMdd form in place.
	    	String d2= df2.format(df1.parse(d1));
			System.out.println("cobDate [" + d2 +"]");
		cobDateFormatted = d2;        
	    } catch (ParseException e) {  
	        e.printStackTrace();  
	    }  	    
		// timeTaken is in milliseconds: 3,725,000 gives 1 hour, 2 minutes and 5 seconds, shown as
		// "1:2:5 sec" with no zero padding.
		int seconds = (int) (timeTaken / 1000) % 60;
		int minutes = (int) ((timeTaken / (1000 * 60)) % 60);
		int hours = (int) (timeTaken / (3600 * 1000));
		htmlText+="<tr><td>COBDATE</td><td><b>" + cobDateFormatted+ "</b></center></td></tr>";
		htmlText += "<tr><td>BATCHNAME</td><td><b>" + batchName
				+ "</b></center></td></tr>";
		htmlText += "<tr><td>JOBNAME</td><td><b>" + jobName
				+ "</b></center></td></tr>";
		htmlText += "<tr><td>TIME</td><td><b>" + hours + ":"
				+ minutes + ":" + seconds + " sec" + "</b></center></td></tr>";
		htmlText += "<tr><td>RDSI</td><td><b>" + rdsi
				+ "</b></center></td></tr>";
		htmlText += "<tr><td>Status</td><td><b>" + myStatus
				+ "</b></center></td></tr>";
		htmlText += "<tr><td>Key Count</td><td><b>" + recCount
				+ "</b></center></td></tr>";		
		htmlText += "</table></center>";
		System.out.println("HTML TEXT =" + htmlText);
		return htmlText;
	}

	/**
	 * Returns a one-row HTML table naming the command task that was loaded.
	 */
	public static String generatePBTaskHTMLText(String pbTaskName) {
		String htmlText = "<h2><b><u><center>PBService System Message</center></u></b></h2>"
				+ "<center><table border=4 CELLSPACING=2 width=50%>";
			htmlText += "<tr><td><center>Command Task Loaded for : <b>"
				+ pbTaskName + "</b></center></td></tr>";    		
		htmlText += "</table></center>";
		System.out.println("HTML TEXT =" + htmlText);
		return htmlText;
	}
	
	
	
	// returns [JOBNAME][REGION][yyyy/MM/dd][STATUS], followed by [count] when the count is positive
	     
	public static String generateSubjectText(String regionKey,
			long timeTaken,RDSValuationContext context, String myStatus, int recCount) {
		
		// Stays empty if the date cannot be reparsed, so callers then get "" as the subject.
		String subject = "";		
		
		try {
			
		SimpleDateFormat dfm = new SimpleDateFormat("yyyyMMdd");
		dfm.setTimeZone(TimeZone.getTimeZone("GMT"));
		String cobDate = dfm.format(new Date(context.getValidD()));
		String jobName = System.getProperty("JOBNAME");
		// JOBNAME takes priority, then BATCHNAME, then the empty string, so the first bracket may
		// be "[]".
		if (null == jobName) {
			jobName = System.getProperty("BATCHNAME", "");
		}
		String regionName = GlobalProperties.getProperty(regionKey,regionKey);    


	    SimpleDateFormat dfsrc = new SimpleDateFormat(
		"yyyyMMdd", new Locale("en", "US"));  
	 SimpleDateFormat dfdest = new SimpleDateFormat(
		"yyyy/MM/dd", new Locale("en", "US"));  

		
		String cobDateF = dfdest.format(dfsrc.parse(cobDate.trim()));
		System.out.println("cobDate [" + cobDateF +"]");
		
		// A count of zero or less drops the final count bracket.
		if (recCount > 0 ) {
			subject = "[" + jobName.toUpperCase() + "]" + "[" + regionName.toUpperCase() + "]"
			 + "[" + cobDateF + "]" + "["+ myStatus.toUpperCase() + "]"
			 + "[" + recCount + "]";
						
		} else {	
			subject = "[" + jobName.toUpperCase() + "]" + "[" + regionName.toUpperCase() + "]"
				 + "[" + cobDateF + "]" + "["+ myStatus.toUpperCase() + "]";
		}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return subject;

	}

}
