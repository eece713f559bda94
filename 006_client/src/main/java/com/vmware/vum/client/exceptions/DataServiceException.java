/*
 * Unchecked exception that only wraps a cause.
 */
package com.vmware.vum.client.exceptions;

public class DataServiceException extends RuntimeException {

	public DataServiceException(Exception e) {
		super(e);
	}

}
