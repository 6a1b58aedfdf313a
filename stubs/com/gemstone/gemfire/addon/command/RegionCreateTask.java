/*
 * Stand-in for the GemFire add-on toolkit's com.gemstone.gemfire.addon.command.RegionCreateTask
 * (the add-on can't be had here): creates a client's inbox region on the server.
 */
package com.gemstone.gemfire.addon.command;

import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Scope;

public class RegionCreateTask extends RegionTask {

	private static final long serialVersionUID = 1L;

	public RegionCreateTask() {
	}

	public RegionCreateTask(String regionPath) {
		super(regionPath);
	}

	public CommandResults runTask(Object userData) {
		RegionUtil.getRegion(regionPath, Scope.DISTRIBUTED_NO_ACK, DataPolicy.NORMAL, null);
		return new CommandResults(regionPath);
	}
}
