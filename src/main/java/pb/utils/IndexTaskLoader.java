/*
 * Reads an XML index definition file and sends one index-loading command task per entry. It first
 * instantiates a fixed list of entity and task classes by name and stops with an
 * IllegalStateException if any of them fails. It then unmarshals the file named by the INDEX_FILE
 * system property through JAXB, builds a PBRegionIndexLoaderTask for each index, and hands it to a
 * CommandTaskLoader aimed at the region's command path and server endpoint.
 */
package pb.utils;

import java.io.FileInputStream;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

import pb.index.CacheIndex;
import pb.index.IndexEntity;
import pb.tasks.PBRegionIndexLoaderTask;

public class IndexTaskLoader {
	static Logger log = Logger.getLogger(IndexTaskLoader.class.getName());
	
	public static void main(String[] args) throws Exception {

		try {
			String[] classNames = { "pb.entities.ContextEntity",
					"pb.entities.CriteriaEntity",
					"pb.entities.CriteriaGroupEntity",
					"pb.entities.EntitlementEntity",
					"pb.entities.ExceptionEntity", "pb.entities.FieldEntity",
					"pb.entities.PortfolioEntity",
					"pb.entities.PortfolioGroupEntity",
					"pb.entities.QueryEntity", "pb.entities.RequestEntity",
					"pb.entities.ResponseEntity",
					"pb.entities.AggregatedEntity",
					"com.gemstone.gemfire.addon.command.RegionDestroyTask",
					"com.gemstone.gemfire.addon.command.RegionCreateTask",
					"pb.tasks.PBRegionIndexLoaderTask",
					"com.gemstone.gemfire.addon.command.CommandResults" };

			// Each class is loaded and instantiated once through its no-arg constructor, so its
			// static initialisation runs before any task is sent. The instances themselves are
			// discarded.
			for (int i = 0; i < classNames.length; i++) {
				Class.forName(classNames[i]).newInstance();
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot register the task classes", ex);
		}
		try {

			JAXBContext jaxbContext = JAXBContext.newInstance("pb.index");
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			StreamSource source = new StreamSource(new FileInputStream(System
					.getProperty("INDEX_FILE")));

			CacheIndex cacheindex = (CacheIndex) unmarshaller.unmarshal(source
					.getInputStream());

			Vector<IndexEntity> indices = new Vector<IndexEntity>(cacheindex
					.getINDEX());

			for (IndexEntity index : indices) {

				// A region counts as a trade region when its name contains "Trade", a
				// case-sensitive match.
				boolean isTrade = index.getINDEXREGION().contains("Trade");
				log.info("Name :" + index.getINDEXNAME());
				log.info("Type :" + index.getINDEXTYPE());
				log.info("Region :" + index.getINDEXREGION());
				log.info("isTrade :" + isTrade);
				log.info("Sub Region :" + index.getINDEXSUBREGION());
				log.info("Key :" + index.getINDEXKEY());
				log.info("Server End Point :" + index.getSERVERENDPOINT());

				PBRegionIndexLoaderTask task = new PBRegionIndexLoaderTask();

				// Name and type are trimmed but region and key are passed as read, so stray
				// whitespace in those two is kept.
				task.setIndexName(index.getINDEXNAME().trim());
				task.setIndexType(index.getINDEXTYPE().trim());
				task.setIndexRegion(index.getINDEXREGION());
				task.setIndexKey(index.getINDEXKEY());
				// For region "/Pos" with sub-region "Day", a non-trade index gets the from clause
				// "/Pos/Day.keySet k ", while a trade index gets "/Pos/Day k ".
				String fromClause = (isTrade) ? " k " : ".keySet k ";
				if (null != index.getINDEXSUBREGION()) {
					task.setFromClause(index.getINDEXREGION() + "/"
							+ index.getINDEXSUBREGION() + fromClause);
				} else {
					task.setFromClause(index.getINDEXREGION() + fromClause);
				}

				// The loader object is built only for its constructor's effect; no reference to it
				// is kept.
				new CommandTaskLoader(task, index
						.getINDEXREGION()
						+ "/command", index.getSERVERENDPOINT());

			}

		} catch (Exception e) {
			// Any failure while reading the file or building tasks stops the process with status
			// -1, so entries after the failing one are not sent.
			e.printStackTrace();
			System.exit(-1);
		}

	}

}
