/*
 * A checked exception whose constructors pass an optional message and cause straight to Exception;
 * callers must catch it or declare it.
 */
package com.bravalia.robomaze.exceptions;

public class LevelLoadingException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public LevelLoadingException() {
	}

	public LevelLoadingException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public LevelLoadingException(String detailMessage) {
		super(detailMessage);
	}

	public LevelLoadingException(Throwable throwable) {
		super(throwable);
	}

}
