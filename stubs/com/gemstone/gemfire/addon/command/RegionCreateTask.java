/*
 * Stand-in for the GemFire add-on toolkit's com.gemstone.gemfire.addon.command.RegionCreateTask
 * (the add-on can't be had here): creates a client's inbox region on the server.
 */
package com.gemstone.gemfire.addon.command;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Scope;

public class RegionCreateTask extends AbstractCommandTask {

	private static final long serialVersionUID = 1L;

	private String regionPath;

	public RegionCreateTask() {
	}

	public RegionCreateTask(String regionPath) {
		this.regionPath = regionPath;
	}

	public CommandResults runTask(Object userData) {
		RegionUtil.getRegion(regionPath, Scope.DISTRIBUTED_NO_ACK, DataPolicy.NORMAL, null);
		return new CommandResults(regionPath);
	}

	public void toData(DataOutput out) throws IOException {
		super.toData(out);
		DataSerializer.writeString(regionPath, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		super.fromData(in);
		regionPath = DataSerializer.readString(in);
	}
}
