/*
 * Producer stage of the aggregation pipeline. It selects the child region's keys for one valuation
 * job and ValidD, reads their entries in batches and puts each batch on the shared queue. Each
 * batch goes as a FetchEntity carrying the data, the valuation context and the job name. A
 * FetchEntity with null child data marks the end of the stream; it is sent after the last batch
 * and also after a failure, so the consumer can stop in either case. A failure then ends the
 * thread with an IllegalStateException.
 */
package pb.db.hierarchial;

import com.citi.rds.model.risk.RDSValuationContext;
import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.CacheException;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;

import pb.db.types.FetchEntity;
import pb.utils.PBArrayBatchEnumerator;

public class FetchHProcess implements Runnable {
  static Logger log = Logger.getLogger(FetchHProcess.class.getName());
  Properties cProps;
  /**
   * Shared with the next stage; put blocks while the queue is full, so fetching runs no faster
   * than batches are taken off the queue.
   */
  ArrayBlockingQueue<FetchEntity> prodBuf;
  RDSValuationContext valCtx;
  String jobName;

  FetchHProcess(ArrayBlockingQueue<FetchEntity> prodBuf,
      RDSValuationContext valCtx,
      Properties cProps, String jobName) {
    this.prodBuf=prodBuf;
    this.valCtx=valCtx;
    this.cProps=cProps;
    this.jobName=jobName;
  }
  
  public void run() {
    Region cFlatRegion = null;
    int maxBatchSize = 10000;
    HashMap trdData = new HashMap(0);
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    Exception failure = null;
    try {
      cFlatRegion = CacheFactory.getAnyInstance().getRegion(
          cProps.getProperty("Region"));
      if(cFlatRegion==null){
        cFlatRegion=RegionUtil.getRegion(cProps.getProperty("Region"),Scope.LOCAL,DataPolicy.DEFAULT,null);
      }

      ArrayList<String> keyFields = new ArrayList(Arrays.asList(cProps.getProperty("keyFields").split(",")));      
      // Keys are lists whose positions follow keyFields; these indexes find the ValidD and
      // ValuationJobId parts used in the query.
      int validDIndex = keyFields.indexOf("RDSValuationContext:ValidD");
      int jobIdIndex=keyFields.indexOf("RDSValuationContext:ValuationJobId");
      log.info("RegionName="+cFlatRegion.getFullPath());
      // The L suffix makes the values long literals, so they compare with long key parts; an IN
      // SET of one value acts as an equality test.
      SelectResults keys=cFlatRegion.query("Select * from "+cFlatRegion.getFullPath()+".keySet k "
      		+ "WHERE k.get("+jobIdIndex+") in SET("+valCtx.getValuationJobId()+"L) and "
      				+ "k.get("+validDIndex+") in SET("+valCtx.getValidD()+"L)");
      log.info("key size="+keys.size());
      // Copies the results into a modifiable list for the batch enumerator.
      ArrayList keyList=new ArrayList(keys.asList().subList(0, keys.size()));
      // fetch the keys in batches and hand each batch to the consumer
      PBArrayBatchEnumerator batchEnum = new PBArrayBatchEnumerator(keyList, maxBatchSize);
      ArrayList sublist = null;
      while (batchEnum.hasMoreElements()) {
        sublist = batchEnum.nextElement();
        log.info("GETALL FROM REGION-START");
        // A new map is made for each batch, because the previous map now travels in the queued
        // FetchEntity.
        trdData =new HashMap(0);
        trdData.putAll(cFlatRegion.getAll(sublist));
        prodBuf.put(new FetchEntity().setChildData(trdData).setValCtx(valCtx).setJobName(this.jobName));
        log.info("GETALL FROM REGION-DONE:" + batchEnum.getCurrentCount());
      }
      
      // End marker for the consumer after the last batch.
      prodBuf.put(new FetchEntity().setChildData(null));
      // At this point trdData holds only the last batch.
      log.info("trdData.size=" + trdData.size());
    } catch (CacheException e) {
      e.printStackTrace();
      failure = e;
    } catch (FunctionDomainException e) {
      e.printStackTrace();
      failure = e;
    } catch (TypeMismatchException e) {
      e.printStackTrace();
      failure = e;
    } catch (NameResolutionException e) {
      e.printStackTrace();
      failure = e;
    } catch (QueryInvocationTargetException e) {
      e.printStackTrace();
      failure = e;
    } catch (BeansException e) {
      e.printStackTrace();
      failure = e;
    } catch (InterruptedException e) {
      e.printStackTrace();
      failure = e;
    } catch (RuntimeException e) {
      e.printStackTrace();
      failure = e;
    }
    // The end marker is still queued, and an interrupt during that put is ignored, so the
    // exception is always thrown. Throwing it out of run lets the uncaught-exception handler set
    // by runAggregation record the failure.
    if (failure != null) {
      // the consumer still gets the end of the data; the failure ends this worker
      try {
        prodBuf.put(new FetchEntity().setChildData(null));
      } catch (InterruptedException e) {
      }
      throw new IllegalStateException("Fetch of the child region failed", failure);
    }
  }
}
