/*
 * Stand-in for the GemFire add-on toolkit's com.gemstone.gemfire.addon.command.CommandResultsListener
 * (the add-on can't be had here): receives the results a task sends to the client's inbox.
 */
package com.gemstone.gemfire.addon.command;

public interface CommandResultsListener {

	void commandResultsReceived(CommandResults results);
}
