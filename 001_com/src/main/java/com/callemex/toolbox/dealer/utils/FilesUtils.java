package com.callemex.toolbox.dealer.utils;

import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for directory sizes and stream-to-file copies; the private constructor keeps it
 * from being instantiated.
 */
public class FilesUtils {

	/** Buffer length, in bytes. */
	private static final int BUFFER = 8 * 1024 * 1024;

	/** the logger. */
	private static Logger logger = LoggerFactory.getLogger(FilesUtils.class);

	private FilesUtils() {
	}

	public static boolean isDirectory(File fichier) {
		return fichier != null && fichier.exists() && fichier.isDirectory();
	}

	/**
	 * Returns the size of a directory
	 *
	 * @param directory
	 *            Directory
	 * @return the total size of the files it contains
	 */
	public static long folderSize(File directory) {
		long length = 0;
		// listFiles returns null when the path is not a directory or cannot be read, so such a
		// path counts as zero bytes.
		if (directory.listFiles() == null) {
			return 0;
		}
		for (File file : directory.listFiles()) {
			if (file.isFile()) {
				length += file.length();
			} else {
				// Anything that is not a regular file is recursed into; a subdirectory that cannot
				// be listed adds zero.
				length += folderSize(file);
			}
		}
		return length;
	}

	/**
	 *
	 * This method copies the content of inputStream on the targetFile
	 *
	 * @param source
	 *            the InputStream to be copied.
	 * @param target
	 *            the new file.
	 *
	 * @exception TechnicalException
	 *                if an unknwon exception occurs: - throws technicalException
	 */
	public static void nioBufferCopy(InputStream source, File target) throws TechnicalException {
		// Both channels are closed by try-with-resources, so the caller's input stream is closed
		// too when the copy ends.
		try (ReadableByteChannel in = Channels.newChannel(source);) {
			try (FileOutputStream f = new FileOutputStream(target);) {
				FileChannel out = f.getChannel();
				// Use the direct ByteBuffer to write in the file.
				ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER);
				// A read may return zero bytes without reaching end of stream; only -1 ends the
				// loop.
				while (in.read(buffer) != -1) {
					buffer.flip();
					// A channel write may write fewer bytes than remain, so it is repeated until
					// the buffer is drained.
					while (buffer.hasRemaining()) {
						out.write(buffer);
					}
					// Clearing resets position and limit so the next read fills the whole buffer
					// again.
					buffer.clear();
				}	
			}
		} catch (IOException e) {
			logger.error("An unknwon exception has occured IOException: {}", e);
			throw new TechnicalException(4, e);
		}
	}

	/**
	 * Method which copy file from stream , by completing partially processed size in progression control parameter
	 *
	 * @param source
	 *            : Inputstream of file to copy
	 * @param target
	 *            : File to generate
	 * @param processProgression
	 *            : process progression control parameter
	 * @param messageProperties
	 *            : Property Message
	 * @return size processed
	 * @throws IOException
	 */
	public static long customWriteByteArrayToFile(InputStream source, File target, ProcessProgression processProgression,
			Properties messageProperties) throws IOException {

		// set local size processed
		long localProcessedSize = processProgression.getProcessedSize();
		// Read data from input in read buffer
		byte[] data = new byte[BUFFER];
		// Each chunk is appended to the target, so an existing file keeps its earlier content; the
		// caller must start from an empty or absent file for a fresh copy.
		int nRead;
		// Bytes Array which offers bytes for writing in target
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Reading
		while ((nRead = source.read(data, 0, data.length)) != -1) {
			// The byte buffer holds one chunk only; it is written out and reset on every pass, so
			// size() equals nRead here.
			buffer.write(data, 0, nRead);
			// write buffer content in file
			FileUtils.writeByteArrayToFile(target, buffer.toByteArray(), true);
			// Update progression process and display
			localProcessedSize += buffer.size();
			// increment process progression processsed size
			processProgression.addProcessedSize(buffer.size());
			// updating process progression
			ProcessProgressionUtils.updateProcessProgression(processProgression, messageProperties);
			// reseting buffer
			buffer.reset();
		}
		// close buffer
		buffer.close();

		// Returns the starting processed size plus the bytes copied, e.g. starting at 100 and
		// copying 50 gives 150.
		return localProcessedSize;
	}

	private static void close(Closeable closable) throws TechnicalException {
		try {
			if (closable != null) {
				closable.close();
			}
		} catch (IOException e) {
			logger.error("An unknwon exception has occured IOException: {}", e);
			throw new TechnicalException(4, e);
		}
	}

}
