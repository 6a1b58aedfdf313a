/*
 * Stand-in for GemFire 6's com.gemstone.gemfire.cache.util.GatewayEventListener, which Geode dropped:
 * a listener that receives the events of a gateway queue in batches. GatewayEventListenerAdapter lets
 * a Geode async event queue hand its events to one.
 */
package com.gemstone.gemfire.cache.util;

import java.util.List;

import com.gemstone.gemfire.cache.CacheCallback;

public interface GatewayEventListener extends CacheCallback {

	/** Takes a batch of GatewayEvents; true when they may be removed from the queue. */
	boolean processEvents(List events);
}
