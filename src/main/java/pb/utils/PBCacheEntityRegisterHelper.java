package pb.utils;

import org.apache.log4j.Logger;

/**
 * Loads the entity and task classes the cache regions and command regions carry, so that their
 * GemFire Instantiators are registered before a cache starts.
 */
public class PBCacheEntityRegisterHelper {

	static Logger log = Logger.getLogger(PBCacheEntityRegisterHelper.class.getName());

	/**
	 * Each class registers its Instantiator in a static block when it loads; a class left off this
	 * list stays unregistered until something else loads it.
	 */
	private static final String[] CLASSES = { "pb.entities.RequestEntity", "pb.entities.QueryEntity",
			"pb.entities.CriteriaGroupEntity", "pb.entities.CriteriaEntity", "pb.entities.ContextEntity",
			"pb.entities.ResponseEntity", "pb.entities.PortfolioEntity", "pb.entities.PortfolioGroupEntity",
			"pb.entities.UserPortfolioEntity", "pb.entities.AggregatedEntity", "pb.entities.HAggDataEntity",
			"pb.entities.HViewDetailEntity", "pb.entities.HRerunEntity", "pb.tasks.PBDataPurgeTask",
			"pb.tasks.PBRegionIndexLoaderTask", "pb.tasks.RVCmdExecutorTask", "pb.tasks.RVSerialCmdExecutorTask" };

	public void registerAll() throws ClassNotFoundException {
		for (String name : CLASSES) {
			// forName initializes the class and runs its static blocks; a missing name throws and
			// stops the remaining loads.
			Class.forName(name);
		}
		log.info("Registered " + CLASSES.length + " classes");
	}
}
