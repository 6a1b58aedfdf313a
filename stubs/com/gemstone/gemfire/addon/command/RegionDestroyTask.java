/*
 * Stand-in for the GemFire add-on toolkit's com.gemstone.gemfire.addon.command.RegionDestroyTask
 * (the add-on can't be had here): removes a client's inbox region from the server.
 */
package com.gemstone.gemfire.addon.command;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;

public class RegionDestroyTask extends RegionTask {

	private static final long serialVersionUID = 1L;

	public RegionDestroyTask() {
	}

	public RegionDestroyTask(String regionPath) {
		super(regionPath);
	}

	public CommandResults runTask(Object userData) {
		Region region = CacheFactory.getAnyInstance().getRegion(regionPath);
		if (region != null) {
			region.localDestroyRegion();
		}
		return new CommandResults(regionPath);
	}
}
