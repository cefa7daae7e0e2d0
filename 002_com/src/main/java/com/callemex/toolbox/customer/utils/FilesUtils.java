package com.callemex.toolbox.customer.utils;

import com.callemex.toolbox.customer.model.ProcessProgression;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Utility to process on files
 */
public class FilesUtils extends AbstractUtils {
	
	/**
	 * 16 MiB direct buffer, allocated once per copy call.
	 */
	private static final int BUFFER = 16 * 1024 * 1024;
	
	private FilesUtils(){
		// Private to remove public one
	}
	
	/**
	 * Calculate folder size (in byte)
	 * @param directory
	 * @return size of folder
	 */
	public static long folderSize(File directory) {
	    long length = 0;
	    
	    // listFiles returns null for a non-directory or an I/O error; that counts as size 0.
	    if(directory.listFiles()== null) {
	    	return 0;
	    }
	    
	    for (File file : directory.listFiles()) {
	        if (file.isFile())
	            length += file.length();
	        else
	            length += folderSize(file);
	    }
		return length;
	}
	
	/**
	 * Copy the input channel into the target file
	 * @param in
	 * @param target
	 * @throws IOException
	 */
	public static void nioBufferCopy(final ReadableByteChannel in, File target) throws IOException {   
		
        try (FileChannel out = new FileOutputStream(target).getChannel()) { 
             
            // Use the read method to fill the buffer 
            ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER); 
            while (in.read(buffer) != -1) { 
            	
            	//pause mechanism
        		FilesUtils.pausableStepUtils();
        		
                // Switches the buffer from filling to draining; without it write would send
                // nothing.
                buffer.flip(); 
 
                // Write the bytes from the buffer 
                while (buffer.hasRemaining()) { 
                	// A single write may not drain the buffer, hence the loop.
                	out.write(buffer); 
                }
                
                // Prepare the buffer to be drained 
                buffer.clear(); 
            } 
        } 
    }
	
	/**
	 * Copy the input channel into the target file with progression feedback
	 * @param in
	 * @param target
	 * @param processProgression
	 * @param messageProperties
	 * @throws IOException
	 */
	public static void nioBufferCopyWithMonitoring(final ReadableByteChannel in, File target, ProcessProgression processProgression, Properties messageProperties) throws IOException {   
		
        try (FileChannel out = new FileOutputStream(target).getChannel()) { 
             
            // Use the read method to fill the buffer 
            ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER); 
            while (in.read(buffer) != -1) { 
            	
            	//pause mechanism
        		FilesUtils.pausableStepUtils();
        		
                buffer.flip(); 
 
                // Write the bytes from the buffer 
                while (buffer.hasRemaining()) { 
                	out.write(buffer); 
                }
                
                // processed size
                processProgression.setProcessedSize(processProgression.getProcessedSize() + buffer.position());
                // manage progression
                ProcessProgressionUtils.updateProcessProgression(processProgression, messageProperties);
                
                // Prepare the buffer to be drained 
                buffer.clear(); 
            } 
        } 
    }
	
	/**
	 * Copy recursively folder attachments with progression feedback and pause mechanism
	 * @param sourceFolder
	 * @param destFolder
	 * @throws IOException
	 * @throws TechnicalException 
	 */
	public static void copyFolderWithMonitoring(File sourceFolder, File destFolder, ProcessProgression processProgression, Properties messageProperties) throws IOException, TechnicalException {

		LOG.info("Copy {} to {}", sourceFolder.getAbsolutePath(), destFolder.getAbsolutePath());
		
		// create dest folder					
		Files.createDirectories(destFolder.toPath());


		// Throws NullPointerException if sourceFolder is not a readable directory.
		for(File fileToCopy : sourceFolder.listFiles()) {

			if (fileToCopy.isDirectory()) {
				LOG.info("Creating new directory : {}", fileToCopy.getAbsolutePath());
				File destFolderToCreate = new File(FilesUtils.getDestAbsolutePath(fileToCopy.getAbsolutePath(), sourceFolder.getAbsolutePath(), destFolder.getAbsolutePath()));
				Files.createDirectories(destFolderToCreate.toPath());

				FilesUtils.copyFolderWithMonitoring(fileToCopy, destFolderToCreate, processProgression, messageProperties);	
				
			} else {


				File fileToCreate = new File(FilesUtils.getDestAbsolutePath(fileToCopy.getAbsolutePath(), sourceFolder.getAbsolutePath(), destFolder.getAbsolutePath()));
				LOG.info("Copy {} to {}", fileToCopy.getAbsolutePath(), fileToCreate.getAbsolutePath());

				try (FileInputStream inputStream = new FileInputStream(fileToCopy)) {
					// Create channel on the source
					ReadableByteChannel in = Channels.newChannel(inputStream);	

					FilesUtils.nioBufferCopyWithMonitoring(in, fileToCreate, processProgression, messageProperties);
				}
			}
		}
	}
	
	/**
	 * Get the dest absolute path
	 * @param srcAbsolutePath
	 * @param srcRoot
	 * @param destRoot
	 * @return
	 */
	private static String getDestAbsolutePath(String srcAbsolutePath, String srcRoot, String destRoot) {
		// Replaces every occurrence of the source root text, not just the prefix, so a root string
		// repeated inside the path is substituted again.
		return srcAbsolutePath.replace(srcRoot, destRoot);
	}

}
