/*
 * Groups string constants whose values are fixed, dot-separated, lowercase keys; the class holds
 * no state and has no methods beyond a private constructor, so it serves only as a place to look
 * these values up by name.
 */
package com.callemex.toolbox.dealer.utils;

/**
 * Every member is public static final String initialised with a literal, so each is a compile-time
 * constant that Java inlines into the classes using it; changing a value means recompiling those
 * classes as well.
 */
public class EventSubTypeConstant {
    
    /**
     * Where a constant name ends in a number, the same number also appears in its value,
     * zero-padded to four places when the name is shorter, as with WARN_NO_UPDATE_FOUND_18_19 and
     * its value ending in 0018.0019.
     */
    public static final String ERROR_RBOX_URL_0036 = "error.rbox.url.0036";
    public static final String WARN_UPDATE_NO_AVAILABLE = "warning.no.update.available";
    public static final String WARN_NO_UPDATE_FOUND_18_19 = "warning.no.update.found.0018.0019";
    public static final String ERROR_KMR_303001014= "error.kmr.303001014";
    public static final String ERROR_VIN_NOT_RECOGNIZED = "error.vin.not.recognized";
    public static final String ERROR_MALFORMED_URL = "error.malformed.download.url";
    public static final String ERROR_ARCHIVE_COPY_0029 = "archive.copy.not.valid.0029";
    public static final String ERROR_USB_COPY_0012 = "error.usb.copy.removedstick.0012";
    public static final String COPY_USB_DURATION = "copy.usb.duration";
    public static final String CHECKSUM_USB_DURATION = "checksum.usb.duration";
    public static final String CHECKSUM_CACHE_DURATION = "checksum.cache.duration";
    public static final String CHECKSUM_MAP_INCORRECT_0020 = "checksum.map.incorrect.0020";
    public static final String FILE_NOT_FOUND_USB_0094 = "file.not.found.usb.0094";
    public static final String CHECKSUM_IVI_INCORRECT_0046 = "checksum.map.incorrect.0046";
    public static final String CHECKSUM_IVI_INCORRECT_0027 = "checksum.map.incorrect.0027";
    public static final String CHECKSUM_IVC_INCORRECT_0087 = "checksum.ivc.incorrect.0087";
    public static final String CHECKSUM_CCS2_INCORRECT_0046 = "checksum.ccs2.incorrect.0046";
    public static final String IVC_WRONG_FILE_PREFIX_0017 = "ivc.wrong.file.prefix.0017";
    public static final String IVC_WRONG_FILE_EXTENSION_0116 = "ivc.wrong.file.extension.0116";
    public static final String PROCESS_CACHE_DURATION = "process.cache.duration";
    public static final String ERROR_READ_FILE = "error.reading.file";
    public static final String SIZE_FILE_CACHE = "size.file.cache";
    public static final String USB_NOT_SPACE_0010 = "usb.not.enough.space.0010";
    public static final String NOT_CONNECTION_0024 = "error.no.connection.0024";
    public static final String FILE_NOT_FOUND_0025 = "error.file.not.found.0025";
    public static final String RBOX_CHECKSUM_0085 = "erro.rbox.checksum.0085";
    public static final String WRONG_CHECKSUM_DOWNLOAD_FILE = "wrong.checksum.downloaded.file";
    public static final String ERROR_RENAME_FILE = "error.renamed.file";
    public static final String USB_NO_WRITE_PERMISSION_0031 = "usb.no.write.permission.0031";
    public static final String USB_WRONG_PARTITION_0084 = "usb.wrong.partition.0084";
    public static final String TBX_GEN_EXCEPTION = "toolbox.technical.exception";
    public static final String CANCEL_PENDING_INSTALL = "cancel.pending.installations";
    public static final String USB_COPY_CORRUPTED_0016 = "usb.copy.corrupted.0016";
    public static final String MSG_GEN_INFO = "msg.general.info";
    public static final String ERROR_RNET_0004 = "error.renault.net.installed.0004";
    public static final String ERROR_RNET_0005 = "error.renault.net.installed.0005";
	/**
	 * Values in this group do not all use the same separators, for example
	 * proxy.test.connection.0028 against proxy.test.connection0040, so any code comparing them
	 * must use the exact strings and not a rebuilt pattern.
	 */
	public static final String CON_PROXY_FAILED_0034 = "connection.proxy.failed.0034";
	public static final String CON_PROXY_TEST_FAILED_0028 = "proxy.test.connection.0028";
	public static final String CON_PROXY_TEST_FAILED_0093 = "proxy.test.connection.0093";
	public static final String CON_PROXY_TEST_FAILED_0040 = "proxy.test.connection0040";
	public static final String CON_PROXY_TEST_FAILED_0092 = "proxy.test.connection0092";
	public static final String CON_PROXY_TEST_FAILED_0091 = "proxy.test.connection0091";


	/**
	 * Both values share one prefix, so a lookup by that prefix matches both of them.
	 */
	public static final String AUTO_UPDATE_INVALIDE_VERSION = "autoupadte.invalid.current.version";
	public static final String AUTO_UPDATE_NEW_VERSION = "autoupadte.download.new.version";

	public static final String LAUNCH_TBX = "launching.toolbox.application";
	public static final String INSTALL_TBX = "new.installation.toolbox.application";

    /**
     * No instance is ever created, either from outside or from within this class.
     */
    private EventSubTypeConstant() {
    }
}
