/*
 * Unchecked failure for file management, with an optional wrapped cause.
 */
package com.samsung.resource;

public class FileManagerException extends RuntimeException {

	public FileManagerException(String message) {
		super(message);
	}

	public FileManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
