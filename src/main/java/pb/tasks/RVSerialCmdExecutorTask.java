/*
 * Server-side command task that picks a Command by the request's type and returns its results
 * within the same call. The RequestEntity travels inside the task: toData writes the superclass
 * state and then the request, and fromData must read them back in that order. A request type
 * outside the five known ones comes back as an ERROR response rather than as an exception.
 */
package pb.tasks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.log4j.Logger;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.Instantiator;
import com.gemstone.gemfire.addon.command.AbstractCommandTask;
import com.gemstone.gemfire.addon.command.CommandResults;

import pb.entities.RequestEntity;
import pb.entities.ResponseEntity;
import pb.tasks.commands.Command;
import pb.tasks.commands.DrillThruCommand;
import pb.tasks.commands.IteratorDataCommand;
import pb.tasks.commands.IteratorKeyCommand;
import pb.tasks.commands.ReplineCommand;
import pb.tasks.commands.SaveUserPortCommand;

/**
 * Runs a client request on the server with the command its request type names,
 * and returns the command's results to the waiting client.
 */
public class RVSerialCmdExecutorTask extends AbstractCommandTask {

	static Logger log = Logger.getLogger(RVSerialCmdExecutorTask.class.getName());

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty request so that fromData has an instance to fill; setRequestEntity can
	 * swap it before the task is sent.
	 */
	protected RequestEntity reqEntity = new RequestEntity();

	static {
		Instantiator.register(new Instantiator(RVSerialCmdExecutorTask.class, 10118) {
			public DataSerializable newInstance() {
				return new RVSerialCmdExecutorTask();
			}
		});
	}

	public void setRequestEntity(RequestEntity reqEntity) {
		this.reqEntity = reqEntity;
	}

	@Override
	public CommandResults runTask(Object arg) {
		String type = reqEntity.getRequestType();
		Command command = null;
		// Matching ignores case, so "repline" and "REPLINE" both select ReplineCommand; a null
		// type matches none and falls through to the error result.
		if ("REPLINE".equalsIgnoreCase(type)) {
			command = new ReplineCommand();
		} else if ("DRILLTHRU".equalsIgnoreCase(type)) {
			command = new DrillThruCommand();
		} else if ("ITERATOR_KEY_REQUEST".equalsIgnoreCase(type)) {
			command = new IteratorKeyCommand();
		} else if ("ITERATOR_DATA_REQUEST".equalsIgnoreCase(type)) {
			command = new IteratorDataCommand();
		} else if ("SAVE_USERPORT".equalsIgnoreCase(type)) {
			command = new SaveUserPortCommand();
		}
		if (command == null) {
			return errorResults("Unsupported request type " + type);
		}
		return command.execute(reqEntity);
	}

	/**
	 * Logs the message and wraps it in a ResponseEntity with status ERROR and the request's id, so
	 * the client receives the failure as ordinary results. RVCmdExecutorTask reuses this for
	 * runtime exceptions.
	 */
	protected CommandResults errorResults(String message) {
		log.error("Request [" + reqEntity.getRequestId() + "]: " + message);
		ResponseEntity response = new ResponseEntity();
		response.setResponseId(reqEntity.getRequestId());
		response.setStatus("ERROR");
		response.setMessage(message);
		return new CommandResults(response);
	}

	@Override
	public void fromData(DataInput input) throws IOException, ClassNotFoundException {
		super.fromData(input);
		this.reqEntity.fromData(input);
	}

	@Override
	public void toData(DataOutput output) throws IOException {
		super.toData(output);
		this.reqEntity.toData(output);
	}
}
