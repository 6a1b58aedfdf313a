/*
 * Stand-in for GemFire 6's gateway hub (Geode dropped it): the async event listener a Geode
 * async-event-queue declares in cache.xml, handing each batch of events, as GatewayEvents, to the
 * GatewayEventListener its "listener" parameter names (made with its no-argument constructor and
 * given the other parameters through Declarable.init when it is Declarable).
 */
package com.gemstone.gemfire.cache.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEventListener;

public class GatewayEventListenerAdapter implements AsyncEventListener, Declarable {

	private GatewayEventListener listener;

	public void init(Properties props) {
		try {
			listener = (GatewayEventListener) Class.forName(props.getProperty("listener")).newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create gateway listener " + props.getProperty("listener"), e);
		}
		if (listener instanceof Declarable) {
			((Declarable) listener).init(props);
		}
	}

	public boolean processEvents(List<AsyncEvent> events) {
		List<GatewayEvent> batch = new ArrayList<GatewayEvent>(events.size());
		for (final AsyncEvent event : events) {
			batch.add(new GatewayEvent() {
				public Region<?, ?> getRegion() {
					return event.getRegion();
				}

				/** As GemFire 6's gateway reported it: a create (putAll's too) as CREATE, an update as UPDATE. */
				public Operation getOperation() {
					Operation op = event.getOperation();
					return op.isCreate() ? Operation.CREATE : op.isUpdate() ? Operation.UPDATE : op;
				}

				public Object getCallbackArgument() {
					return event.getCallbackArgument();
				}

				public Object getKey() {
					return event.getKey();
				}

				public Object getDeserializedValue() {
					return event.getDeserializedValue();
				}

				public byte[] getSerializedValue() {
					return event.getSerializedValue();
				}

				// The flag is not stored, so getPossibleDuplicate still gives the async event's
				// own.
				public void setPossibleDuplicate(boolean possibleDuplicate) {
				}

				public boolean getPossibleDuplicate() {
					return event.getPossibleDuplicate();
				}

				public long getCreationTime() {
					// Always 0, where GemFire's gateway events carry their creation time.
					return 0;
				}
			});
		}
		return listener.processEvents(batch);
	}

	public void close() {
		listener.close();
	}
}
