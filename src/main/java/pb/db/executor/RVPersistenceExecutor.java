/*
 * Splits large key-to-row maps into chunks of THREAD_BATCH_SIZE entries, wraps each chunk in an
 * RVPersistenceTask on its own thread, and runs those threads in waves of MAX_THREADS. Each wave
 * is started and then joined before the next begins, so each method returns only after every
 * thread has finished. The three entry points differ in load type and in which side maps (error
 * data or child keys) are chunked alongside the main map using the same keys.
 */
package pb.db.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.log4j.Logger;

import pb.db.util.Constants;
import pb.db.util.RVPersistenceHelper;
import pb.entities.HViewDetailEntity;

public class RVPersistenceExecutor {
	static Logger log = Logger.getLogger(RVPersistenceExecutor.class.getName());

	/**
	 * MAX_THREADS bounds how many threads run in one wave; THREAD_BATCH_SIZE is the number of map
	 * entries given to each thread.
	 */
	final static int MAX_THREADS;
	final static int THREAD_BATCH_SIZE;
	
	static {
		
		// A missing or non-numeric property makes parseInt throw during class initialization,
		// which leaves the class unusable; a batch size of zero would later fail with division by
		// zero in the modulo checks.
		Properties  prop = (Properties)RVPersistenceHelper.getAppContext().getBean("propUtil");

		MAX_THREADS  = Integer.parseInt(prop.getProperty("app.MAX_THREADS"));
		THREAD_BATCH_SIZE  = Integer.parseInt(prop.getProperty("app.THREAD_BATCH_SIZE"));
	}

	/**
	 * Error rows are looked up by each primary key of pkDataMap, so errDataMap must be non-null
	 * whenever pkDataMap has entries; keys absent from it are carried with null values.
	 */
	public static void persistErrData(String aggRegionPath, String schemaName, String ownerName, Date dateKey, String identifier,
			Map<ArrayList<Object>, ArrayList<Object>>pkDataMap, HashMap<ArrayList<Object>, HashMap<String,ArrayList<Object>>> errDataMap) {

		int i = 1;
		ArrayList<Map<ArrayList<Object>, ArrayList<Object>>> subLists=
				new ArrayList<>();

		ArrayList<HashMap<ArrayList<Object>, HashMap<String,ArrayList<Object>>>> errSubLists=
				new ArrayList<>();

		Map<ArrayList<Object>, ArrayList<Object>> subMap = new HashMap<>();

		HashMap<ArrayList<Object>, HashMap<String,ArrayList<Object>>> errSubMap = new HashMap<>();

		if (pkDataMap != null && pkDataMap.size() > 0) {
			Iterator<Entry<ArrayList<Object>, ArrayList<Object>>>it = pkDataMap.entrySet().iterator();

			while(it.hasNext()) {
				Map.Entry<ArrayList<Object>,ArrayList<Object>>entry = it.next();
				subMap.put(entry.getKey(), entry.getValue());
				errSubMap.put(entry.getKey(), errDataMap.get(entry.getKey()));

				// Example: 25 entries with THREAD_BATCH_SIZE 10 close chunks at i=10 and i=20, and
				// the remaining 5 form a third chunk below.
				if (i % THREAD_BATCH_SIZE == 0) {
					subLists.add(subMap);
					errSubLists.add(errSubMap);
					
					subMap = new HashMap<>();
					errSubMap = new HashMap<>();
				}
				i++;
			}

			// errSubMap always receives the same keys as subMap, so both sizes agree and the last
			// partial chunk is kept whenever it has entries.
			if (subMap.size()>0  && errSubMap.size()>0) {
				subLists.add(subMap);
				errSubLists.add(errSubMap);
			}

			i = 1;
			int startIndex = 0;
			int endIndex = 0;
			// individual subMap is what is processed in the threads
			Map<ArrayList<Object>, ArrayList<Object>>subMap1 = null;
			HashMap<ArrayList<Object>, HashMap<String,ArrayList<Object>>> errSubMap1 = null;

			Thread[] tArray;

			log.info("Total number of threads="+ subLists.size());
			// One thread slot per chunk; the counter i runs from 1, so slot i-1 holds chunk i.
			tArray = new Thread[subLists.size()];

			for (int j = 0; j < subLists.size(); j++) {

				subMap1=subLists.get(j);
				errSubMap1 = errSubLists.get(j);

				log.debug("Submitting thread:"+i);
				tArray[i-1]  = new Thread(
						new RVPersistenceTask(aggRegionPath,schemaName, ownerName, dateKey, identifier)
						.setLoadType(Constants.LoadType.DATA_ERR_LOAD)
						.setData(subMap1)
						.setErrData(errSubMap1)
						);

				// Example: 3 chunks with MAX_THREADS 2 start and join threads 0–1 at i=2, then
				// thread 2 at i=3 because it is the last chunk.
				if ( ((i % MAX_THREADS)==0) || (i==subLists.size()) ) {

					endIndex = i;
					// execute batch
					for (int k = startIndex; k < endIndex; k++) {
						tArray[k].start();
					}
					for (int k = startIndex; k < endIndex; k++) {
						try {
							tArray[k].join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					log.debug("Threads completed="+endIndex);
					startIndex = endIndex;
				}
				i++;
			}

		}
	}


	/**
	 * Same chunking and wave scheme as persistErrData, with DATA_LOAD and no error map; a null or
	 * empty map returns at once.
	 */
	public static void persistData(String aggRegionPath, String schemaName, String ownerName, Date dateKey, String identifier,
			Map<ArrayList<Object>, ArrayList<Object>>dataMap) {

		int i = 1;
		ArrayList<Map<ArrayList<Object>, ArrayList<Object>>> subLists=
				new ArrayList<>();

		Map<ArrayList<Object>, ArrayList<Object>> batchMap =
				new HashMap<ArrayList<Object>, ArrayList<Object>>();

		if (dataMap == null || dataMap.size() == 0) 	
			return;

		Iterator<Entry<ArrayList<Object>, ArrayList<Object>>>it = dataMap.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<ArrayList<Object>,ArrayList<Object>>entry = it.next();
			batchMap.put(entry.getKey(), entry.getValue());

			// Chunk boundaries fall every THREAD_BATCH_SIZE entries; the leftover map is added
			// after the loop.
			if (i % THREAD_BATCH_SIZE == 0) {
				subLists.add(batchMap);
				batchMap = new HashMap<ArrayList<Object>, ArrayList<Object>>();
			}
			i++;
		}

		if (batchMap.size()>0) {
			subLists.add(batchMap);
		}

		i = 1;
		int startIndex = 0;
		int endIndex = 0;

		Map<ArrayList<Object>, ArrayList<Object>>subMap = null;
		Thread[] tArray;

		log.info("Total number of threads="+ subLists.size());
		tArray = new Thread[subLists.size()];

		for (Iterator<Map<ArrayList<Object>, ArrayList<Object>>> iterator2 = subLists.iterator(); iterator2.hasNext();) {
			subMap =  iterator2.next();
			log.debug("Submitting thread:"+i);
			tArray[i-1]  = new Thread(
					new RVPersistenceTask(aggRegionPath,schemaName, ownerName, dateKey, identifier)
					.setLoadType(Constants.LoadType.DATA_LOAD)
					.setData(subMap)
					);

			// Threads wait unstarted until a wave fills up or the final chunk is reached.
			if ( ((i % MAX_THREADS)==0) || (i==subLists.size()) ) {

				endIndex = i;
				// execute batch
				for (int k = startIndex; k < endIndex; k++) {
					tArray[k].start();
				}

				for (int k = startIndex; k < endIndex; k++) {
					try {
						tArray[k].join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				log.debug("Threads completed="+endIndex);
				startIndex = endIndex;
			}

			i++;
		}
	}

	/**
	 * Parent rows and their child detail lists are chunked under the same keys, so childKeyMap
	 * must be non-null when parentMap has entries; missing keys give null child lists.
	 */
	public static void persistDataMap(String aggRegionPath,String childRegionPath, String schemaName, String ownerName,
			Date dateKey, String identifier,
			HashMap<ArrayList<Object>, ArrayList<Object>> parentMap,
			HashMap<ArrayList<Object>, ArrayList<HViewDetailEntity>> childKeyMap) {

		int i = 1;
		ArrayList<Map<ArrayList<Object>, ArrayList<Object>>> parentMapSubSet=
				new ArrayList<Map<ArrayList<Object>, ArrayList<Object>>>(0);

		ArrayList<Map<ArrayList<Object>, ArrayList<HViewDetailEntity>>> childKeyMapSubSet=
				new ArrayList<Map<ArrayList<Object>, ArrayList<HViewDetailEntity>>>(0);

		Map<ArrayList<Object>, ArrayList<Object>> subLevelParentMap =
				new HashMap<ArrayList<Object>, ArrayList<Object>>();

		Map<ArrayList<Object>, ArrayList<HViewDetailEntity>> subLevelChildKeyMap =
				new HashMap<ArrayList<Object>, ArrayList<HViewDetailEntity>>();

		if (parentMap != null && parentMap.size() > 0) {
			Iterator<Entry<ArrayList<Object>, ArrayList<Object>>>it = parentMap.entrySet().iterator();

			while(it.hasNext()) {
				Map.Entry<ArrayList<Object>,ArrayList<Object>>entry = it.next();

				subLevelParentMap.put(entry.getKey(), entry.getValue());
				subLevelChildKeyMap.put(entry.getKey(), childKeyMap.get(entry.getKey()));

				if (i % THREAD_BATCH_SIZE == 0) {
					parentMapSubSet.add(subLevelParentMap);
					childKeyMapSubSet.add(subLevelChildKeyMap);

					subLevelParentMap = new HashMap<ArrayList<Object>, ArrayList<Object>>(0);
					subLevelChildKeyMap = new HashMap<ArrayList<Object>, ArrayList<HViewDetailEntity>>(0);
				}
				i++;
			}

			// Both maps are filled together under the same keys, so the last partial chunk is
			// added whenever it has entries.
			if (subLevelParentMap.size()>0 && subLevelChildKeyMap.size()>0) {

				parentMapSubSet.add(subLevelParentMap);
				childKeyMapSubSet.add(subLevelChildKeyMap);
			}

			i = 1;
			int startIndex = 0;
			int endIndex = 0;
			Map<ArrayList<Object>, ArrayList<Object>>subParentMap = null;
			Map<ArrayList<Object>, ArrayList<HViewDetailEntity>> subChildKeyMap = null;

			Thread[] tArray;

			log.info("Total number of threads="+ parentMapSubSet.size());
			tArray = new Thread[parentMapSubSet.size()];

			for (int j = 0; j < parentMapSubSet.size(); j++) {

				subParentMap=parentMapSubSet.get(j);
				subChildKeyMap = childKeyMapSubSet.get(j);
				log.debug("Submitting thread:"+i);
				// Uses the constructor that also takes childRegionPath, with MAP_LOAD so each task
				// gets both the parent chunk and its matching child-key chunk.
				tArray[i-1]  = new Thread(
						new RVPersistenceTask(aggRegionPath,childRegionPath, schemaName, ownerName, dateKey, identifier)
						.setLoadType(Constants.LoadType.MAP_LOAD)
						.setParentMap(subParentMap)
						.setChildKeyMap(subChildKeyMap)
						);

				if ( ((i % MAX_THREADS)==0) || (i==parentMapSubSet.size()) ) {

					endIndex = i;
					// execute batch
					for (int k = startIndex; k < endIndex; k++) {
						tArray[k].start();
					}
					for (int k = startIndex; k < endIndex; k++) {
						try {
							tArray[k].join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					log.debug("Threads completed="+endIndex);
					startIndex = endIndex;
				}
				i++;
			}

		}
	}


}
