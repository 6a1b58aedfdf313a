/*
 * Reads numeric measure values from an RDSResult. Measure ids are gathered by name from a map of
 * id strings to names and pile up in one set. The one-argument getValue returns the first entry's
 * value only if that entry's measure id is in the set, and 0.0 otherwise. The two-argument
 * getValue ignores the set: it returns either the parsed value of a configured dimension class or
 * the first usable entry value, and Double.MAX_VALUE when there is none.
 */
package pb.fields.RDSResult;

import com.citi.rds.model.risk.RDSResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import pb.entities.FieldInterface;
import pb.utils.RVRefDataCache;

public class BaseHelper implements FieldInterface {
	
	/**
	 * Filled by the three-argument constructor and both setMeasureName overloads and never
	 * cleared, so each call adds ids to those already held.
	 */
	HashSet<Long> measureIDSet = new HashSet<Long>(0);
	String measureName = null;
	String defaultCrcy = null;
	String dimensionType = null;
	String dimensionValue = null;
	
	/**
	 * When non-null, the two-argument getValue returns this dimension's parsed value instead of an
	 * entry value.
	 */
	String valueOfDimensionClass = null;
	
	public BaseHelper() {
		init();
	}
	
	private void init() {
	}
	
	/*
	 * Collects the ids of all measures whose names appear in the colon-separated list.
	 */
	public BaseHelper(String dimensionType, String dimensionValue, HashMap<String, String> measureList) {
		this.measureName = dimensionType;
		init();
		
		// Each colon-separated token is trimmed and compared with every map value, and each
		// matching key is parsed as a long id, so "Delta : Gamma" adds the ids of both names. An
		// exception, such as a non-numeric key, is printed and stops the scan, and ids already
		// added stay in the set.
		try {
			String[] measures = dimensionValue.split(":");
			for(String measure : measures) {
				Iterator i = measureList.entrySet().iterator(); 
				
				while(i.hasNext()) { 
					Map.Entry me = (Map.Entry)i.next(); 
						if (((String)me.getValue()).equals(measure.trim())) {
							measureIDSet.add(Long.parseLong((String)me.getKey()));
						}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	public void setDimensionType(String dimensionType) {
		this.dimensionType = dimensionType;
	}
	
	public void setDimensionValue(String dimensionValue) {
		this.dimensionValue = dimensionValue;
	}
	
	
	public void setDefaultCrcy(String crcy) {
		defaultCrcy = crcy;
	}
	
	@SuppressWarnings("rawtypes")
	public HashSet<Long> getMeasureIds() {
		return (HashSet<Long>)measureIDSet;
	}
	
	public void setMeasureName(String measureName, String[] measureNames, HashMap<String, String> measureList) {
		this.measureName = measureName;
		// Uses the constructor's matching, over an array of names instead of a colon-separated
		// string.
		try {
			for(String measure : measureNames) {
				Iterator i = measureList.entrySet().iterator(); 
				
				while(i.hasNext()) { 
					Map.Entry me = (Map.Entry)i.next(); 
						if (((String)me.getValue()).equals(measure.trim())) {
							measureIDSet.add(Long.parseLong((String)me.getKey()));
						}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	@SuppressWarnings("rawtypes")
	public void setMeasureName(String measureName, String measureNames, HashMap<String, String> measureList) {
		this.measureName = measureName;
		try {
			String[] measures = measureNames.split(":");
			for(String measure : measures) {
				Iterator i = measureList.entrySet().iterator(); 
				
				while(i.hasNext()) { 
					Map.Entry me = (Map.Entry)i.next(); 
						if (((String)me.getValue()).equals(measure.trim())) {
							measureIDSet.add(Long.parseLong((String)me.getKey()));
						}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	public HashMap<String, String> getDistinctValues() {
		return null;
	}

	public int getFieldId() {
		return 40;
	}
	
	/**
	 * Checks only the first entry's measure id. An empty result is invalid.
	 */
	protected boolean isValid(RDSResult result) {
		Iterator i = result.valuesResult().iterator();
		if (i.hasNext()) {
			RDSResult.ResultEntry re = (RDSResult.ResultEntry)i.next();
			return measureIDSet.contains(re.getMeasureId());
		}
		
		return false;
	}
	
	/**
	 * True when any dimension of any entry carries the error class id from the reference cache.
	 */
	protected boolean isError(RDSResult result) {
		Iterator i = result.valuesResult().iterator();
		while (i.hasNext()) {
			RDSResult.ResultEntry re = (RDSResult.ResultEntry)i.next();
			Iterator d = re.valuesDimension().iterator();
			while(d.hasNext()) {
				RDSResult.ResultEntry.DimensionEntry dim = (RDSResult.ResultEntry.DimensionEntry)d.next();
				if (dim.getDimensionClassIId() == RVRefDataCache.getInstance().getERRORID()) {
					return true;
				}
			}			
		}
		
		return false;
	}
	
	public Object getValue(Object result, HashMap<String, Object> cacheFiles) {
		if (result != null) {
			RDSResult res = (RDSResult)result;
			
			// When a dimension class is configured, the value of that dimension is returned.
			if (valueOfDimensionClass != null) 
				return getValueOfDimensionClass(res);
				
			// First entry that is neither NaN nor the bad-value marker
			Iterator i = res.valuesResult().iterator();
			while (i.hasNext()) {
				RDSResult.ResultEntry re = (RDSResult.ResultEntry)i.next();
				// The value is compared with Long.MIN_VALUE widened to double, so such entries are
				// skipped like NaN.
				if (!Double.isNaN(re.getValue()) && re.getValue()!= Long.MIN_VALUE)
					return re.getValue();
			}
		}
		return Double.MAX_VALUE;
	}
	
	
	/**
	 * Entries and their dimensions are scanned in order. The first dimension whose class name,
	 * looked up in the reference cache, matches is parsed as a double. No match, or any exception
	 * such as an unparsable value, gives NaN.
	 */
	private Object getValueOfDimensionClass (RDSResult res) {
		try {
			Iterator i = res.valuesResult().iterator();
			while(i.hasNext()) {
				RDSResult.ResultEntry re = (RDSResult.ResultEntry)i.next();
				
				Iterator d = re.valuesDimension().iterator();
				while(d.hasNext()) {
					RDSResult.ResultEntry.DimensionEntry dim = (RDSResult.ResultEntry.DimensionEntry)d.next();
					if (valueOfDimensionClass.equals(RVRefDataCache.getInstance().getDimClassName(dim.getDimensionClassIId()))) {
						return Double.parseDouble(dim.getDimensionValue());
					}
				}
			}
			
		}
		catch (Exception ex) {
			
		}
		return Double.NaN;
	}
	
	public Object getValue(Object result) {
		if (result != null) {
			RDSResult res = (RDSResult)result;
			
			// A valid result has at least one entry, so get(0) below has an element.
			if (isValid(res)) {
				
				ArrayList arr = new ArrayList();
				
				arr.addAll(res.valuesResult());
				if (((RDSResult.ResultEntry)arr.get(0)).getValue() != Long.MIN_VALUE)
					return ((RDSResult.ResultEntry)arr.get(0)).getValue();
				
			}
		}
		return 0.0;
	}

	public String getQueryFieldId() {
		return "";
	}

	public String getRegionPath() {
		return "";
	}
	
	public String getValueOfDimensionClass() {
		return this.valueOfDimensionClass;
	}
	
	public void setValueOfDimensionClass(String dclass) {
		this.valueOfDimensionClass = dclass;
	}
}
