package pb.tasks;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.Instantiator;
import com.gemstone.gemfire.addon.command.CommandResults;

/**
 * Runs a client request on the server as RVSerialCmdExecutorTask does, but returns
 * at once and sends the command's results to the client's inbox when they are ready.
 */
public class RVCmdExecutorTask extends RVSerialCmdExecutorTask {

	private static final long serialVersionUID = 1L;

	static {
		// Id 10120 must not clash with RVSerialCmdExecutorTask's 10118 or any other.
		Instantiator.register(new Instantiator(RVCmdExecutorTask.class, 10120) {
			public DataSerializable newInstance() {
				return new RVCmdExecutorTask();
			}
		});
	}

	@Override
	public CommandResults runTask(final Object arg) {
		// The work runs on its own thread, so the empty CommandResults below is the caller's
		// immediate reply.
		new Thread(new Runnable() {
			public void run() {
				CommandResults results;
				try {
					results = RVCmdExecutorTask.super.runTask(arg);
				} catch (RuntimeException e) {
					results = errorResults(String.valueOf(e));
				}
				sendResults(results);
			}
		}).start();
		return new CommandResults();
	}
}
