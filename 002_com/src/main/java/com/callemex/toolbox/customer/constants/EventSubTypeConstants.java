/*
 * Names the sub-type keys for events as dotted lowercase strings, grouped roughly into errors,
 * informational messages and measured durations. Several keys end with a four-digit code, and some
 * prefixes recur with different codes: checksum.incorrect appears under three codes and
 * proxy.test.connection under six.
 */
package com.callemex.toolbox.customer.constants;

public class EventSubTypeConstants {

    public static final String TBX_GEN_EXCEPTION ="toolbox.technical.exception";
    public static final String FILE_NOT_FOUND_USB_0094 ="file.not.found.usb.0094";
    /**
     * Names and values do not always match word for word. This value adds removedstick, and
     * CON_PROXY_FAILED below holds error.connexion.proxy, so searching by key text needs the
     * value, not the constant name.
     */
    public static final String ERROR_USB_COPY_0012 ="error.usb.copy.removedstick.0012";
    public static final String CHECKSUM_INCORRECT_0100 ="checksum.incorrect.0100";
    public static final String CHECKSUM_INCORRECT_0082 ="checksum.incorrect.0082";
    public static final String CHECKSUM_INCORRECT_0079 ="checksum.incorrect.0079";
    public static final String BAD_EXTENSION_0001 ="bad.extension.0001";
    public static final String MSG_GEN_INFO ="msg.general.info";
    public static final String DOWNLOAD_FILE_SIZE ="download.file.size";
    public static final String DOWNLOAD_FILE_TIME ="download.file.time";
    /**
     * This key and the next three name durations, as do DOWNLOAD_FILE_TIME above and
     * TOTAL_DURATION_DOWNLOAD at the end; none of the key strings carries a unit.
     */
    public static final String COPY_USB_DURATION ="copy.usb.duration";
    public static final String CHECKSUM_USB_DURATION ="checksum.usb.duration";
    public static final String CHECKSUM_CACHE_DURATION ="checksum.cache.duration";
    public static final String USB_WRITTING_DURATION ="usb.writting.duration";
    public static final String WORK_DIR_PERMISSION ="working.directory.write.permission";
    public static final String WORK_DIR_SPACE_AVAILABLE ="working.directory.space.available";
    public static final String USB_CHECKSUM_0101="usb.checksum.0101";
    public static final String DOWNLOAD_LOST_CON_0083 ="download.connection.lost.0083";
    public static final String DOWNLOAD_UPDATE_PROCESS ="download.updates.process";
    public static final String FILE_NOT_FOUND ="error.file.not.found";
    public static final String ERROR_OPEN_CON ="error.opening.connection";
    public static final String ERROR_HTTP_PORT ="error.http.port.invalid";
    public static final String CON_PROXY_FAILED ="error.connexion.proxy";
    public static final String ERROR_WRITE_FILE ="error.writing.file";
    public static final String ERROR_BFF_CALL ="error.bff.call";
    public static final String INFO_BFF_CALL ="info.bff.call";
    public static final String LAUNCH_TBX = "launching.toolbox.application";
    public static final String INSTALL_TBX = "new.installation.toolbox.application";
    public static final String ERROR_FINGERPRINT_USB_0077 ="error.fingerprint.usb.0077";
    public static final String AUTO_UPDATE_INVALIDE_VERSION ="autoupdate.invalid.current.version";
    /**
     * The six keys from here share the proxy.test.connection prefix and differ only by their
     * trailing code.
     */
    public static final String CON_PROXY_TEST_FAILED_0091 ="proxy.test.connection.0091";
    public static final String CON_PROXY_TEST_FAILED_0040 ="proxy.test.connection.0040";
    public static final String CON_PROXY_TEST_FAILED_0092 ="proxy.test.connection.0092";
    public static final String CON_PROXY_TEST_FAILED_0093 ="proxy.test.connection.0093";
    public static final String CON_PROXY_TEST_FAILED_0028 ="proxy.test.connection.0028";
    public static final String CON_PROXY_TEST_FAILED_0034 ="proxy.test.connection.0034";
    
    public static final String TOTAL_DURATION_DOWNLOAD = "total.duration.download";

    /**
     * An empty private constructor; unlike ScreenNames it does not throw, so code inside this
     * class could still create an instance.
     */
    private EventSubTypeConstants() {
    }
   
}
