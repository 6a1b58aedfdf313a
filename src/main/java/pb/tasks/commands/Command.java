package pb.tasks.commands;

import com.gemstone.gemfire.addon.command.CommandResults;

import pb.entities.RequestEntity;

/** A request type served on the cache server; its results carry a ResponseEntity. */
public interface Command {

	/**
	 * RVSerialCmdExecutorTask makes a new command for each request, so nothing is shared between
	 * calls.
	 */
	CommandResults execute(RequestEntity requestEntity);
}
