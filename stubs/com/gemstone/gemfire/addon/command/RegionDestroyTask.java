/*
 * Stand-in for the GemFire add-on toolkit's com.gemstone.gemfire.addon.command.RegionDestroyTask
 * (the add-on can't be had here): removes a client's inbox region from the server.
 */
package com.gemstone.gemfire.addon.command;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;

public class RegionDestroyTask extends AbstractCommandTask {

	private static final long serialVersionUID = 1L;

	private String regionPath;

	public RegionDestroyTask() {
	}

	public RegionDestroyTask(String regionPath) {
		this.regionPath = regionPath;
	}

	public CommandResults runTask(Object userData) {
		Region region = CacheFactory.getAnyInstance().getRegion(regionPath);
		if (region != null) {
			region.localDestroyRegion();
		}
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
