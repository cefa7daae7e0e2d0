package stubs.token;

import java.security.Provider;

/**
 * Stand-in for the Windows "SunMSCAPI" provider, which gives the dealer toolbox the certificates of
 * the USB token (KAuth smart card) through the "Windows-MY" key store. Added to the JVM by
 * {@code -Djava.security.properties=stubs/token/java.security}.
 */
public final class TokenProvider extends Provider {

	private static final long serialVersionUID = 1L;

	/**
	 * Registers the "Windows-MY" key store type served by {@link TokenKeyStoreSpi}.
	 */
	public TokenProvider() {
		super("SunMSCAPI", "1.0", "USB token stand-in (Windows-MY key store read from a PKCS12 file)");
		putService(new Service(this, "KeyStore", "Windows-MY", TokenKeyStoreSpi.class.getName(), null, null));
	}
}
