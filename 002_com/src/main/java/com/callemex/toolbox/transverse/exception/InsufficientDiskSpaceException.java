package com.callemex.toolbox.transverse.exception;

/**
 * Thrown when there is not enough space left on the filesystem to complete the operation
 * 
 *
 */
public class InsufficientDiskSpaceException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Both sizes stay 0 when the no-argument constructor is used, so 0 here can mean "not given"
	 * as well as a real size.
	 */
	private long requiredSpace;
	private long remainingSpace;

	/**
	 * Constructor
	 */
	public InsufficientDiskSpaceException() {
		super();
		requiredSpace = 0;
		remainingSpace = 0;
	}

	/**
	 * Constructor with required space and remaining space parameters
	 * 
	 * @param requiredSpace
	 * @param remainingSpace
	 */
	public InsufficientDiskSpaceException(long requiredSpace, long remainingSpace) {
		// No message is passed to Exception, so getMessage() returns null; the numbers are only
		// readable through the getters.
		super();
		this.remainingSpace = remainingSpace;
		this.requiredSpace = requiredSpace;
	}

	/**
	 * Getter for required space
	 * 
	 * @return the requiredSpace
	 */
	public long getRequiredSpace() {
		return requiredSpace;
	}

	/**
	 * Getter for remaining space
	 * 
	 * @return the remainingSpace
	 */
	public long getRemainingSpace() {
		return remainingSpace;
	}

}
