/*
 * Signals a checksum problem and carries either a message or the file at fault. getMessage returns
 * null when the exception is built from a file, and getFileInError returns null when it is built
 * from a message.
 */
package com.callemex.toolbox.dealer.exception;

import java.io.File;

public class ChecksumException extends Exception {
	private static final long serialVersionUID = -7157135812597283372L;
	private String message;
	private File fileInError;
	public ChecksumException(String message){
		this.message = message;
	}
	public ChecksumException(File fileInError){
		this.fileInError=fileInError;
	}
	public String getMessage() {
		return this.message;
	}
	public File getFileInError(){
		return fileInError;
	}
}
