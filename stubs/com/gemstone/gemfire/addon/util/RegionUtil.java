/*
 * Stand-in for the GemFire add-on toolkit's com.gemstone.gemfire.addon.util.RegionUtil
 * (the add-on can't be had here): the one member the RV code calls.
 */
package com.gemstone.gemfire.addon.util;

import java.util.Properties;

import com.gemstone.gemfire.cache.AttributesFactory;
import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheClosedException;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.Scope;
import com.gemstone.gemfire.distributed.DistributedSystem;

public class RegionUtil {

	/**
	 * Returns the region at fullPath, creating it and any missing parent (local, normal)
	 * first; a cache is created if the JVM has none. The properties may name a
	 * "pool-name" that binds the new region to a client pool.
	 */
	public static Region getRegion(String fullPath, Scope scope, DataPolicy dataPolicy, Properties props) {
		Cache cache = getCache();
		Region region = cache.getRegion(fullPath);
		if (region != null) {
			return region;
		}
		String[] names = fullPath.substring(1).split("/");
		Region parent = null;
		for (int i = 0; i < names.length; i++) {
			Region next = (parent == null) ? cache.getRegion(names[i]) : parent.getSubregion(names[i]);
			if (next == null) {
				AttributesFactory factory = new AttributesFactory();
				if (i == names.length - 1) {
					factory.setScope(scope);
					factory.setDataPolicy(dataPolicy);
					if (props != null && props.getProperty("pool-name") != null) {
						factory.setPoolName(props.getProperty("pool-name"));
					}
				} else {
					factory.setScope(Scope.LOCAL);
				}
				next = (parent == null) ? cache.createRegion(names[i], factory.create())
						: parent.createSubregion(names[i], factory.create());
			}
			parent = next;
		}
		return parent;
	}

	/** The JVM's cache; a loner cache is created when it has none. */
	public static Cache getCache() {
		try {
			return CacheFactory.getAnyInstance();
		} catch (CacheClosedException e) {
			Properties props = new Properties();
			props.setProperty("mcast-port", "0");
			props.setProperty("locators", "");
			return CacheFactory.create(DistributedSystem.connect(props));
		}
	}
}
