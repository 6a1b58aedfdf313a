/*
 * Wraps one JDBC connection to an RDS GemFire store and runs lookups and queries against named
 * regions over it. A single shared instance, made on first use by getInstance, opens the
 * connection once, and every method then creates and closes its own Statement on it. The retrying
 * methods loop until the query succeeds: a NoAvailableServersException makes them sleep
 * RVConstants.RETRYSLEEP and try again, while failUnlessOutage turns any other error into an
 * IllegalStateException. Results are reset before each retry so rows are not doubled. getRDSData
 * and RDSQuery first select RDSI keys, then fetch the full records through RDSBulkGet or RDSGet.
 */
package pb.utils;

import com.citi.rds.model.RDSTimeSeriesModel;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public final class DSPClientWrapper {
	static Logger log = Logger.getLogger(DSPClientWrapper.class.getName());
	/**
	 * Opened once in the constructor and shared by every query method; no method reopens it after
	 * a failure.
	 */
	Connection conn = null;
	/**
	 * Null until the first getInstance call, which stores the instance it creates here.
	 */
	static DSPClientWrapper dspClient = null;

	/**
	 * Builds the connection URL from the RDS_ALIAS_KEY system property and opens the connection
	 * with the QueryHint property. Any failure is printed and rethrown as an
	 * IllegalStateException, so no instance exists without a connection.
	 */
	private DSPClientWrapper() {
		
		try {
			String rdsAliasKey=System.getProperty("RDS_ALIAS_KEY");
			// Without the alias no URL can be formed, so the whole JVM exits with status -1
			// instead of throwing.
			if (rdsAliasKey == null) {
				log
						.info("RDS ALIAS KEY IS NULL. Please set RDS_ALIAS_KEY in JAVA ENV ARG");
				System.exit(-1);
			}
			// Loading the driver class by name lets it register with DriverManager before
			// getConnection is called.
			Class.forName("gfinet.messaging.jdbc.gemfire.GFIGemfireDriver");
			String url = "jdbc:gfinet:gemfire:" + rdsAliasKey;
			Properties props = new Properties();
			props
					.put("QueryHint",
							"/TRADE/>,/MARKET/>,/INDICATIVE/>,/RESULTCONTEXT/>,/POSITION/>,/RESULTS/>");
			conn = DriverManager.getConnection(url, props);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new IllegalStateException("Cannot connect to RDS: " + ex, ex);
		}
	}

	/** Only an outage is waited out and retried: any other error of a query is thrown. */
	private static void failUnlessOutage(Exception e) {
		if (!(e instanceof com.gemstone.gemfire.cache.client.NoAvailableServersException))
			throw new IllegalStateException("RDS query failed: " + e, e);
	}

	/**
	 * Creates the instance lazily on the first call and returns that same object afterwards, so
	 * the connection is opened at most once through this path.
	 */
	public static DSPClientWrapper getInstance() {
		if (dspClient == null) {
			dspClient = new DSPClientWrapper();
		}
		return dspClient;
	}

	/**
	 * Fetches one record by its RDSI key and returns the first column of the first row, or null
	 * when no row matches.
	 */
	public Object RDSGet(Object objId, String region) {
		boolean success = false;
		boolean warningprinted = false;
		while (!success) {
			try {
				Statement s = conn.createStatement();
				// The key is appended as a long literal, so an objId of 42 gives "where RDSI=42L".
				ResultSet rs = s.executeQuery("SELECT * FROM " + region
						+ "  where RDSI=" + objId.toString() + "L");
				success = true;
				// Returns on the first row; any other matching rows are not read.
				while (rs.next()) {
					Object found = rs.getObject(1);
					rs.close();
					s.close();
					return found;
				}
				rs.close();
				s.close();
			} catch (Exception pe) {
				// This method has no separate outage catch, so an outage passes through here and
				// is retried, while any other error ends the call with an exception.
				failUnlessOutage(pe);
				log.info("SERVER NOT AVAILABLE...");
				// The stack trace is printed only for the first failure of a call, but the two
				// info lines are logged on every retry.
				if (!warningprinted)
					pe.printStackTrace();
				warningprinted = true;
				success = false;
				try {
					// An interrupt during the wait is swallowed and the loop simply tries again.
					Thread.sleep(RVConstants.RETRYSLEEP);
				} catch (Exception ex) {
				}
				log.info("RETRY TO CONNECT...");
			}
		}
		// Reached only after a query that returned no rows.
		log.debug("[QUERY][RDSI =" + objId.toString() + "L][" + region + "]");

		return null;
	}

	/**
	 * Returns full records matching a WHERE condition, sorted by as-of date when they are time
	 * series models.
	 */
	public ArrayList<Object> RDSBulkQuery(String query, String region) {
		ArrayList<Object> result = new ArrayList<Object>();
		boolean success = false;
		boolean warningprinted = false;
		while (!success) {
			try {
				long start = System.currentTimeMillis();
				// A condition that does not mention RDSI is resolved in two steps by getRDSData:
				// first the matching keys, then the records. Only conditions that mention RDSI run
				// as a single SELECT *.
				if (query.indexOf("RDSI") == -1) {
					result = getRDSData(query, region);
				} else {
					Statement s = conn.createStatement();
					ResultSet rs = s.executeQuery("SELECT * FROM " + region
							+ " WHERE " + query);
					while (rs.next()) {
						result.add(rs.getObject(1));
					}
					try {
						// Sorts ascending by getAsOfD. If any element is not an
						// RDSTimeSeriesModel, the cast throws and the exception is caught below.
						Collections.sort(result, new Comparator() {
							public int compare(Object a, Object b) {
								if (((RDSTimeSeriesModel) a).getAsOfD() > ((RDSTimeSeriesModel) b)
										.getAsOfD())
									return 1;
								else if (((RDSTimeSeriesModel) a).getAsOfD() < ((RDSTimeSeriesModel) b)
										.getAsOfD())
									return -1;
								else
									return 0;
							}
						});
					} catch (Exception f) {
						// results that are not time series models keep their order
					}
					// Elapsed time uses integer division, so 2500 ms is logged as 2 and anything
					// under a second as 0.
					log.info("[TIME][BULKQUERY][" + region + "][" + result.size()
							+ "][" + (System.currentTimeMillis() - start) / 1000
							+ "]");

					rs.close();
					s.close();
				}
				success = true;
			} catch (com.gemstone.gemfire.cache.client.NoAvailableServersException pe) {
				log.info("SERVER NOT AVAILABLE...");
				pe.printStackTrace(System.out);
				success = false;
				// Drops rows gathered by the failed attempt so the retry does not append
				// duplicates.
				result.clear();
				try {
					Thread.sleep(RVConstants.RETRYSLEEP);
				} catch (Exception ex) {
				}
				log.info("RETRY TO CONNECT...");
			} catch (Exception pe) {
				// Outages are already caught by the handler above, so in this method the call
				// always throws.
				failUnlessOutage(pe);
				log.info("SERVER NOT AVAILABLE...");
				if (!warningprinted)
					pe.printStackTrace();
				warningprinted = true;
				success = false;
				result.clear();
				try {
					Thread.sleep(RVConstants.RETRYSLEEP);
				} catch (Exception ex) {
				}
				log.info("RETRY TO CONNECT...");
			}

		}

		return result;
	}

	/**
	 * Fetches the records for a list of RDSI keys in one IN SET query and sorts them by as-of date
	 * when possible.
	 */
	public ArrayList<Object> RDSBulkGet(ArrayList<Object> objIds, String region) {
		ArrayList<Object> result = new ArrayList<Object>();

		// Without this check, the setCharAt below would overwrite the opening parenthesis and
		// produce "SET)".
		if (objIds.size() == 0 ) {
			return result;
		} 
		
		// Keys 5 and 7 build " WHERE RDSI IN SET(5L,7L,", and the final comma is then replaced by
		// ')'.
		StringBuffer keyslist = new StringBuffer(" WHERE RDSI IN SET(");
		for (Object key : objIds) {
			keyslist.append(key.toString());
			keyslist.append("L,");
		}
		keyslist.setCharAt(keyslist.length() - 1, ')');
		boolean success = false;
		boolean warningprinted = false;
		while (!success) {
			try {

				Statement s = conn.createStatement();
				long start = System.currentTimeMillis();
				ResultSet rs = s.executeQuery("SELECT  * FROM " + region
						+ keyslist.toString());
				// The logged time covers only executeQuery, not reading the rows, and it is
				// truncated to whole seconds.
				log.info("[TIME][BULKGET][" + region + "][" + objIds.size()
						+ "][" + (System.currentTimeMillis() - start) / 1000
						+ "]");
				while (rs.next()) {
					result.add(rs.getObject(1));
				}
				try {
					Collections.sort(result, new Comparator() {
						public int compare(Object a, Object b) {
							if (((RDSTimeSeriesModel) a).getAsOfD() > ((RDSTimeSeriesModel) b)
									.getAsOfD())
								return 1;
							else if (((RDSTimeSeriesModel) a).getAsOfD() < ((RDSTimeSeriesModel) b)
									.getAsOfD())
								return -1;
							else
								return 0;
						}
					});
				} catch (Exception f) {
					// results that are not time series models keep their order
				}

				rs.close();
				s.close();
				success = true;
			} catch (com.gemstone.gemfire.cache.client.NoAvailableServersException sne) {
				log.info("SERVER NOT AVAILABLE...");
				sne.printStackTrace(System.out);
				success = false;
				result.clear();
				try {
					Thread.sleep(RVConstants.RETRYSLEEP);
				} catch (Exception ex) {
				}
				log.info("RETRY TO CONNECT...");

			} catch (Exception pe) {
				// Outages never reach this handler because the catch above takes them, so this
				// call always throws.
				failUnlessOutage(pe);
				log.info("SERVER NOT AVAILABLE...");
				if (!warningprinted)
					pe.printStackTrace();
				warningprinted = true;
				success = false;
				result.clear();
				try {
					Thread.sleep(RVConstants.RETRYSLEEP);
				} catch (Exception ex) {
				}
				log.info("RETRY TO CONNECT...");
			}
		}
		return result;
	}

	/**
	 * Runs a complete query string as given and collects the first column of each row in server
	 * order, with no sorting. It uses the same retry rules as the bulk methods.
	 */
	public ArrayList executeRDSFullQuery(String query) {
		ArrayList result = new ArrayList();
		boolean success = false;
		boolean warningprinted = false;
		while (!success) {
			try {
				Statement s = conn.createStatement();
				ResultSet rs = s.executeQuery(query);
				while (rs.next()) {
					result.add(rs.getObject(1));
				}
				rs.close();
				s.close();

				success = true;
			} catch (com.gemstone.gemfire.cache.client.NoAvailableServersException sne) {
				log.info("SERVER NOT AVAILABLE...");
				sne.printStackTrace(System.out);
				success = false;
				result.clear();
				try {
					Thread.sleep(RVConstants.RETRYSLEEP);
				} catch (Exception ex) {
				}
				log.info("RETRY TO CONNECT...");

			} catch (Exception pe) {
				// This call always throws, because outages are caught by the handler above.
				failUnlessOutage(pe);
				log.info("SERVER NOT AVAILABLE...");
				if (!warningprinted)
					pe.printStackTrace();
				warningprinted = true;
				success = false;
				result.clear();
				try {
					Thread.sleep(RVConstants.RETRYSLEEP);
				} catch (Exception ex) {
				}
				log.info("RETRY TO CONNECT...");
			}
		}
		return result;
	}

	/**
	 * Runs a complete query and maps column 2 to column 1 as longs in a TreeMap, so the entries
	 * come out in ascending order of column 2.
	 */
	public TreeMap<Long,Long> executeRDSFullQueryDual(String query) {
		TreeMap<Long,Long> result = new TreeMap<Long,Long>();
		boolean success = false;
		boolean warningprinted = false;
		while (!success) {
			try {
				Statement s = conn.createStatement();
				ResultSet rs = s.executeQuery(query);
				while (rs.next()) {
					// If two rows share the same column 2 value, the later row's column 1 value
					// replaces the earlier one.
					result.put(rs.getLong(2),rs.getLong(1));
				}
				rs.close();
				s.close();

				success = true;
			} catch (Exception pex) {
				// Outages reach this handler and are retried; any other exception is thrown from
				// here.
				failUnlessOutage(pex);
				log.info("SERVER NOT AVAILABLE...");
				if (!warningprinted)
					pex.printStackTrace();
				warningprinted = true;
				success = false;
				result.clear();
				try {
					Thread.sleep(RVConstants.RETRYSLEEP);
				} catch (Exception ex) {
				}
				log.info("RETRY TO CONNECT...");
			}
		}
		return result;
	}

	/**
	 * Runs the query once with no retry. Rows are stepped through but never added, so the list
	 * returned is the empty one created above. Any exception is printed to stdout and not
	 * rethrown.
	 */
	public LinkedList<Object>  executeRDSFullQueryFast(String query) {
		LinkedList<Object>  result = new LinkedList<Object> ();
		try {
			
			Statement s = conn.createStatement();
			
			ResultSet rs = s.executeQuery(query);
			while (rs.next()) {
			}
			rs.close();
			s.close();
			
		} catch (Exception ex) {
			ex.printStackTrace(System.out);

		}
		return result;
	}

	/**
	 * Finds the first RDSI matching a condition and returns its full record through a second
	 * lookup. Returns null when nothing matches.
	 */
	public Object RDSQuery(Object query, String region) {
		boolean success = false;
		boolean warningprinted = false;
		while (!success) {
			try {
				Statement s = conn.createStatement();
				ResultSet rs = s.executeQuery("SELECT RDSI FROM " + region
						+ "  where " + query.toString());

				while (rs.next()) {
					Object rdsi = rs.getObject(1);
					rs.close();
					s.close();
					// The statement is closed before RDSGet runs its own retrying query on the
					// shared connection.
					return RDSGet(rdsi, region);
				}
				rs.close();
				s.close();
				success = true;
			} catch (com.gemstone.gemfire.cache.client.NoAvailableServersException sne) {
				log.info("SERVER NOT AVAILABLE...");
				sne.printStackTrace(System.out);
				success = false;
				try {
					Thread.sleep(RVConstants.RETRYSLEEP);
				} catch (Exception ex) {
				}
				log.info("RETRY TO CONNECT...");

			} catch (Exception pe) {
				// Outages are caught above, so this call always throws.
				failUnlessOutage(pe);
				log.info("SERVER NOT AVAILABLE...");
				if (!warningprinted)
					pe.printStackTrace();
				warningprinted = true;
				success = false;
				try {
					Thread.sleep(RVConstants.RETRYSLEEP);
				} catch (Exception ex) {
				}
				log.info("RETRY TO CONNECT...");
			}
		}
		return null;
	}

	/**
	 * Two-step fetch: collects the RDSI keys matching the condition, then loads their records with
	 * RDSBulkGet, which applies its own retry loop and sorting.
	 */
	public ArrayList getRDSData(Object query, String region) {
		ArrayList keys = new ArrayList();
		boolean success = false;
		boolean warningprinted = false;
		while (!success) {
			try {
				Statement s = conn.createStatement();
				ResultSet rs = s.executeQuery("SELECT RDSI FROM " + region
						+ "  where " + query.toString());
				while (rs.next()) {
					keys.add(rs.getObject(1));
				}
				rs.close();
				s.close();
				success = true;
				// An empty key list still reaches RDSBulkGet, which then returns an empty list
				// without querying.
				return RDSBulkGet(keys, region);
			} catch (com.gemstone.gemfire.cache.client.NoAvailableServersException sne) {
				log.info("SERVER NOT AVAILABLE...");
				sne.printStackTrace(System.out);
				success = false;
				keys.clear();
				try {
					Thread.sleep(RVConstants.RETRYSLEEP);
				} catch (Exception ex) {
				}
				log.info("RETRY TO CONNECT...");

			} catch (Exception pe) {
				// This call always throws, because outages are caught by the handler above.
				failUnlessOutage(pe);
				log.info("SERVER NOT AVAILABLE...");
				if (!warningprinted)
					pe.printStackTrace();
				warningprinted = true;
				success = false;
				keys.clear();
				try {
					Thread.sleep(RVConstants.RETRYSLEEP);
				} catch (Exception ex) {
				}
				log.info("RETRY TO CONNECT...");

			}
		}
		// The loop exits only through the return above or a thrown exception, so control never
		// arrives here.
		return null;
	}

	/**
	 * Same key selection as getRDSData, but returns the raw RDSI values instead of loading the
	 * records.
	 */
	public ArrayList getRDSIData(Object query, String region) {
		ArrayList keys = new ArrayList();
		boolean success = false;
		boolean warningprinted = false;
		while (!success) {
			try {
				Statement s = conn.createStatement();
				ResultSet rs = s.executeQuery("SELECT RDSI FROM " + region
						+ "  where " + query.toString());
				while (rs.next()) {
					keys.add(rs.getObject(1));
				}
				rs.close();
				s.close();
				success = true;
			} catch (com.gemstone.gemfire.cache.client.NoAvailableServersException sne) {
				log.info("SERVER NOT AVAILABLE...");
				sne.printStackTrace(System.out);
				success = false;
				keys.clear();
				try {
					Thread.sleep(RVConstants.RETRYSLEEP);
				} catch (Exception ex) {
				}
				log.info("RETRY TO CONNECT...");

			} catch (Exception pe) {
				failUnlessOutage(pe);
				log.info("SERVER NOT AVAILABLE...");
				if (!warningprinted)
					pe.printStackTrace();
				warningprinted = true;
				success = false;
				keys.clear();
				try {
					Thread.sleep(RVConstants.RETRYSLEEP);
				} catch (Exception ex) {
				}
				log.info("RETRY TO CONNECT...");

			}
		}
		return keys;
	}
}
