package com.github.telnenix.javaisotools.loopfs.api;

/**
 * An entry that represents a {@link File} within a {@link FileSystem}.
 * 
 */
public interface FileEntry {
	/**
	 * Gets the name of the entry.
	 * 
	 * @return The name
	 */
	String getName();

	/**
	 * Gets the full path of the entry.
	 * 
	 * @return The path
	 */
	String getPath();

	/**
	 * Gets the last modified time in milliseconds since the epoch.
	 * 
	 * @return Milliseconds since the epoch.
	 */
	long getLastModifiedTime();

	/**
	 * Checks if this entry represents a directory.
	 * 
	 * @return <code>true</code> for directories.
	 */
	boolean isDirectory();

	/**
	 * Gets the size of the file.
	 * 
	 * @return The size of the file in bytes.
	 */
	long getSize();
}
