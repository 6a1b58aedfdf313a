/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.ArrayDescriptor (the Oracle client only talks
 * to an Oracle server; PostgreSQL stands in for it): names a collection type, an array there. The
 * element type is the name less "_TABTYP" (VARCHAR2_TABTYP: varchar2), or with "_OTABTYP" made
 * "_ORECTYP" for a table of objects (CRITERIA_OTABTYP: criteria_orectyp).
 */
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor {

	private final String name;

	public ArrayDescriptor(String name, Connection conn) {
		// Never consults conn; Oracle's checks that the type exists.
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getElementTypeName() {
		String lower = name.toLowerCase();
		if (lower.endsWith("_otabtyp")) {
			return lower.substring(0, lower.length() - "_otabtyp".length()) + "_orectyp";
		}
		return lower.substring(0, lower.length() - "_tabtyp".length());
	}
}
