package com.gemstone.gemfire.addon.command;

/**
 * The RV command client: endpoints arrive as "host:port" or "end=host:port"
 * (a name before "="), one or more separated by commas.
 */
public class RVCommandClient extends CommandClient {

	public RVCommandClient(String commandRegionPath, String clientId, String endpoints) {
		// Drops every name and its "=", so "a=h1:1,h2:2" becomes "h1:1,h2:2".
		super(commandRegionPath, clientId, endpoints.replaceAll("[^,=]*=", ""));
	}
}
