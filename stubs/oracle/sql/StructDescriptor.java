/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.StructDescriptor (the Oracle client only talks
 * to an Oracle server; PostgreSQL stands in for it): names an object type, a composite type there.
 */
package oracle.sql;

import java.sql.Connection;

public class StructDescriptor {

	private final String name;

	private StructDescriptor(String name) {
		this.name = name;
	}

	/**
	 * Ignores conn and never checks the type, unlike Oracle's driver, which looks it up there.
	 */
	public static StructDescriptor createDescriptor(String name, Connection conn) {
		return new StructDescriptor(name);
	}

	public String getName() {
		return name;
	}
}
