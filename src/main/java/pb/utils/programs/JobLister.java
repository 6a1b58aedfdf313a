/*
 * Queries a cache server for its available jobs and mails them as an HTML table with one row per
 * job. Jobs that have no assets are highlighted in red.
 */
package pb.utils.programs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import pb.client.RequestHandler;
import pb.client.adapter.CacheJob;
import pb.utils.MailUtil;

/*
 * Lists the cache jobs available on the given server and mails them as an HTML table.
 */

public class JobLister {
  
  /**
   * The Windows check in the static block below is run once when the class loads.
   */
  static String FILE_NAME = "tempmapping.props";
  static String format = "yyyyMMdd";

  static{
    // On any other OS the file goes under /tmp, with the current milliseconds as a prefix so
    // separate runs do not collide. On Windows it stays relative to the working directory.
    if((System.getProperty("os.name").toLowerCase()).indexOf("win") == -1)
      FILE_NAME = "/tmp/"+System.currentTimeMillis()+FILE_NAME;
  }
  
  public static void main(String[] args){
    if(args.length < 1){
      printUsageAndExit();
    }
    
    RequestHandler handler = new RequestHandler();
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    // COB dates are epoch milliseconds, and formatting them in GMT keeps the yyyyMMdd day the same
    // whatever the host's time zone.
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        
    List<CacheJob> jobs = handler.getAvailableCacheJobs(args[0]);
    // With no jobs, no mail is sent and the exit status is -1.
    if(jobs == null || jobs.size() < 1) System.exit(-1);
    
    StringBuilder b = new StringBuilder();
    b.append("<h2><b><u><center>Private Cache Checkout Message" +
    		"</center></u></b></h2><center><table border=2 CELLSPACING=1 width=50%>");
    b.append("<tr align=center bgcolor=\"Gainsboro\"><td><b>Job Name</b></td><td><b>COB Date</b></td>" +
    		"<td><b>RDSI</b></td><td><b>Record Count</b></td></tr></b>");
    
    Iterator<CacheJob> i = jobs.iterator();
    while(i.hasNext()){
      CacheJob job = i.next();
      int count = job.getAssetCount();
      String bgcolor = "White";
      // A job with zero assets (or a negative count) gets a red row.
      if(count < 1) bgcolor = "red";
      b.append("<tr align=center bgcolor=\""+ bgcolor+ "\"> <td>"+job.getJobName() + "</td>" +
      		"<td>"+sdf.format(new Date(job.getCobDate())) + "</td>" +
      		"<td>"+job.getBatchId() + "</td>" +
      		"<td>"+count +"</td></tr>");
    }
    b.append("</table></center>");
    // The subject includes the server argument so that mails from different servers can be told
    // apart.
    MailUtil.getInstance().sendMailHtml("Private Cache Checkout - "+args[0], b.toString());
    System.exit(0);
  }
  
  static void printUsageAndExit(){
    System.out.println("Ex usage: pb.utils.programs.JobLister " +
    		"cachehost.example:20309/RV/TradeAgg");
    System.exit(-1);
  }
  
  static void createTempMappingFile(){
    File tempFile = new File(FILE_NAME);
    try {
      FileWriter tF = new FileWriter(tempFile);
      BufferedWriter out = new BufferedWriter(tF);
      
      // The colons are escaped because in a properties file an unescaped ":" ends the key. Each
      // line maps a qualified result field to a short name.
      out.write("RDSResult\\:AssetId=TradeId\n");
      out.write("RDSValuationContext\\:ValidD=ValidDate\n");
      out.write("RDSValuationContext\\:ValuationJobId=ValuationJobId\n");
      out.close();
    } catch(IOException e){
      e.printStackTrace();
    }    
  }
}
