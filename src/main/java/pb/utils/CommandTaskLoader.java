/*
 * Sends one command task during construction. A client bound to the command region path and
 * endpoints, named with a fresh random UUID, executes the task, and the returned data object is
 * logged.
 */
package pb.utils;

import java.util.UUID;

import org.apache.log4j.Logger;

import com.gemstone.gemfire.addon.command.AbstractCommandTask;
import com.gemstone.gemfire.addon.command.CommandResults;
import com.gemstone.gemfire.addon.command.RVCommandClient;

/** Sends a command task to a server's command region and logs what it returned. */
public class CommandTaskLoader {

	static Logger log = Logger.getLogger(CommandTaskLoader.class.getName());

	public CommandTaskLoader(AbstractCommandTask task, String commandRegionPath, String endPoints) {
		try {
			RVCommandClient client = new RVCommandClient(commandRegionPath, UUID.randomUUID().toString(), endPoints);
			CommandResults results = client.execute(task);
			log.info("Task " + task.getClass().getName() + " sent to " + endPoints + commandRegionPath + ": "
					+ results.getDataObject());
		} catch (Exception e) {
			log.error("Task " + task.getClass().getName() + " could not be sent to " + endPoints + commandRegionPath, e);
		}
	}
}
