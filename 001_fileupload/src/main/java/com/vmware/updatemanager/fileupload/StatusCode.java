/*
 * Lists the numbered outcomes reported to clients, each with a fixed message, and renders them as
 * the XML fragment that fills the %1$s slot of every reply template.
 */
package com.vmware.updatemanager.fileupload;

public enum StatusCode {
	SCODE_SUCCESS(1001, "Success"), 
	SCODE_FAIL_ALREADY_EXISTS(1002, "Failure, A file already exists"),
	SCODE_FAIL_AUTH_INVALID_USER(1003, "Failure, Authentication failed, not a valid user"),
	SCODE_FAIL_IMPROPER_PRIV(1004, "Failure, AAuthorization failed, user doesn't have enough privileges to upload file"),
	SCODE_FAIL_AUTH_VUM_DISCONNECT(1005, "Failure, Authentication failed, VUM Server couldn't be contacted"),
	SCODE_FAIL_INTEGRITY(1006, "Failure, the file integrity check failed."),
	SCODE_FAIL_NOT_ENOUGH_SPACE(1007, "Failure, not enough space to upload the file."),
	SCODE_FAIL_INVALID_PARAMETERS(1008, "Failure, Invalid OR missing parameters"),
	SCODE_FAIL_EXTRACT_ERROR(1009, "Failure, Script or Package.xml couldn't be extracted."),
	SCODE_FAIL_INVALID_SESSION(1010, "Failure, Invalid session, please login again"),
	SCODE_FAIL_INVALID_JOBID(1011, "Failure, Invalid job-id, please try a valid job-id in the request"),
	SCODE_SUCCESS_JOB_RUNNING(1012, "Success, Job is accepted, job is still running"),
	SCODE_ERR_UNKNOWN(1013, "Failure, Unknown Error"),
	SCODE_FAIL_CHECKSUM(1014, "Failure, invalid checksum."),
	SCODE_FAIL_PERSIST(1015, "Failure, unable to persist package. Please check if the patch store has enough space or if the package is already imported."),
	SCODE_FAIL_UNSUPPORTED(1016, "Failure, unsupported file extension."),
	SCODE_FAIL_UNSUPPORTED_REL(1017, "Failure, upgrade release not supported by this version of Update Manager.");
	
	/**
	 * Codes run from 1001 to 1017 in declaration order, and each number is used once.
	 */
	StatusCode(int value, String description) {
		_value			= value;
		_description	= description;
	}
	
	/**
	 * Returns the bare number without the message; toString is what goes on the wire.
	 */
	public int value() {
		return _value;
	}
	
	/**
	 * SCODE_SUCCESS renders as '  <statusCode>1001</statusCode>  <message>Success</message>'.
	 * Descriptions are inserted without escaping, so they must stay free of < and & for the reply
	 * to remain well-formed.
	 */
	public String toString() {
		return String.format(STRING_REP,
							_value,
							_description);
	}
	
	private final int _value;
	private final String _description;
	private static final String STRING_REP = "  <statusCode>%1$d</statusCode>" + 
												"  <message>%2$s</message>";
}
