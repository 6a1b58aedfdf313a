/*
 * Stand-in for GemFire 6's com.gemstone.gemfire.cache.util.BridgeClient, which Geode dropped: the
 * cache loader a client region declared in cache.xml with the "endpoints" of its servers
 * (name=host:port,...). The region reaches its server through its pool; this loader loads nothing.
 */
package com.gemstone.gemfire.cache.util;

import java.util.Properties;

import com.gemstone.gemfire.cache.CacheLoader;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.LoaderHelper;

public class BridgeClient implements CacheLoader, Declarable {

	private Properties properties = new Properties();

	public void init(Properties props) {
		properties = props;
	}

	public Properties getProperties() {
		return properties;
	}

	public Object load(LoaderHelper helper) {
		// Always null; GemFire's BridgeClient fetched the value from its servers.
		return null;
	}

	public void close() {
	}
}
