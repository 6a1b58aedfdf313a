/*
 * Stand-in for the GemFire add-on toolkit's com.gemstone.gemfire.addon.command.CommandException
 * (the add-on can't be had here).
 */
package com.gemstone.gemfire.addon.command;

public class CommandException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
