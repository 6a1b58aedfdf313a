/*
 * Stand-in for the GemFire add-on toolkit's com.gemstone.gemfire.addon.command.CommandClient
 * (the add-on can't be had here), on a Geode client pool: the outbox is the command region
 * bound to the pool, a task travels as the argument of a get on it, and the inbox is a
 * subregion the server puts asynchronous results into.
 */
package com.gemstone.gemfire.addon.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.AttributesFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.EntryEvent;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.cache.client.PoolFactory;
import com.gemstone.gemfire.cache.client.PoolManager;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.util.CacheListenerAdapter;

public class CommandClient {

	private static final AtomicLong requestCount = new AtomicLong();

	private final String commandRegionPath;
	private final String clientId;
	private final Pool pool;
	private Region outbox;
	private Region inbox;
	private final List<CommandResultsListener> listeners = new ArrayList<CommandResultsListener>();

	/**
	 * @param endpoints host:port[,host:port...]; one pool per endpoints string is shared
	 *                  by the clients of the JVM.
	 */
	public CommandClient(String commandRegionPath, String clientId, String endpoints) {
		this.commandRegionPath = commandRegionPath;
		this.clientId = clientId;
		RegionUtil.getCache();
		String poolName = "command-" + endpoints;
		Pool found = PoolManager.find(poolName);
		if (found == null) {
			PoolFactory factory = PoolManager.createFactory().setSubscriptionEnabled(true).setReadTimeout(120000);
			for (String endpoint : endpoints.split(",")) {
				String[] hostPort = endpoint.trim().split(":");
				factory.addServer(hostPort[0], Integer.parseInt(hostPort[1]));
			}
			found = factory.create(poolName);
		}
		this.pool = found;
		initOutbox();
	}

	public boolean isOutboxDestroyed() {
		return outbox == null || outbox.isDestroyed();
	}

	public void initOutbox() {
		Properties props = new Properties();
		props.setProperty("pool-name", pool.getName());
		outbox = RegionUtil.getRegion(commandRegionPath, Scope.LOCAL, DataPolicy.EMPTY, props);
	}

	public void addCommandResultsListener(CommandResultsListener listener) {
		listeners.add(listener);
	}

	/** Creates this client's inbox on the server and here, and subscribes to it. */
	public void setInboxEnabled(boolean enabled) throws CommandException {
		if (!enabled || inbox != null) {
			return;
		}
		execute(new RegionCreateTask(commandRegionPath + "/" + clientId));
		AttributesFactory factory = new AttributesFactory();
		factory.setScope(Scope.LOCAL);
		factory.setDataPolicy(DataPolicy.NORMAL);
		factory.setPoolName(pool.getName());
		factory.addCacheListener(new CacheListenerAdapter() {
			public void afterCreate(EntryEvent event) {
				deliver((CommandResults) event.getNewValue());
			}

			public void afterUpdate(EntryEvent event) {
				deliver((CommandResults) event.getNewValue());
			}
		});
		inbox = outbox.createSubregion(clientId, factory.create());
		inbox.registerInterest("ALL_KEYS");
	}

	private void deliver(CommandResults results) {
		for (CommandResultsListener listener : listeners) {
			listener.commandResultsReceived(results);
		}
	}

	/** Runs the task on the server and returns what it returned. */
	public CommandResults execute(AbstractCommandTask task) throws CommandException {
		if (inbox != null) {
			task.inbox = inbox.getFullPath();
		}
		try {
			return (CommandResults) outbox.get(clientId + "-" + requestCount.incrementAndGet(), task);
		} catch (RuntimeException e) {
			throw new CommandException("Task " + task.getClass().getName() + " failed", e);
		}
	}

	/** Runs an OQL query on the server. */
	public SelectResults query(String oql) throws CommandException {
		try {
			return (SelectResults) pool.getQueryService().newQuery(oql).execute();
		} catch (Exception e) {
			throw new CommandException("Query failed: " + oql, e);
		}
	}

	/** Removes this client's inbox from the server and here; the shared outbox stays. */
	public void close() throws CommandException {
		if (inbox != null) {
			execute(new RegionDestroyTask(inbox.getFullPath()));
			inbox.localDestroyRegion();
			inbox = null;
		}
	}
}
