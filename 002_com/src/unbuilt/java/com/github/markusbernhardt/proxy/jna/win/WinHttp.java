package com.github.markusbernhardt.proxy.jna.win;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * <p>
 * A JNA interface to the WinHttp.dll library. The library could be
 * loaded using {@link #INSTANCE}.
 * </p>
 */
public interface WinHttp extends StdCallLibrary {

	/**
	 * Loaded when the interface is first initialized; JNA throws UnsatisfiedLinkError where
	 * winhttp.dll is absent, so callers must stay on Windows. UNICODE_OPTIONS binds the
	 * wide-character entry points and passes Java strings as UTF-16. The detect flags below are
	 * bits and may be combined, for example DHCP | DNS_A = 0x00000003, while the access types are
	 * plain values, not bits.
	 */
	WinHttp INSTANCE = Native.loadLibrary("winhttp", WinHttp.class,
	        W32APIOptions.UNICODE_OPTIONS);

	/** Currently this flag is being ignored. */
	public static final int WINHTTP_AUTO_DETECT_TYPE_DHCP = 0x00000001;
	/** Use DNS to detect the proxy. */
	public static final int WINHTTP_AUTO_DETECT_TYPE_DNS_A = 0x00000002;

	/** Retrieve the default WinHTTP proxy configuration from the registry. */
	public static final int WINHTTP_ACCESS_TYPE_DEFAULT_PROXY = 0;
	/** WinHTTP should not use a proxy. */
	public static final int WINHTTP_ACCESS_TYPE_NO_PROXY = 1;
	/**
	 * A named proxy is being used. The named proxy must be supplied in the
	 * proxy-name parameter.
	 */
	public static final int WINHTTP_ACCESS_TYPE_NAMED_PROXY = 3;

	/**
	 * Attempts to use the automatic configuration protocols to detect the URL
	 * of a proxy auto-configuration (PAC) file.
	 *
	 * @param dwAutoDetectFlags
	 *            Flags indicating which automatic detection protocols to try.
	 *
	 *            <ul>
	 *            <li><em>WINHTTP_AUTO_DETECT_TYPE_DHCP</em>: Currently this
	 *            flag is being ignored.</li>
	 *
	 *            <li><em>WINHTTP_AUTO_DETECT_TYPE_DNS_A</em>: Use DNS to detect
	 *            the proxy.</li>
	 *            </ul>
	 *
	 * @param ppwszAutoConfigUrl
	 *            A pointer to a null-terminated string that contains the
	 *            detected URL of a PAC file.
	 *
	 * @return TRUE if successful, FALSE otherwise.
	 */
	boolean WinHttpDetectAutoProxyConfigUrl(WinDef.DWORD dwAutoDetectFlags,
	        WTypes.LPWSTR ppwszAutoConfigUrl);

	/**
	 * Retrieves the default WinHTTP proxy configuration from the registry.
	 *
	 * @param pProxyInfo
	 *            A pointer to a {@link WinHttpProxyInfo} instance that holds
	 *            information regarding the WinHTTP proxy configuration for the
	 *            current process.
	 *
	 * @return TRUE if the call succeeds; otherwise, FALSE. To get extended
	 *         error information, call GetLastError.
	 *
	 */
	boolean WinHttpGetDefaultProxyConfiguration(WinHttpProxyInfo pProxyInfo);

	/**
	 * Gets the Internet Explorer proxy configuration for the current user. This
	 * function is typically used by a WinHTTP-based application acting as a
	 * browser to import the proxy settings of the current user and apply them
	 * to its current session.
	 *
	 * <em>Note:</em> If the proxy URL is detected
	 * (<em>fAutoDetect</em>) in
	 * {@link WinHttpCurrentUserIEProxyConfig} fails, use the
	 * {@link WinHttp#WinHttpDetectAutoProxyConfigUrl}
	 *
	 * @param pProxyConfig
	 *            A pointer to
	 *            {@link WinHttpCurrentUserIEProxyConfig}
	 *            that holds information regarding the Internet Explorer proxy
	 *            configuration for the current user.
	 *
	 * @return A TRUE value indicates that the function was successful.
	 */
	boolean WinHttpGetIEProxyConfigForCurrentUser(
	        WinHttpCurrentUserIEProxyConfig pProxyConfig);

}
