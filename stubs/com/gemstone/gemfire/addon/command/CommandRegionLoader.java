/*
 * Stand-in for the server side of the GemFire add-on command toolkit (the add-on can't be
 * had here): the cache loader of a server's <region>/command region. A client's get on that
 * region carries a task as its argument; the loader runs it and returns its results.
 */
package com.gemstone.gemfire.addon.command;

import java.util.Properties;

import com.gemstone.gemfire.cache.CacheLoader;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.LoaderHelper;

public class CommandRegionLoader implements CacheLoader, Declarable {

	public Object load(LoaderHelper helper) {
		Object task = helper.getArgument();
		if (!(task instanceof AbstractCommandTask)) {
			return new CommandResults("ERROR: not a command task: " + task);
		}
		return ((AbstractCommandTask) task).runTask(null);
	}

	public void init(Properties props) {
	}

	public void close() {
	}
}
