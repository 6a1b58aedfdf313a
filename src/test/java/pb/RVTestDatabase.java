package pb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import pb.utils.PBHelper;

/**
 * Test support: the PostgreSQL database bin/start-postgres.sh starts (DB_URL, DB_USERNAME and
 * DB_PASSWD, as system properties, else its defaults).
 */
public class RVTestDatabase {

	/**
	 * Resolved once, at class load; setting these properties later changes nothing here.
	 */
	public static final String URL = System.getProperty("DB_URL", "jdbc:postgresql://127.0.0.1:5433/rv");
	public static final String USER = System.getProperty("DB_USERNAME", "rv");
	public static final String PASSWORD = System.getProperty("DB_PASSWD", "rv");

	/** Points rvBeans.xml of this JVM at the database. */
	public static void use() {
		// Writes the resolved values back, so code reading the system properties sees the defaults
		// too when none were given.
		System.setProperty("DB_URL", URL);
		System.setProperty("DB_USERNAME", USER);
		System.setProperty("DB_PASSWD", PASSWORD);
	}

	/** The same for a server JVM. */
	public static String[] jvmArgs() {
		// savingServer takes these by index 0 to 2, so the order must stay as it is.
		return new String[] { "-DDB_URL=" + URL, "-DDB_USERNAME=" + USER, "-DDB_PASSWD=" + PASSWORD };
	}

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(URL, USER, PASSWORD);
	}

	public static void update(String sql, Object... args) throws Exception {
		// Each call opens and closes its own connection, so no transaction spans two calls.
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				// JDBC parameter indexes start at 1.
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
		}
	}

	public static List<List<Object>> query(String sql, Object... args) throws Exception {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				List<Object> row = new ArrayList<Object>();
				// Values are added in column order, from column 1.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** A shipped cache definition file. */
	public static String definition(String defFile) {
		// Resolved against the working directory, so tests must run from the project root. It is
		// absolute so that a child JVM with another working directory finds the file.
		return new java.io.File("src/main/resources/props/Common/" + defFile).getAbsolutePath();
	}

	/** A server that saves the rows of one region level (REGION_TYPE) through DBGatewayListener. */
	public static RVTestServer savingServer(String defFile, String regionType) throws Exception {
		// This cache-xml-file comes after the default rv-server-cache.xml that RVTestServer adds,
		// and the later -D of a name takes effect.
		return new RVTestServer(jvmArgs()[0], jvmArgs()[1], jvmArgs()[2], "-Dgemfire.cache-xml-file=rv-db-server-cache.xml",
				"-DAGGTEMP=" + definition(defFile), "-DREGION_TYPE=" + regionType);
	}

	/** Waits up to 20 s for a query to return the given number of rows. */
	public static List<List<Object>> await(int rows, String sql, Object... args) throws Exception {
		List<List<Object>> result = query(sql, args);
		// Up to 100 tries 200 ms apart, about 20 s plus query time. The last result is returned
		// even if the count never matched, so callers must still assert its size.
		for (int i = 0; i < 100 && result.size() != rows; i++) {
			Thread.sleep(200);
			result = query(sql, args);
		}
		return result;
	}

	/** The DEFINITION entries of a region, from its shipped definition file, as a loader writes them. */
	public static void putDefinition(RVTestServer server, String region, String defFile) {
		// Each field's type is the property named by the field itself, listed in objFields order.
		Properties p = PBHelper.getCacheDefinitionProps(definition(defFile), false);
		ArrayList<Object> types = new ArrayList<Object>();
		ArrayList<Object> natTypes = new ArrayList<Object>();
		for (String f : p.getProperty("objFields").split(",")) {
			types.add(p.getProperty(f));
		}
		for (String f : p.getProperty("naturalKeyFields").split(",")) {
			natTypes.add(p.getProperty(f));
		}
		com.gemstone.gemfire.cache.Region def = server.region(region + "/DEFINITION");
		// Stored as ArrayList rather than the fixed-size list Arrays.asList returns.
		def.put("OBJFIELDS", new ArrayList<Object>(Arrays.asList(p.getProperty("objFields").split(","))));
		def.put("KEYFIELDS", new ArrayList<Object>(Arrays.asList(p.getProperty("keyFields").split(","))));
		def.put("AGGFIELDS", new ArrayList<Object>(Arrays.asList(p.getProperty("aggFields").split(","))));
		def.put("NATFIELDS", new ArrayList<Object>(Arrays.asList(p.getProperty("naturalKeyFields").split(","))));
		def.put("FIELDTYPE", types);
		def.put("NATFIELDTYPE", natTypes);
	}
}
