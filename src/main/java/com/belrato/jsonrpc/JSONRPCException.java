package com.belrato.jsonrpc;

/**
 * Failure of a JSON-RPC call.
 * Codes: 2 = the server cannot be reached (I/O), 10 = bad HTTP status, 15 = not a JSON-RPC response,
 * -10 = params that cannot be encoded; a server error object gives its own code. The message is never null.
 */
public class JSONRPCException extends Exception {

	private static final String DEFAULT_MESSAGE = "An error occurred, please try again later.";

	private int errorCode = 0;

	public JSONRPCException() {
		super(DEFAULT_MESSAGE);
	}

	public JSONRPCException(String _message) {
		super(_message != null ? _message : DEFAULT_MESSAGE);
	}

	public JSONRPCException(String _message, Throwable _cause) {
		super(_message != null ? _message : DEFAULT_MESSAGE, _cause);
	}

	public JSONRPCException(String _message, int _errorCode) {
		this(_message);
		errorCode = _errorCode;
	}

	public JSONRPCException(String _message, int _errorCode, Throwable _cause) {
		this(_message, _cause);
		errorCode = _errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
