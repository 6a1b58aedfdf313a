/*
 * Part of the stand-in for the GemFire add-on command toolkit (the add-on can't be had here): a task
 * on one region of the server, named by its full path.
 */
package com.gemstone.gemfire.addon.command;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.gemstone.gemfire.DataSerializer;

public abstract class RegionTask extends AbstractCommandTask {

	private static final long serialVersionUID = 1L;

	protected String regionPath;

	protected RegionTask() {
	}

	protected RegionTask(String regionPath) {
		this.regionPath = regionPath;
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
