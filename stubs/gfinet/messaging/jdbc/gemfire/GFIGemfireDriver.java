/*
 * Stand-in for the RDS JDBC driver gfinet.messaging.jdbc.gemfire.GFIGemfireDriver (RDS can't be had
 * here): jdbc:gfinet:gemfire:<alias> connects through a Geode client pool to the RDS stand-in server
 * that the setting rds.<alias> (a system property, host:port) names, and a statement runs its query
 * text there as OQL. A row is one result: getObject(1) is the object (or the first field of a struct),
 * getLong(n) the n-th field.
 */
package gfinet.messaging.jdbc.gemfire;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import com.gemstone.gemfire.addon.util.RegionUtil;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.cache.client.PoolManager;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.Struct;

public class GFIGemfireDriver implements Driver {

	private static final String PREFIX = "jdbc:gfinet:gemfire:";

	static {
		try {
			DriverManager.registerDriver(new GFIGemfireDriver());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String alias = url.substring(PREFIX.length());
		String server = System.getProperty("rds." + alias);
		if (server == null) {
			throw new SQLException("No RDS server for alias " + alias + ": set rds." + alias + "=host:port");
		}
		RegionUtil.getCache();
		Pool pool = PoolManager.find("rds-" + alias);
		if (pool == null) {
			String[] hostPort = server.split(":");
			pool = PoolManager.createFactory().addServer(hostPort[0], Integer.parseInt(hostPort[1])).create("rds-" + alias);
		}
		return (Connection) proxy(Connection.class, new Handler(pool, null));
	}

	private static Object proxy(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(GFIGemfireDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/** Connection, statement and result set in one: the methods the RV code calls. */
	private static class Handler implements InvocationHandler {
		private final Pool pool;
		private final Iterator<?> rows;
		private Object row;

		Handler(Pool pool, Iterator<?> rows) {
			this.pool = pool;
			this.rows = rows;
		}

		public Object invoke(Object self, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.equals("createStatement")) {
				return proxy(Statement.class, new Handler(pool, null));
			} else if (name.equals("executeQuery")) {
				SelectResults results = (SelectResults) pool.getQueryService().newQuery((String) args[0]).execute();
				return proxy(ResultSet.class, new Handler(pool, results.iterator()));
			} else if (name.equals("next")) {
				row = rows.hasNext() ? rows.next() : null;
				return row != null;
			} else if (name.equals("getObject") || name.equals("getLong")) {
				Object value = (row instanceof Struct) ? ((Struct) row).getFieldValues()[(Integer) args[0] - 1] : row;
				return name.equals("getLong") ? ((Number) value).longValue() : value;
			} else if (name.equals("close")) {
				// Does nothing, and isClosed stays false after it, unlike JDBC objects, which
				// report true once closed.
				return null;
			} else if (name.equals("isClosed")) {
				return false;
			}
			throw new SQLFeatureNotSupportedException(name);
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
