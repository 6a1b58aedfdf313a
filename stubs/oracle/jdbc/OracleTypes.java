/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleTypes (the Oracle client only talks to
 * an Oracle server; PostgreSQL stands in for it): a cursor out parameter is a JDBC REF_CURSOR.
 */
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes {

	/**
	 * Oracle's own CURSOR is -10.
	 */
	public static final int CURSOR = Types.REF_CURSOR;
}
