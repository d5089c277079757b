/*
 * Checked exception for this package whose four constructors mirror Exception's empty, message,
 * cause and message-with-cause forms.
 */
package com.soldara.raven;

public class RavenException extends Exception {

	private static final long serialVersionUID = 8496757254909232796L;

	public RavenException() {
		super();
	}

	public RavenException(String message) {
		super(message);
	}

	public RavenException(Throwable cause) {
		super(cause);
	}

	public RavenException(String message, Throwable cause) {
		super(message, cause);
	}

}
