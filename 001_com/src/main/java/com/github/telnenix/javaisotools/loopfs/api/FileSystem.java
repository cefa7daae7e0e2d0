package com.github.telnenix.javaisotools.loopfs.api;

import java.io.Closeable;
import java.io.InputStream;

/**
 * Primary interface into the loop file systems.
 * 
 */
public interface FileSystem<T extends FileEntry> extends Iterable<T>, Closeable {

	/**
	 * Get a stream that reads the raw bytes from a file.
	 * 
	 * @param entry
	 *            the file.
	 * @return the input stream.
	 */
	InputStream getInputStream(T entry);

	/**
	 * Check if we are closed
	 * 
	 * @return <code>true</code> if closed.
	 */
	boolean isClosed();

}
