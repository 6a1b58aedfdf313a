/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.ARRAY (the Oracle client only talks to an Oracle
 * server; PostgreSQL stands in for it): a collection value, made with the connection's
 * createArrayOf on the descriptor's element type, objects given as their composite literals.
 */
package oracle.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class ARRAY implements Array {

	private final Array array;

	public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException {
		Object[] values = (Object[]) elements;
		// Unlike Oracle's ARRAY, elements go to the database as their toString text, not as typed
		// values.
		String[] texts = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			texts[i] = (values[i] == null) ? null : values[i].toString();
		}
		array = conn.createArrayOf(descriptor.getElementTypeName(), texts);
	}

	public String getBaseTypeName() throws SQLException {
		return array.getBaseTypeName();
	}

	public int getBaseType() throws SQLException {
		return array.getBaseType();
	}

	public Object getArray() throws SQLException {
		return array.getArray();
	}

	public Object getArray(Map<String, Class<?>> map) throws SQLException {
		return array.getArray(map);
	}

	public Object getArray(long index, int count) throws SQLException {
		return array.getArray(index, count);
	}

	public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
		return array.getArray(index, count, map);
	}

	public ResultSet getResultSet() throws SQLException {
		return array.getResultSet();
	}

	public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
		return array.getResultSet(map);
	}

	public ResultSet getResultSet(long index, int count) throws SQLException {
		return array.getResultSet(index, count);
	}

	public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
		return array.getResultSet(index, count, map);
	}

	public void free() throws SQLException {
		array.free();
	}

	/** The array literal, as PostgreSQL's driver binds an array. */
	public String toString() {
		return array.toString();
	}
}
