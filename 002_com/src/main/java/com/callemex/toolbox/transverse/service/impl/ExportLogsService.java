/*
 * Builds a support archive. It copies a log folder and a generated system-information.txt into a
 * timestamped folder under the JVM temp directory, packs that folder into a zip file with the same
 * name, copies the zip into the destination folder and returns the copy. The text file records the
 * installation UUID, the user consent when given, locale, CPU count, memory figures, space on each
 * filesystem root, environment variable names with masked values, and the names of the network
 * interfaces in use. Any exception is logged and rethrown as TechnicalException with code 4.
 */
package com.callemex.toolbox.transverse.service.impl;

import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.service.IExportLogsService;
import com.callemex.toolbox.transverse.utils.NetworkInterfaceUtils;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

@Singleton
public class ExportLogsService implements IExportLogsService {

    final Logger logger = LoggerFactory.getLogger(this.getClass());
    private static final String FORMAT_DATE = "yyyy-MM-dd-HH.mm.ss";
    private static final String JAVA_IO_TMPDIR = "java.io.tmpdir";

    @Override
    public File export(File folderSource, File folderDestination, String zipName, UUID installUUID,  Boolean userConsent , String currentLanguage) throws TechnicalException {

        try {
            Date today = Calendar.getInstance().getTime();
            SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE);
            // The name ends in .zip even though it first names a directory: ZipUtil.unexplode
            // later replaces that directory with a zip file at the same path, so the name fits the
            // final archive.
            String folderName = zipName + "_" + formatter.format(today) + ".zip";
            File tmpdirZip = new File(System.getProperty(JAVA_IO_TMPDIR), folderName);
            tmpdirZip.mkdir();

            File fileSystem = new File(tmpdirZip, "system-information.txt");
            // A false return, such as when the file already exists, is only logged; the
            // Files.write call below still creates or refills it.
            if(! fileSystem.createNewFile()) {
                logger.error("error when   create file: {}" ,  fileSystem.getAbsolutePath());
            }
            // copyDirectoryToDirectory puts the source folder itself, not just its contents,
            // inside the temp folder, so the archive holds it as a subfolder.
            FileUtils.copyDirectoryToDirectory(folderSource, tmpdirZip);

            List<String> lines = new ArrayList<>();

            lines.add("Installation identifier : " + installUUID);
            // The consent line is left out when consent is null, which keeps an unknown answer
            // distinct from an explicit false.
            if(userConsent!=null) {
                lines.add("User consent : " + userConsent);
            }
            lines.add("Country system : " + System.getProperty("user.country"));
            lines.add("Language system : " + System.getProperty("user.language"));
            lines.add("Language settings : " + currentLanguage);
            lines.add("Available processors (cores): " + Runtime.getRuntime().availableProcessors());

            /* Physical memory and free memory available to the JVM */
            OperatingSystemMXBean operatingSystemMXBean = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            lines.add("Total physical memory  (bytes) : " + operatingSystemMXBean.getTotalPhysicalMemorySize());
            lines.add("Free  physical memory Usable space (bytes) : " + operatingSystemMXBean.getFreePhysicalMemorySize());
            lines.add("Free memory (bytes): " +  Runtime.getRuntime().freeMemory());
            /* Maximum amount of memory the JVM will attempt to use */
            long maxMemory = Runtime.getRuntime().maxMemory();
            // maxMemory returns Long.MAX_VALUE when the JVM has no limit, and that case is written
            // as text instead of a huge number.
            lines.add("Maximum memory (bytes): " +  (maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory));
            /* Total memory currently available to the JVM */
            lines.add("Total memory available to JVM (bytes): " +  Runtime.getRuntime().totalMemory());

            /* Get a list of all filesystem roots on this system */
            File[] roots = File.listRoots();
            for (File root : roots) {
                lines.add("File system root     : " + root.getAbsolutePath());
                lines.add("Total space (bytes)  : " + root.getTotalSpace());
                lines.add("Free space (bytes)   : " + root.getFreeSpace());
                lines.add("Usable space (bytes) : " + root.getUsableSpace());
            }

            Map<String, String> items = System.getenv();
            // Only the variable names are written; every value is masked, so environment contents
            // are not copied into the archive.
            items.forEach((k, v) -> lines.add( k + " : ********"));

            List<NetworkInterface> networkInterfaceList = NetworkInterfaceUtils.getNetworkInterfaceUsed();
            if(!networkInterfaceList.isEmpty()){

                String networks =  networkInterfaceList.stream().map(network -> String.valueOf(network.getDisplayName()))
                        .collect(Collectors.joining(", "));
                lines.add("Network Interface Name : " + networks);
            }
            Files.write(fileSystem.toPath(), lines, Charset.forName("UTF-8"));
            // unexplode packs the folder in place, so afterwards tmpdirZip is a single zip file
            // and not a directory. That is why the next step uses copyFileToDirectory and why
            // delete removes one file.
            ZipUtil.unexplode(tmpdirZip);

            FileUtils.copyFileToDirectory(tmpdirZip, folderDestination);
            if(! tmpdirZip.delete()) {
                logger.error("error when  delete file : {}" ,  tmpdirZip.getAbsolutePath());
            }
            // The returned File points at the copy in the destination folder, under the same name
            // as the temp archive.
            return new File(folderDestination, FilenameUtils.getName(tmpdirZip.getAbsolutePath()));


        }
        catch (Exception e){
            logger.error("error when  exporting logs : e : {}" , e);
            throw new TechnicalException(4 ,e);
        }


        }

}
