/*
 * The base of the upload server's own exceptions: each carries the StatusCode that its reply
 * reports.
 */
package com.vmware.updatemanager.fileupload;

public class BaseException extends Exception {

	public BaseException(StatusCode code, String message) {
		super(message);
		_statusCode = code;
	}

	public BaseException(StatusCode code, String message, Throwable cause) {
		super(message, cause);
		_statusCode = code;
	}

	public StatusCode getStatusCode() {
		return _statusCode;
	}

	private final StatusCode _statusCode;
}
