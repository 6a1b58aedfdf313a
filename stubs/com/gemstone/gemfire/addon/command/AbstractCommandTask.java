/*
 * Stand-in for the GemFire add-on toolkit's com.gemstone.gemfire.addon.command.AbstractCommandTask
 * (the add-on can't be had here): a task a client sends to a server's command region.
 */
package com.gemstone.gemfire.addon.command;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.cache.CacheFactory;

public abstract class AbstractCommandTask implements DataSerializable {

	private static final long serialVersionUID = 1L;

	/** Full path of the sending client's inbox region, when it has one. */
	String inbox;

	/** Runs on the server; what it returns goes back to the client. */
	public abstract CommandResults runTask(Object userData);

	/** Sends results to the inbox of the client that sent this task. */
	protected void sendResults(CommandResults results) {
		CacheFactory.getAnyInstance().getRegion(inbox).put(String.valueOf(System.nanoTime()), results);
	}

	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(inbox, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		inbox = DataSerializer.readString(in);
	}
}
