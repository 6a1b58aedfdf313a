/*
 * Stand-in for RDS's com.citi.rds.model.EntityRegisterHelper (RDS's own library can't be had here).
 */
package com.citi.rds.model;

/**
 * RDS registers its model classes with GemFire here before a cache starts. The
 * stand-in's model classes are plain java.io.Serializable, which GemFire carries
 * by class name, so there are no ids to register; it may run any number of times.
 */
public class EntityRegisterHelper {

	public void registerClassIds() {
	}
}
