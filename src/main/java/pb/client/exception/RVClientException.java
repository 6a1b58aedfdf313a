package pb.client.exception;

/** Error reported to the client; its message starts with a code such as VALIDATION_ERROR. */
public class RVClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message reads "CODE: message", so the code can be taken from its start.
	 */
	public RVClientException(String code, String message) {
		super(code + ": " + message);
	}

	public RVClientException(String code, String message, Throwable cause) {
		super(code + ": " + message, cause);
	}
}
