/*
 * Extracts an ISO image with 7-Zip-JBinding into a destination folder and returns one
 * FileExtractionReport for each file entry it handles. A first pass picks the entries whose file
 * name is not excluded, then a callback object carries per-entry state between its methods:
 * getStream stores the index, prepareOperation resolves the target file and records the report,
 * the write stream appends bytes, and setOperationResult checks the outcome and resets state.
 * Entries ending in .iso are diverted to a TMP_ISO folder beside the destination. After the outer
 * extraction, each of those files is renamed with a _PROCESSING suffix and extracted by a
 * recursive call into the same destination, and its reports are merged.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.transverse.constants.ChecksumAlgorithm;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.FileExtractionReport;
import com.callemex.toolbox.customer.model.ProcessProgression;
import com.callemex.toolbox.customer.service.IArchiveService;
import com.callemex.toolbox.customer.service.IChecksumService;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.utils.ProcessProgressionUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;

import net.sf.sevenzipjbinding.ArchiveFormat;
import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Util service for working with archives
 *
 */
public class ArchiveService extends AbstractService
		implements IArchiveService {
	/**
	 * Checksum service
	 */
	private IChecksumService checksumService;

	/**
	 * Injected constructor
	 * @param checksumService Checksum service
	 * @param logBackendService Log service
	 */
	@Inject
	public ArchiveService(IChecksumService checksumService, ILogBackendService logBackendService) {
		this.checksumService = checksumService;
		// Assigned to the field inherited from AbstractService.
		this.logBackendService = logBackendService;
	}

	/**
	 * Callback driven by inArchive.extract; its fields hold the state of the entry being
	 * extracted, so it handles one entry at a time.
	 */
	private class ExtractRecursivelyCallbackWithMonitoring implements IArchiveExtractCallback {

		/**
		 * Bytes appended for the current entry, used only in the success log and reset to zero in
		 * setOperationResult.
		 */
		private int size = 0;
		/**
		 * Set by getStream and read by prepareOperation, setOperationResult and the log calls, so
		 * they all refer to the entry most recently announced.
		 */
		private int index;
		/**
		 * True when an existing file is kept; it makes getStream return null and write discard
		 * data, and setOperationResult clears it.
		 */
		private boolean skipExtraction;
		private IInArchive inArchive;
		private File parentFolder;
		private ProcessProgression processProgression;
		private Properties messageProperties;
		private File isoTempDirectory;
		/**
		 * Shared with the caller's result list; prepareOperation adds one report per non-folder
		 * entry before its data is written.
		 */
		private List<FileExtractionReport> listOfReport;
		/**
		 * Target of the current entry, set in prepareOperation and appended to by the write
		 * stream.
		 */
		private File fileToWrite;

		/**
		 * Constructor
		 * @param inArchive Iso item
		 * @param parentFolder Destination folder
		 * @param processProgression The progress of the process for informing frontend
		 * @param messageProperties Message properties
		 * @param isoTempDirectory Temp ISO directory
		 * @param listOfReport List of extraction report
		 */
		ExtractRecursivelyCallbackWithMonitoring(IInArchive inArchive, File parentFolder, ProcessProgression processProgression,
				Properties messageProperties, File isoTempDirectory, List<FileExtractionReport> listOfReport) {

			this.inArchive = inArchive;
			this.parentFolder = parentFolder;
			this.processProgression = processProgression;
			this.messageProperties = messageProperties;
			this.isoTempDirectory = isoTempDirectory;
			this.listOfReport = listOfReport;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ISequentialOutStream getStream(int index, ExtractAskMode extractAskMode) throws SevenZipException {
			this.index = index;

			// Returning null tells 7-Zip not to deliver data for this entry, which covers kept
			// files and non-extract modes.
			if (skipExtraction || extractAskMode != ExtractAskMode.EXTRACT) {
				return null;
			}
			return new WriteFileAndUpdateProgressionSequentialOutStream(index);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void prepareOperation(ExtractAskMode extractAskMode) throws SevenZipException {

			logger.info("Prepare extraction of {}", inArchive.getStringProperty(index, PropID.PATH));

			// Cleared first so a value left over from an earlier entry cannot affect a folder or a
			// new file.
			skipExtraction = false;

			// Directory entry: only create the directory
			if (Boolean.TRUE.equals(inArchive.getProperty(index, PropID.IS_FOLDER))) {
				// Folder entries are resolved from the NAME property, file entries from PATH; both
				// go through the containment check.
				File directoryToCreate = resolveInsideFolder(parentFolder, inArchive.getStringProperty(index, PropID.NAME));
				try {
					logger.debug("Creating new directory entry");
					Files.createDirectories(directoryToCreate.toPath());
				}
				catch (IOException e) {
					logger.error("Unable to create directory {} : {}", directoryToCreate.getAbsolutePath(),
							e);
					throw new SevenZipException();
				}

				return;
			}

			File customParentFolder;

			// An inner ISO is written to the temp folder so the recursive pass can find it, not to
			// the destination.
			if ("iso".equalsIgnoreCase(FilenameUtils.getExtension(inArchive.getStringProperty(index, PropID.PATH)))) {
				logger.debug("Found inner ISO. Extracting to temp directory : {}", isoTempDirectory.getAbsolutePath());
				// Append its temp directory
				customParentFolder = isoTempDirectory;
			} else {
				customParentFolder = parentFolder;
			}

			fileToWrite = resolveInsideFolder(customParentFolder, String.valueOf(inArchive.getProperty(index, PropID.PATH)));

			logger.debug("File to write : {}", fileToWrite.getAbsolutePath());

			FileExtractionReport fileExtractionReport = new FileExtractionReport(fileToWrite);

			// Check if file already exists
			Long entrySize = inArchive.getSimpleInterface().getArchiveItem(index).getSize();

			// A file already on disk at least as large as the entry is kept. Example: disk 2048
			// bytes, entry 1024 bytes gives this branch; an entry of 4096 bytes goes to the next
			// branch and replaces it.
			if (fileToWrite.exists() && fileToWrite.length() >= entrySize) {
				logger.info("[{}] Existing file is larger than current of. Keeping existing ...", inArchive.getStringProperty(index, PropID.SIZE));
				skipExtraction = true;

				fileExtractionReport.setOverridesOtherFile(true);
				fileExtractionReport.setOverwrittenFileSize(BigInteger.valueOf(fileToWrite.length()));

				// Get MD5 hash

				MessageDigest messageDigest = DigestUtils.getMd5Digest();
				messageDigest.reset();
				// extractSlow streams the entry into the digest without writing anything to disk.
				inArchive.getSimpleInterface().getArchiveItem(index).extractSlow(new ReadMd5HashSequentialOutStream(messageDigest));

				// Here "overwritten" means the archive copy that loses to the kept disk file, so
				// the entry hash goes in the overwritten checksum.
				fileExtractionReport.setOverwrittenFileChecksumMD5(bytesToHex(messageDigest.digest()));
				fileExtractionReport.setOverwrittenFilePath(inArchive.getSimpleInterface().getArchiveItem(index).getPath());

				// Get Checksum

				try {
					// The kept disk file is the resulting file, so its hash is the file checksum.
					String md5hash = checksumService.getChecksumOfFile(fileToWrite, ChecksumAlgorithm.MD5);
					logger.debug("Overwritten file MD5 hash : {}", md5hash);

					fileExtractionReport.setFileChecksumMD5(md5hash);
				}
				catch (IOException e) {
					logger.error("Error when calculating {} checksum of {} : {}", ChecksumAlgorithm.MD5, fileToWrite.getAbsolutePath(), e);
					throw new SevenZipException();
				}

				// We will set the checksum later since it is associated to the overwritten file

				logger.debug("{} entry has been skipped. Overwritten checksum will be set later",
						inArchive.getStringProperty(index, PropID.PATH));

			} else if (fileToWrite.exists()) {
				// A smaller existing file is replaced by the archive entry.
				logger.info("[{}] Existing file  overriding ...", inArchive.getStringProperty(index, PropID.SIZE));
				// Existing file, removed once its data is recorded
				File existingFile = fileToWrite;

				fileExtractionReport.setOverridesOtherFile(true);
				fileExtractionReport.setOverwrittenFilePath(inArchive.getSimpleInterface().getArchiveItem(index).getPath());

				// Get Checksum

				try {
					// Hashed before deletion, since the disk copy is the one being overwritten in
					// this branch.
					String overWrittenMD5Hash = checksumService.getChecksumOfFile(existingFile, ChecksumAlgorithm.MD5);
					logger.debug("Overwritten file MD5 hash : {}", overWrittenMD5Hash);

					fileExtractionReport.setOverwrittenFileChecksumMD5(overWrittenMD5Hash);
				}
				catch (IOException e) {
					logger.error("Error when calculating {} checksum of {} : {}", ChecksumAlgorithm.MD5, fileToWrite.getAbsolutePath(), e);
					throw new SevenZipException();
				}

				fileExtractionReport.setOverwrittenFileSize(BigInteger.valueOf(existingFile.length()));

				// Get MD5 hash

				MessageDigest messageDigest = DigestUtils.getMd5Digest();
				messageDigest.reset();
				inArchive.getSimpleInterface().getArchiveItem(index).extractSlow(new ReadMd5HashSequentialOutStream(messageDigest));

				// The entry's bytes become the new file, so their hash is the file checksum.
				fileExtractionReport.setFileChecksumMD5(bytesToHex(messageDigest.digest()));

				// Deleting it makes write start from an empty file; otherwise the appending writes
				// would add to the old content.
				FileUtils.deleteQuietly(existingFile);
			} else {
				logger.info("{} does not exist", fileToWrite.getAbsolutePath());
				fileExtractionReport.setOverridesOtherFile(false);
			}

			// Save file extraction report
			listOfReport.add(fileExtractionReport);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setOperationResult(ExtractOperationResult extractOperationResult) throws SevenZipException {

			// A kept entry has no data written, so its result is not checked.
			if (skipExtraction) {
				skipExtraction = false;
				return;
			}

			// Any non-OK result throws, which stops the whole extract call and reaches the catch
			// in extractIsoRecursivelyWithMonitoring.
			if (extractOperationResult != ExtractOperationResult.OK) {
				logger.error("An error has occurred during extraction");
				throw new SevenZipException();
			}
			logger.debug("{} successfully written. [SIZE = {}]", inArchive.getProperty(index, PropID.PATH), size);
			size = 0;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setCompleted(long completeValue) throws SevenZipException {
			// Nothing to do
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setTotal(long total) throws SevenZipException {
			// Nothing to do
		}

		/**
		 * Compares canonical paths so an entry cannot land outside the base folder. Example: base
		 * /out and entry ../etc/x resolve to /etc/x, which does not start with /out/, so it
		 * throws; the trailing separator stops /outer from matching /out.
		 */
		private File resolveInsideFolder(File baseFolder, String entryPath) throws SevenZipException {
			File target = new File(baseFolder, entryPath);
			try {
				String basePath = baseFolder.getCanonicalPath();
				String targetPath = target.getCanonicalPath();
				String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
				if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
					logger.error("Archive entry {} is outside of {}", entryPath, baseFolder.getAbsolutePath());
					throw new SevenZipException();
				}
			}
			catch (IOException e) {
				logger.error("Unable to resolve archive entry {} : {}", entryPath, e);
				throw new SevenZipException();
			}
			return target;
		}

		/**
		 * Each byte is masked to 0..255 and written as two lowercase hex digits, e.g. -1 gives ff
		 * and 10 gives 0a, so an MD5 digest of 16 bytes yields 32 characters.
		 */
		private String bytesToHex(byte[] hash) {
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < hash.length; i++) {
				String hex = Integer.toHexString(0xff & hash[i]);
				if (hex.length() == 1) {
					hexString.append('0');
				}
				hexString.append(hex);
			}
			return hexString.toString();
		}

		/**
		 * Inner class writing the entry to file and updating the progression
		 *
		 */
		private class WriteFileAndUpdateProgressionSequentialOutStream implements ISequentialOutStream {
			/**
			 * Index this stream was created for, used for the ISO check instead of the shared
			 * field.
			 */
			private final int index;

			/**
			 * Constructor
			 * @param index Archive item index
			 */
			WriteFileAndUpdateProgressionSequentialOutStream(int index) {
				this.index = index;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public int write(byte[] data) throws SevenZipException {
				// Data is reported as consumed even when discarded, so 7-Zip keeps going.
				if (skipExtraction) {
					logger.debug("Extraction of {} bytes skipped", data.length);
					return data.length;
				}
				size += data.length;
				try {

					// The parent folders and the file are created on the first chunk; later chunks
					// append to it.
					if (!fileToWrite.exists()) {
						// Create new file
						com.google.common.io.Files.createParentDirs(fileToWrite);
						if (!fileToWrite.createNewFile()) {
							logger.debug("Error creating new file : {}", fileToWrite.getName());
						}
					}

					// Write on the fly to the file system
					FileUtils.writeByteArrayToFile(fileToWrite, data, true);

					// Do not update progression if we're working with an ISO (its content is counted when it is extracted in turn)
					if (!"iso".equalsIgnoreCase(FilenameUtils.getExtension(inArchive.getStringProperty(index, PropID.PATH))) && processProgression != null) {
						processProgression.addProcessedSize(data.length);
						ProcessProgressionUtils.updateProcessProgression(processProgression, messageProperties);
					}

				}
				catch (IOException e) {
					// Write errors stop the extraction, so an incomplete file is never reported as
					// extracted.
					logger.error("An error has occurred when appending bytes to file : ", e);
					throw new SevenZipException();
				}

				return data.length;
			}
		}

		/**
		 * Inner class to compute MD5 on file
		 *
		 */
		private class ReadMd5HashSequentialOutStream implements ISequentialOutStream {

			/**
			 * Digest owned by the caller, which reads the result after extractSlow returns.
			 */
			private MessageDigest messageDigest;

			/**
			 * Constructor
			 * @param messageDigest Message digest (Managed outside)
			 */
			ReadMd5HashSequentialOutStream(MessageDigest messageDigest) {
				this.messageDigest = messageDigest;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public int write(byte[] data) throws SevenZipException {
				// Feeds each chunk into the running MD5 and consumes it fully.
				messageDigest.update(data, 0, data.length);
				return data.length;
			}
		}
	}

	/**
	 * Name of the shared temp folder for inner ISOs, placed beside the destination folder.
	 */
	private static final String TMP_ISO = "TMP_ISO";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<FileExtractionReport> extractIsoRecursivelyWithMonitoring(File fileToUncompress, 
			String destFolder,
			ProcessProgression processProgression,
			Properties messageProperties, 
			Set<String> filesToExclude) throws TechnicalException {

		// Looks up the download identifier stored in the shared Context under the current thread
		// id.
		logger.debug("Download identifier = {} (current thread is {})",
				Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())),
				Thread.currentThread().getId());

		List<FileExtractionReport> result = new ArrayList<>();

		logger.info(" {}  - destFolder : {}", fileToUncompress.getAbsoluteFile(), destFolder);

		File folder = new File(destFolder);

		if (!folder.exists()) {
			// Create directories for currentDir
			try {
				Files.createDirectories(folder.toPath());
			}
			catch (IOException e) {
				String logMsg = "Unable to create parent directory : " + e.getMessage();
				logger.error(logMsg);
				throw new TechnicalException(4, e);
			}
		}

		// Example: destFolder /data/out gives /data/TMP_ISO; recursive calls pass the same
		// destFolder, so they share this folder.
		String tempIsoDestinationPath = folder.getParentFile().getAbsolutePath() + File.separator + TMP_ISO;

		// This ISO directory will be used for all extracted ISO on this iteration
		try {
			logger.debug("Creating temporary directory {}", tempIsoDestinationPath);
			Files.createDirectories(new File(tempIsoDestinationPath).toPath());
		}
		catch (IOException e) {
			logger.error("Unable to create temp ISO directory : ", e);
			throw new TechnicalException(4);
		}

		// Both resources are closed when the block ends, including when extraction throws.
		try (RandomAccessFile randomAccessFile = new RandomAccessFile(fileToUncompress.getAbsolutePath(), "r");
				IInArchive inArchive = SevenZip.openInArchive(ArchiveFormat.ISO, new RandomAccessFileInStream(randomAccessFile))) {

			long totalSize = 0;

			List<Integer> itemsToExtract = new ArrayList<>();

			// Exclusion compares only the last path segment, so a name is excluded at any depth;
			// totalSize sums non-folder sizes and is only logged.
			for (int i = 0; i < inArchive.getNumberOfItems(); i++) {

				if (!filesToExclude.contains(FilenameUtils.getName(inArchive.getSimpleInterface().getArchiveItem(i).getPath()))) {
					logger.debug("Adding {} to list of files to extract (Index = {})", inArchive.getSimpleInterface().getArchiveItem(i).getPath(), i);
					itemsToExtract.add(i);

					// Debug logging of the index of an entry whose path contains a fixed name.
					if (StringUtils.containsIgnoreCase(inArchive.getStringProperty(i, PropID.PATH), "UR_01107.SXZ")) {
						logger.debug("{} has index {}", inArchive.getStringProperty(i, PropID.PATH), i);
					}

					if (!inArchive.getSimpleInterface().getArchiveItem(i).isFolder()) {
						totalSize += inArchive.getSimpleInterface().getArchiveItem(i).getSize();
					}
				} else {
					logger.debug("{} is excluded from extraction", inArchive.getSimpleInterface().getArchiveItem(i).getPath());
				}
			}

			// extract takes a primitive int array, so the selected indices are copied into one.
			int[] items = new int[itemsToExtract.size()];

			int i = 0;

			for (Integer integer : itemsToExtract) {
				items[i++] = integer;
			}

			logger.info("Total size to extract : {} bytes", totalSize);

			// The false argument selects real extraction rather than test mode.
			inArchive.extract(items,
					false,
					new ExtractRecursivelyCallbackWithMonitoring(inArchive,
							new File(destFolder),
							processProgression,
							messageProperties,
							new File(tempIsoDestinationPath),
							result));
		}
		catch (Exception e) {
			// Any failure, including a SevenZipException thrown from the callback, becomes
			// TechnicalException(4), and reports gathered so far are not returned.
			logger.error("An error has occurred during extraction : ", e);
			String logDscription = "An error has occurred during extraction : " + e.getMessage();
			sendLogbackEnd(LogTypeEnum.ERROR, logDscription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "msg.general.info", TbxComTagEnum.TBX_TBX,
					"ArchiveService.extractArchiveWithMonitoring");
			throw new TechnicalException(4);
		}

		// Now launch inner iso extraction
		File tempIsoFile = new File(tempIsoDestinationPath);

		// listFiles returns null when the folder does not exist, which is checked before reading
		// the length.
		if (tempIsoFile.listFiles() != null && tempIsoFile.listFiles().length > 0) {
			// The listing is taken once, so files renamed or deleted by nested calls can still
			// appear in it.
			for (File file : FileUtils.listFiles(tempIsoFile, null, true)) {

				// Don't reprocess already processed file (a nested call sharing this folder may have done it)
				if (!file.exists() || FilenameUtils.getBaseName(file.getAbsolutePath()).endsWith("_PROCESSING")) {
					continue;
				}

				logger.info("Processing temporary iso files");

				// Example: /data/TMP_ISO/inner.iso becomes /data/TMP_ISO/inner_PROCESSING.iso,
				// which keeps the iso extension.
				File processingFile = new File(
						FilenameUtils.getFullPath(file.getAbsolutePath()) + FilenameUtils.getBaseName(file.getAbsolutePath())
								+ "_PROCESSING." + FilenameUtils.getExtension(file.getAbsolutePath()));

				// A leftover target is removed first because moveFile fails when the destination
				// already exists.
				if (processingFile.exists()) {
					FileUtils.deleteQuietly(processingFile);
				}

				try {
					FileUtils.moveFile(file, processingFile);
				}
				catch (IOException e) {
					logger.error("Unable to tag processing file : ", e);
					throw new TechnicalException(1);
				}

				// Launch recursively
				result.addAll(extractIsoRecursivelyWithMonitoring(processingFile,
						destFolder,
						processProgression,
						messageProperties,
						filesToExclude));

				// Delete temp iso file and its directory
				try {
					// forceDelete throws if the file cannot be removed, which is turned into
					// TechnicalException(4) below.
					FileUtils.forceDelete(processingFile);
					// The temp directory is deleted only once no file is left in it, so the other
					// inner ISOs of the listing are still extracted.
					if (FileUtils.listFiles(tempIsoFile, null, true).isEmpty()) {
						FileUtils.deleteDirectory(tempIsoFile);
					}
				}
				catch (IOException e) {
					String logMsg = "Unable to delete temporary file : " + e.getMessage();
					logger.error(logMsg);
					throw new TechnicalException(4, e);
				}
			}
		}

		return result;
	}

}
