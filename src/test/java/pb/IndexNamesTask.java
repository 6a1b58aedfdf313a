/*
 * Runs as a command task on a cache server. It gathers the name of every OQL index in the server's
 * query service and returns the names as a list inside CommandResults.
 */
package pb;

import java.util.ArrayList;

import com.gemstone.gemfire.addon.command.AbstractCommandTask;
import com.gemstone.gemfire.addon.command.CommandResults;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.query.Index;

/** Test task: the names of the OQL indexes the server holds. */
public class IndexNamesTask extends AbstractCommandTask {

	private static final long serialVersionUID = 1L;

	public CommandResults runTask(Object userData) {
		ArrayList<String> names = new ArrayList<String>();
		for (Object index : CacheFactory.getAnyInstance().getQueryService().getIndexes()) {
			names.add(((Index) index).getName());
		}
		return new CommandResults(names);
	}
}
