/*
 * Stand-in for the GemFire add-on toolkit's com.gemstone.gemfire.addon.command.CommandResults
 * (the add-on can't be had here): what a command task sends back to its client.
 */
package com.gemstone.gemfire.addon.command;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

public class CommandResults implements DataSerializable {

	private static final long serialVersionUID = 1L;

	private Object dataObject;

	public CommandResults() {
	}

	public CommandResults(Object dataObject) {
		this.dataObject = dataObject;
	}

	@SuppressWarnings("unchecked")
	public <T> T getDataObject() {
		return (T) dataObject;
	}

	public void setDataObject(Object dataObject) {
		this.dataObject = dataObject;
	}

	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeObject(dataObject, out);
	}

	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		dataObject = DataSerializer.readObject(in);
	}

	public String toString() {
		return "CommandResults[" + dataObject + "]";
	}
}
