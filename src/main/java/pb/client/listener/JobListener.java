package pb.client.listener;

import java.util.Properties;

/** Watches a cache server for new jobs. */
public abstract class JobListener {

	/** Starts listening; props name the "server" as host:port/region. */
	public abstract void start(Properties props);

	/**
	 * Ends the listening that start began.
	 */
	public abstract void stop();
}
