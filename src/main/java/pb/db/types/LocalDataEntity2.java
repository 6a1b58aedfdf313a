/*
 * Groups one job's in-memory lookup tables with a job name and a valuation context. Every table is
 * keyed by an ArrayList<Object>. Each field starts null and is filled only through the chaining
 * setters. The getters return the stored map itself, not a copy, so a caller that changes a
 * returned map changes this object's state. Nothing links the fields to each other, and setting
 * one neither checks nor updates the rest.
 */
package pb.db.types;

import com.citi.rds.model.risk.RDSValuationContext;

import java.util.ArrayList;
import java.util.HashMap;

import pb.entities.HAggDataEntity;
import pb.entities.HRerunEntity;
import pb.entities.HViewDetailEntity;

public class LocalDataEntity2 {

  // Prod -> Values
  private HashMap<ArrayList<Object>, HAggDataEntity> pKpV = null;
  // Prod -> Context Keys
  private HashMap<ArrayList<Object>, ArrayList<HViewDetailEntity>> pKcK = null;
  // Context -> Agg
  private HashMap<ArrayList<Object>, HRerunEntity> cNKcAg = null;

  // Context -> Prod
  private HashMap<ArrayList<Object>, ArrayList<Object>> cNKpK = null;
  // Context -> Context Key
  private HashMap<ArrayList<Object>, ArrayList<Object>> cNKcK = null;

  private RDSValuationContext valCtx = null;
  private String jobName = null;

public String getJobName() {
	return this.jobName;
}

public LocalDataEntity2 setJobName(String jobName) {
	this.jobName = jobName;
	return this;
}

public RDSValuationContext getValCtx() {
	return this.valCtx;
}

public LocalDataEntity2 setValCtx(RDSValuationContext valCtx) {
	this.valCtx = valCtx;
	return this;
}

public HashMap<ArrayList<Object>, ArrayList<Object>> getCNKpK() {
	return this.cNKpK;
}

public LocalDataEntity2 setCNKpK(HashMap<ArrayList<Object>, ArrayList<Object>> cNKpK) {
	this.cNKpK = cNKpK;
	return this;
}


public HashMap<ArrayList<Object>, ArrayList<Object>> getCNKcK() {
	return this.cNKcK;
}

public LocalDataEntity2 setCNKcK(HashMap<ArrayList<Object>, ArrayList<Object>> cNKcK) {
	this.cNKcK = cNKcK;
	return this;
}

public HashMap<ArrayList<Object>, HAggDataEntity> getPKpV() {
	return this.pKpV;
}

public LocalDataEntity2 setPKpV(HashMap<ArrayList<Object>, HAggDataEntity> pKpV) {
	this.pKpV = pKpV;
	return this;
}

public HashMap<ArrayList<Object>, ArrayList<HViewDetailEntity>> getPKcK() {
	return this.pKcK;
}

public LocalDataEntity2 setPKcK(HashMap<ArrayList<Object>, ArrayList<HViewDetailEntity>> pKcK) {
	this.pKcK = pKcK;
	return this;
}

public HashMap<ArrayList<Object>, HRerunEntity> getCNKcAg() {
	return this.cNKcAg;
}

public LocalDataEntity2 setCNKcAg(HashMap<ArrayList<Object>, HRerunEntity> cNKcAg) {
	this.cNKcAg = cNKcAg;
	return this;
}


}
