/*
 * Checked exception that carries only a message, no cause.
 */
package com.valdador.businesstrip.exception;

public class DMException extends Exception {

	private static final long serialVersionUID = 1L;

	public DMException(String msg) {
		super(msg);
	}

}
