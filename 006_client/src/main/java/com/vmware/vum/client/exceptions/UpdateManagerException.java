/*
 * Checked exception built from a message, a cause, or both.
 */
package com.vmware.vum.client.exceptions;

public class UpdateManagerException extends Exception {

	private static final long serialVersionUID = -7668639913918036767L;

	/**
	 * Uses the cause's own message, not the cause's toString that the one-argument Throwable
	 * constructor would use.
	 */
	public UpdateManagerException(Exception e) {
		super(e.getMessage(), e);
	}
	
	public UpdateManagerException(final String message) {
		super(message);
	}

    public UpdateManagerException(final String message, Exception e) {
        super(message, e);
    }

}
