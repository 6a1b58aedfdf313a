/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.STRUCT (the Oracle client only talks to an
 * Oracle server; PostgreSQL stands in for it): an object value, written as the text literal of a
 * PostgreSQL composite value, "(attr1,attr2,...)".
 */
package oracle.sql;

import java.sql.Connection;

public class STRUCT {

	private final StructDescriptor descriptor;
	private final Object[] attributes;

	public STRUCT(StructDescriptor descriptor, Connection conn, Object[] attributes) {
		// conn is ignored; Oracle's STRUCT checks attributes against the type.
		this.descriptor = descriptor;
		this.attributes = attributes.clone();
	}

	public StructDescriptor getDescriptor() {
		return descriptor;
	}

	/** The composite literal: null attributes empty, the others quoted. */
	public String toString() {
		StringBuilder literal = new StringBuilder("(");
		for (int i = 0; i < attributes.length; i++) {
			if (i > 0) {
				literal.append(',');
			}
			if (attributes[i] != null) {
				literal.append('"').append(attributes[i].toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
		}
		return literal.append(')').toString();
	}
}
