package com.callemex.toolbox.transverse.utils;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Download of a new runtime (app/, runtime/ and launcher) into the staging folder
 * {@code update_tmp}, from which the promotion installs it at the next start.
 */
public class UpdateRuntimeUtils {

	private static final Logger logger = LoggerFactory.getLogger(UpdateRuntimeUtils.class);

	/**
	 * Downloads the new runtime into the given staging folder.
	 * <p>
	 * No server for the runtime is known to this program (its configuration names none), so
	 * nothing is downloaded or staged: the method reports this by an {@link IOException}, which
	 * its caller logs as a failed runtime download; the installation stays as it is.
	 * </p>
	 *
	 * @param updateTmpDir the staging folder ({@code <install dir>/update_tmp})
	 * @throws IOException always, as no runtime can be downloaded
	 */
	public void downloadNewRuntime(Path updateTmpDir) throws IOException {
		// Logged here so the folder passed shows in the log; the exception message leaves it out.
		logger.warn("No runtime download location is known: nothing is staged in {}", updateTmpDir);
		// Must stay a throw: a normal return would tell the caller the runtime was staged, though
		// update_tmp got nothing.
		throw new IOException("No runtime download location is known");
	}

}
