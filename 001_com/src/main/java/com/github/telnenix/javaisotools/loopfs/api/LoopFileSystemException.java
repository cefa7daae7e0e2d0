/*
 * IOException subtype for loop file system errors. Its constructors pass the message and cause
 * straight to IOException.
 */
package com.github.telnenix.javaisotools.loopfs.api;

import java.io.IOException;

public class LoopFileSystemException extends IOException {

	public LoopFileSystemException() {
	}

	public LoopFileSystemException(String message) {
		super(message);
	}

	public LoopFileSystemException(Throwable cause) {
		super(cause);
	}

	public LoopFileSystemException(String message, Throwable cause) {
		super(message, cause);
	}

}
