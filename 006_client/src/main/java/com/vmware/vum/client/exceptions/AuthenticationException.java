/*
 * Unchecked exception carrying either nothing or a wrapped cause.
 */
package com.vmware.vum.client.exceptions;

public class AuthenticationException extends RuntimeException {

	public AuthenticationException() {
		super();
	}
	public AuthenticationException(Exception e) {
		super(e);
	}

}
