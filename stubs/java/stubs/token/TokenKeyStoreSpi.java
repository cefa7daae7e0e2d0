package stubs.token;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the "Windows-MY" key store of the USB token. Like the Windows store it takes no
 * password: {@code load(null, null)} reads the PKCS12 file named by the system property
 * {@code stubs.token.keystore} (default {@code stubs/token/token.p12}, store and key password
 * {@code changeit}), and keys are returned whatever password is given. The store is read-only.
 */
public class TokenKeyStoreSpi extends KeyStoreSpi {

	/** System property naming the PKCS12 file that plays the USB token. */
	public static final String KEYSTORE_PROPERTY = "stubs.token.keystore";

	private static final char[] PASSWORD = "changeit".toCharArray();

	private KeyStore token;

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		Path file = Paths.get(System.getProperty(KEYSTORE_PROPERTY, "stubs/token/token.p12"));
		try (InputStream in = Files.newInputStream(file)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, PASSWORD);
			token = store;
		} catch (KeyStoreException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return token.getKey(alias, PASSWORD);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return call(() -> token.getCertificateChain(alias));
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return call(() -> token.getCertificate(alias));
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return call(() -> token.getCreationDate(alias));
	}

	@Override
	public Enumeration<String> engineAliases() {
		return call(token::aliases);
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return call(() -> token.containsAlias(alias));
	}

	@Override
	public int engineSize() {
		return call(token::size);
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return call(() -> token.isKeyEntry(alias));
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return call(() -> token.isCertificateEntry(alias));
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return call(() -> token.getCertificateAlias(cert));
	}

	/**
	 * Windows-MY can add entries to the Windows store; this stub refuses every write.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("The USB token is read-only");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("The USB token is read-only");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("The USB token is read-only");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("The USB token is read-only");
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException {
		// The Windows-MY store with a null stream writes nothing and returns; this stub always
		// throws.
		throw new IOException("The USB token is read-only");
	}

	private interface StoreCall<T> {
		T call() throws KeyStoreException;
	}

	private static <T> T call(StoreCall<T> storeCall) {
		try {
			return storeCall.call();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}
}
