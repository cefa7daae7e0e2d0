/*
 * Reads archives from disk with 7-Zip-JBinding to sum the sizes of their files, list their paths,
 * or extract all or some entries into a target folder while feeding a ProcessProgression. Each
 * public method opens the archive read-only for the duration of the call. Each turns failures into
 * ToolboxException message keys, and non-7-Zip errors are also sent to the backend log. Extraction
 * hands the chosen item indices to the inner callback, which the library drives item by item. The
 * callback buffers decoded bytes in memory, writes them to the target file once a threshold based
 * on free memory is passed, and adds each write to the progression.
 */
package com.callemex.toolbox.dealer.service.impl;

import com.google.common.io.Files;
import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IArchiveService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.utils.ProcessProgressionUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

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

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Each public method opens its own RandomAccessFile and IInArchive in try-with-resources, so no
 * archive handle is kept between calls and both are closed, archive first, even when an exception
 * leaves the block.
 */
@Singleton
public class ArchiveService extends AbstractService implements IArchiveService {


    /**
     * Constructeur
     * @param backendLogbackService
     */
    @Inject
    public ArchiveService(ILogBackendService backendLogbackService) {
        // Stores the injected log service in the field inherited from AbstractService.
        this.logBackendService=backendLogbackService;
    }
  
    
    /* (non-Javadoc)
     * @see com.callemex.toolbox.dealer.service.IArchiveService#extractArchiveWithMonitoring(java.lang.String, java.io.File, net.sf.sevenzipjbinding.ArchiveFormat, com.callemex.toolbox.dealer.model.ProcessProgression, java.util.Properties)
     */
    @Override
    public void extractArchiveWithMonitoring(String path, File parentFolder, ArchiveFormat archiveFormat,ProcessProgression processProgression, Properties messageProperties)
                                                                                            throws ToolboxException {
        // Extracts every item into parentFolder, keeping each item's archive path below it. The
        // progression total is set before extract starts, so every flush reported by the callback
        // is measured against the full file total.
        logger.info("Starting extraction of {} to {}. (Archive format = {})", path, parentFolder.getAbsolutePath(), archiveFormat);
        long startTimex = System.currentTimeMillis();
        logger.debug("Extraction start time = {}", startTimex);

        try (RandomAccessFile randomAccessFile = new RandomAccessFile(path, "r");
                IInArchive inArchive = SevenZip.openInArchive(archiveFormat, new RandomAccessFileInStream(randomAccessFile))) {

            long totalSize = 0;
            // Holds every index from 0 to n-1, so the whole archive is extracted; for an archive
            // of 3 items it is {0, 1, 2}. Folder indices are included, but getStream returns no
            // stream for them.
            int[] in = new int[inArchive.getNumberOfItems()];

            for (int i = 0; i < in.length; i++) {
                in[i] = i;
                // Only files count towards the total, because folder entries write no bytes; a
                // folder plus files of 10 and 20 bytes give totalSize 30.
                if (!inArchive.getSimpleInterface().getArchiveItem(i).isFolder()) {
                    totalSize += inArchive.getSimpleInterface().getArchiveItem(i).getSize();
                }
            }
            processProgression.setTotalSize(totalSize);

            logger.info("Available memory before starting extraction : {}  bytes", Runtime.getRuntime().freeMemory());
            // The false argument asks for real extraction rather than a test run, so the library
            // calls getStream with ExtractAskMode.EXTRACT and data reaches disk.
            inArchive.extract(in, false, new ExtractCallbackWithMonitoring(inArchive, parentFolder, processProgression,messageProperties));
        } catch (SevenZipException e) {
            // Covers failures while opening or reading the archive, and those raised from the
            // callback; a non-blank message is passed on unchanged as the ToolboxException key.
            logger.error("An error has occurred during extraction SevenZipException : {}", e);
            // The OutOfMemoryError cause is checked first, so it gets its own key even when the
            // message is not blank.
            if (e.getCause() instanceof OutOfMemoryError) {
                throw new ToolboxException("error.memory.during.extraction");
            } else if(StringUtils.isNotBlank(e.getMessage())) {
                throw new ToolboxException(e.getMessage());
            }else{
                throw new ToolboxException("toolbox.technical.error");
            }
        } catch (Exception e) {
            // Any other failure, such as a path that cannot be opened for reading, is also sent
            // through sendLogbackEnd before being replaced by the generic technical key; the
            // SevenZipException branch above does not send it.
            logger.error("An error has occurred during extraction : {}", e);
            String description="An error has occurred during extraction : "+e.getMessage();
            sendLogbackEnd(LogTypeEnum.ERROR, description, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,"toolbox.technical.exception", TbxComTagEnum.TBX_TBX,"ArchiveService.extractArchiveWithMonitoring");
            throw new ToolboxException("toolbox.technical.error");
        }

    }

    /* (non-Javadoc)
     * @see com.callemex.toolbox.dealer.service.IArchiveService#extractSpecificFileFromArchive(java.lang.String, java.io.File, com.callemex.toolbox.dealer.model.ProcessProgression, java.util.Properties, java.lang.String)
     */
    @Override
    public void extractSpecificFileFromArchive(String path, File parentFolder, ProcessProgression processProgression, Properties messageProperties, String fileNameToExtract)
                                                                                            throws ToolboxException {
        // Extracts only entries whose file name, without its folders, equals fileNameToExtract
        // ignoring case. The archive is always opened as ISO, and unlike full extraction no total
        // is set on the progression here.
        logger.info("Starting extraction of specific file from {} : {}", path, fileNameToExtract);
        logger.info("Starting extraction of {} to {}. (Archive format = {})", path, parentFolder.getAbsolutePath(), ArchiveFormat.ISO);

        try (RandomAccessFile randomAccessFile = new RandomAccessFile(path, "r");
                IInArchive inArchive = SevenZip.openInArchive(ArchiveFormat.ISO, new RandomAccessFileInStream(randomAccessFile))) {

            int count = inArchive.getNumberOfItems();

            List<Integer> itemsToExtract = new ArrayList<>();


            logger.debug("Searching {} file in {} archive (containing {} items)", fileNameToExtract, path, count);
            for (int i = 0; i < count; i++) {
                // FilenameUtils.getName drops the folder part, so "A/B/update.bin" matches
                // "UPDATE.BIN"; matches in several folders are all extracted, each at its own path
                // under parentFolder.
                if (FilenameUtils.getName(inArchive.getSimpleInterface().getArchiveItem(i).getPath()).equalsIgnoreCase(fileNameToExtract)) {
                    logger.debug("Found matching specific file ! {} - Size = {} BYTES", inArchive.getSimpleInterface().getArchiveItem(i).getPath(),
                            inArchive.getSimpleInterface().getArchiveItem(i).getSize());
                    itemsToExtract.add(i);
                }
            }
            // Copies the list into the int[] that extract takes; with no match the array is empty.
            int[] items = new int[itemsToExtract.size()];
            int i = 0;

            for (Integer integer : itemsToExtract) {
                items[i++] = integer;
            }

            inArchive.extract(items, false, new ExtractCallbackWithMonitoring(inArchive, parentFolder, processProgression,messageProperties));
        } catch (SevenZipException e) {
            logger.error("An error has occurred during extraction SevenZipException : {}", e);
            // Any SevenZipException with a non-blank message maps to the checksum key, whatever
            // the message says; a blank one maps to the generic technical key.
            if (StringUtils.isNotBlank(e.getMessage())) {
                    throw new ToolboxException("screen.updateslist.downlad.checksum.ivi.incorrect");
            } else { 
                throw new ToolboxException("toolbox.technical.error");
            }
        } catch (Exception e) {
            logger.error("An error has occurred during extraction : {}", e);
            String description="An error has occurred during extraction : "+e.getMessage();
            sendLogbackEnd(LogTypeEnum.ERROR, description, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,"toolbox.technical.exception", TbxComTagEnum.TBX_TBX,"ArchiveService.extractSpecificFileFromArchive");
            throw new ToolboxException("toolbox.technical.error");
        }


    }
  
    /* (non-Javadoc)
     * @see com.callemex.toolbox.dealer.service.IArchiveService#getArchiveFilesTotalSize(java.lang.String, net.sf.sevenzipjbinding.ArchiveFormat)
     */
    @Override
    public long getArchiveFilesTotalSize(String path, ArchiveFormat archiveFormat) throws ToolboxException {

        // Sums the declared sizes of all non-folder items, the same sum that
        // extractArchiveWithMonitoring sets as its total; an archive with no files returns 0.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(path, "r");
                IInArchive inArchive = SevenZip.openInArchive(archiveFormat, new RandomAccessFileInStream(randomAccessFile))) {
            long totalSize = 0;
            for (int i = 0; i < inArchive.getNumberOfItems(); i++) {
                if (!inArchive.getSimpleInterface().getArchiveItem(i).isFolder()) {
                    totalSize += inArchive.getSimpleInterface().getArchiveItem(i).getSize();
                    logger.debug("size of {} : {} bytes", inArchive.getSimpleInterface().getArchiveItem(i).getPath(), inArchive.getSimpleInterface().getArchiveItem(i)
                            .getSize());
                }
            }
            logger.debug("============> total size is {}", totalSize);
            return totalSize;
        } catch (Exception e) {
            logger.error("An error has occurred during size calculation : {}", e);
            String description="An error has occurred during size calculation :  : "+e.getMessage();
            sendLogbackEnd(LogTypeEnum.ERROR, description, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,"toolbox.technical.exception", TbxComTagEnum.TBX_TBX,"ArchiveService.getArchiveFilesTotalSize");
            throw new ToolboxException("toolbox.technical.error");
        }
    }
    
    
    /* (non-Javadoc)
     * @see com.callemex.toolbox.dealer.service.IArchiveService#getArchiveListOfFiles(java.lang.String, net.sf.sevenzipjbinding.ArchiveFormat)
     */
    @Override
    public List<String> getArchiveListOfFiles(String path, ArchiveFormat archiveFormat) throws ToolboxException {


        // Collects the paths of all file items in archive order, leaving folders out; an archive
        // with no files gives an empty list.
        List<String> result=new ArrayList<>();
        
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(path, "r");
                IInArchive inArchive = SevenZip.openInArchive(archiveFormat, new RandomAccessFileInStream(randomAccessFile))) {
            
            for (int i = 0; i < inArchive.getNumberOfItems(); i++) {
                if (!inArchive.getSimpleInterface().getArchiveItem(i).isFolder()) {
                    // Replaces the platform separator with "/", so on Windows "dir\file.txt"
                    // becomes "dir/file.txt"; where the separator is already "/" the path is
                    // unchanged.
                    result.add(Strings.CS.replace(inArchive.getSimpleInterface().getArchiveItem(i).getPath(), File.separator, "/"));
                    logger.debug("size of {} : {} bytes", inArchive.getSimpleInterface().getArchiveItem(i).getPath(), inArchive.getSimpleInterface().getArchiveItem(i)
                            .getSize());
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("An error has occurred during size calculation : {}", e);
            String description="An error has occurred during size calculation :  : "+e.getMessage();
            sendLogbackEnd(LogTypeEnum.ERROR, description, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,"toolbox.technical.exception", TbxComTagEnum.TBX_TBX,"ArchiveService.getArchiveListOfFiles");
            throw new ToolboxException("toolbox.technical.error");
        }
    }


    /**
     * For each item the library calls getStream, then prepareOperation, then write on the returned
     * stream zero or more times, then setOperationResult. The current item's state lives in
     * fields, so one instance serves a single extract call at a time.
     */
    private class ExtractCallbackWithMonitoring implements IArchiveExtractCallback {

        /**
         * Bounds for the flush threshold chosen in getBufferReadValue: between 150 KB and 100 MB
         * of decoded data held in memory before it is written.
         */
        private static final int MAX_BUFFER_READ = 100*1024 * 1024; //100Mo
        private static final int MIN_BUFFER_READ = 150*1024;        //150ko
        /**
         * The threshold aims at a quarter of the free heap.
         */
        private static final int RATIO_MEMORY    = 4;

        private int bufferReadValue = MIN_BUFFER_READ;
        private int size = 0;
        private int index;
        private boolean skipExtraction;
        private IInArchive inArchive;
        private File parentFolder;
        private ProcessProgression processProgression;
        private Properties messageProperties;
        private ByteArrayOutputStream baos;
        private RandomAccessFile stream;
        private FileChannel channel;

        ExtractCallbackWithMonitoring(IInArchive inArchive, File parentFolder, ProcessProgression processProgression, Properties messageProperties) {
            this.inArchive = inArchive;
            this.parentFolder = parentFolder;
            this.processProgression = processProgression;
            this.messageProperties = messageProperties;
        }

        @Override
        public ISequentialOutStream getStream(int index, ExtractAskMode extractAskMode) throws SevenZipException {
            // Stored so that prepareOperation and setOperationResult, which receive no index, act
            // on the item of this call.
            this.index = index;
            // Folders get no stream, and this flag also makes setOperationResult skip the result
            // check for them.
            skipExtraction = (Boolean) inArchive.getProperty(index, PropID.IS_FOLDER);

            // For folders or any ask mode other than EXTRACT, null is returned and no file is
            // created or touched.
            if (!skipExtraction && extractAskMode == ExtractAskMode.EXTRACT) {
                // resolveEntryFile throws before anything is deleted or created if the entry would
                // land outside parentFolder.
                final File fileToWrite = resolveEntryFile(index);
                try {
                    // An existing file is removed before the new one is opened, so no old tail stays.
                    if (fileToWrite.exists()) {
                        logger.info("{} is already present. Removing ...", fileToWrite.getAbsolutePath());
                        FileUtils.deleteQuietly(fileToWrite);
                    }
                    // Creates any missing folders above the file, so it can be opened even when
                    // its folder entry has not been processed yet.
                    Files.createParentDirs(fileToWrite);
                    stream = new RandomAccessFile(fileToWrite, "rw");
                } catch (IOException e) {
                    logger.error("An IOException has occurred : {}", e);
                    // Wrapping in SevenZipException lets the error pass through the callback
                    // interface; the caller turns its message into a key.
                    throw new SevenZipException("msg.error.usb.copy.removedstick");
                }

                baos = new ByteArrayOutputStream();

                channel = stream.getChannel();

                // Recomputed for each file, so the threshold follows free memory as extraction
                // goes on.
                bufferReadValue= getBufferReadValue();
                
                return new ISequentialOutStream() {
                    @Override
                    public int write(byte[] data) throws SevenZipException {
                        try {
                            baos.write(data);
                            // A flush happens only once the buffer exceeds the threshold, so it
                            // can exceed it by up to one chunk: with a 153600-byte threshold and
                            // 65536-byte chunks, the third write makes 196608 bytes, all written
                            // at once. Smaller remainders wait for setOperationResult.
                            if (baos.size() > bufferReadValue) {
                                logger.debug("Buffer is full ! Flushing {} bytes", baos.size());
                                ByteBuffer buffer = ByteBuffer.allocate(baos.toByteArray().length);
                                buffer.put(baos.toByteArray());
                                buffer.flip();
                                channel.write(buffer);

                                // Progress advances by bytes actually written to the channel, not
                                // bytes received, and is pushed out after each flush.
                                processProgression.addProcessedSize(baos.toByteArray().length);
                                ProcessProgressionUtils.updateProcessProgression(processProgression, messageProperties);
                                // reset empties the buffer but keeps its capacity for the next
                                // fill.
                                baos.reset();

                            }
                        } catch (IOException e) {
                            logger.error("An IOException has occurred : {}", e);
                            throw new SevenZipException("msg.error.usb.copy.removedstick");
                        }
                        // Returning the full length tells the library every byte was consumed,
                        // even when it is only buffered.
                        return data.length;
                    }
                };
            }
            return null;
        }

        /**
         * Construit le fichier cible d'une entrée de l'archive dans {@link #parentFolder}
         * @param itemIndex index de l'entrée
         * @return le fichier cible
         * @throws SevenZipException si le fichier cible sort de {@link #parentFolder}
         */
        private File resolveEntryFile(int itemIndex) throws SevenZipException {
            // PropID.PATH is the entry path inside the archive, resolved relative to parentFolder.
            File fileToWrite = new File(parentFolder, String.valueOf(inArchive.getProperty(itemIndex, PropID.PATH)));
            try {
                File baseFolder = parentFolder.getCanonicalFile();
                // Both sides are canonical, so ".." and links are resolved first; Path.startsWith
                // compares whole name elements, so for base /out an entry "../x" (canonical /x) or
                // one resolving to /outside is rejected, while /out/a/x passes.
                if (!fileToWrite.getCanonicalFile().toPath().startsWith(baseFolder.toPath())) {
                    logger.error("Archive entry {} is outside of {}", fileToWrite.getPath(), baseFolder.getAbsolutePath());
                    throw new SevenZipException("toolbox.technical.error");
                }
            } catch (IOException e) {
                logger.error("An IOException has occurred : {}", e);
                throw new SevenZipException("msg.error.usb.copy.removedstick");
            }
            return fileToWrite;
        }

        
        /**
         * Calcul de la valeur de {@link #bufferReadValue} selon la mémoire libre
         * @return la valeur de bufferReadValue
         */
        private int getBufferReadValue(){
            logger.debug("Remaining memory on machine : {} MB", Runtime.getRuntime().freeMemory()/1024/1024);
            // With 800 MB free the ratio is 200 MB, capped to 100 MB; with 400 KB free it is 100
            // KB, raised to 150 KB (153600 bytes).
            int ratioMemoryValue=(int)(Runtime.getRuntime().freeMemory()/RATIO_MEMORY);
            int bufferSize= Math.min(Math.max(MIN_BUFFER_READ,ratioMemoryValue) ,MAX_BUFFER_READ );
            logger.debug("Buffer size : {} MB", bufferSize/1024/1024);
            return bufferSize;
        }

        /**
         * Resolves the target again only to log its path, so the containment check in
         * resolveEntryFile applies here too.
         */
        @Override
        public void prepareOperation(ExtractAskMode extractAskMode) throws SevenZipException {
            // This runs after getStream for the same item and relies on the index it stored.
            File fileToWrite = resolveEntryFile(index);
            logger.info("Writing {} ...", fileToWrite.getAbsolutePath());
        }


        @Override
        public void setOperationResult(ExtractOperationResult extractOperationResult) throws SevenZipException {
            // The rest of the buffer is written and the file closed before the result is checked,
            // so bytes of an item that failed are still on disk and counted in the progression.
            try {
                if(baos !=null){
                    if (baos.size() > 0) {
                        ByteBuffer buffer = ByteBuffer.allocate(baos.toByteArray().length);
                        buffer.put(baos.toByteArray());
                        buffer.flip();
                        channel.write(buffer);

                        processProgression.addProcessedSize(baos.toByteArray().length);
                        ProcessProgressionUtils.updateProcessProgression(processProgression, messageProperties);
                    }
                    // Emptying the buffer matters for a folder item that follows, since it gets no
                    // new buffer and must flush nothing.
                    baos.reset();
                }
                if(stream != null){
                    stream.close();
                }
                if(channel != null){
                    channel.close();
                }
                                    
            } catch (Exception e) {
                // Any failure while flushing or closing is reported with the same key as write
                // errors.
                logger.error(" [setOperationResult] An error has occurred during extraction  : {}", e);
                throw new SevenZipException("msg.error.usb.copy.removedstick");
            }

            // Folder items end here without their result being checked.
            if (skipExtraction) {
                return;
            }

            // A file item whose result is not OK, such as a data or CRC error, aborts extraction
            // with a SevenZipException carrying no message.
            if (extractOperationResult != ExtractOperationResult.OK) {
                logger.error("An error has occurred during extraction");
                throw new SevenZipException();
            }
            logger.debug("{} successfully written. [SIZE = {}]", inArchive.getProperty(index, PropID.PATH), size);
            size = 0;
        }

        /**
         * Library progress values are not used; progress comes from the bytes flushed in write and
         * setOperationResult.
         */
        @Override
        public void setTotal(long total) throws SevenZipException {
        }

        @Override
        public void setCompleted(long completeValue) throws SevenZipException {
        }
    }

}
