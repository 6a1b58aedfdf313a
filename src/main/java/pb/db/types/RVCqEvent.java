package pb.db.types;

import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.query.CqEvent;
import com.gemstone.gemfire.cache.query.CqQuery;

import java.util.ArrayList;

/**
 * Carries only a key list and a new value, set through chaining setters, behind the GemFire
 * CqEvent interface; every other accessor returns null.
 */
public class RVCqEvent implements CqEvent {

	ArrayList<Object> key;
	Object newValue;

	public RVCqEvent setKey(ArrayList<Object> key) {
		this.key = key;
		return this;
	}

	public RVCqEvent setNewValue(Object newValue) {
		this.newValue = newValue;
		return this;
	}

	/**
	 * Returns null here, as does getQueryOperation, so callers must not dereference either.
	 */
	public Operation getBaseOperation() {
		return null;
	}

	public CqQuery getCq() {
		return null;
	}

	public Object getKey() {
		return this.key;
	}

	public Object getNewValue() {
		return this.newValue;
	}

	public Operation getQueryOperation() {
		return null;
	}

	public Throwable getThrowable() {
		return null;
	}

	public byte[] getDeltaValue() {
		return null;
	}

}
