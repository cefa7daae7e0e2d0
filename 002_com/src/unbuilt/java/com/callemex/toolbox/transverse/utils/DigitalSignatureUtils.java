/*
 * Checks two kinds of signed content against an X.509 certificate read from a stream: a JAR file,
 * and a serialized pair of message bytes and signature. For a JAR, verify first scans the zip for
 * a signature file directly under META-INF and returns false if there is none. Otherwise it opens
 * the JAR, reads every entry so that its signers are known, and requires each file outside
 * META-INF to carry a chain whose first certificate equals the given one; any failure there
 * becomes false. For the message, verifyMessageTxt checks an SHA256withRSA signature and writes
 * the text next to the input file when it matches.
 */
package com.callemex.toolbox.transverse.utils;

import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigitalSignatureUtils {

	protected static final Logger LOG = LoggerFactory.getLogger(DigitalSignatureUtils.class);

	private DigitalSignatureUtils() {
		// Unused
	}

	/* ----------------------------------- jar verification ----------------------------------- */

	public static boolean verify(InputStream publickeyfile, File jar) throws TechnicalException {
		try {
			boolean verify = false;
			// An archive without a signature file is reported as unverified without reading the
			// certificate or opening it as a JAR.
			if (isArchiveSigned(jar)) {
				verify = verifyJarProcess(publickeyfile, jar);
			}
			return verify;
		} catch (IOException e) {

			LOG.error(" error when verify numeric sign of jar : {} ", e);
			throw new TechnicalException(4, e);
		}
	}

	private static boolean verifyJarProcess(InputStream publickeyfile, File jar) {

		boolean verify;
		try {
			X509Certificate targetCert = getX509CertificateFromPublicKey(publickeyfile);
			// This JarFile is closed here.
			try (JarFile jarFile = new JarFile(jar)) {
				verifyJar(targetCert, jarFile);
			}
			verify = true;
		} catch (Exception e) {
			// Catching Exception turns the SecurityException from verifyJar, and any certificate
			// parsing error, into false.
			LOG.error(" error when verify numeric sign of jar : {} ", e);
			verify = false;
		}
		return verify;
	}

	private static X509Certificate getX509CertificateFromPublicKey(InputStream publickeyfile)
			throws CertificateException {

		Certificate cert = getCertificate(publickeyfile);
		return (X509Certificate) cert;
	}

	private static Certificate getCertificate(InputStream publickeyfile) throws CertificateException {

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Parsing reads from the stream, so each check needs a stream positioned at the
		// certificate.
		return cf.generateCertificate(publickeyfile);
	}

	private static PublicKey getPublic(InputStream publickeyfile) throws CertificateException {

		Certificate cert = getCertificate(publickeyfile);
		return cert.getPublicKey();
	}

	private static void verifyJar(X509Certificate targetCert, JarFile jarFile) throws IOException {
		if (targetCert == null) {
			LOG.error("Provider certificate is null");
			throw new SecurityException("Provider certificate is invalid");
		}
		Vector<JarEntry> entriesVec = new Vector<>();

		Manifest man = jarFile.getManifest();
		// A JAR without a manifest is rejected before any entry is read.
		if (man == null) {
			LOG.error("Unable to retrieve manifest");
			throw new SecurityException("The provider is not signed");
		}
		byte[] buffer = new byte[8192];

		Enumeration<JarEntry> entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();
			// If we're looking at a directory, skip to next
			if (je.isDirectory()) {
				continue;
			}
			entriesVec.addElement(je);
			// Read the entry fully so that its certificates become available
			InputStream is = jarFile.getInputStream(je);
			// The bytes read are discarded; only reaching the end of each entry matters.
			while (is.read(buffer, 0, buffer.length) != -1) {

			}
			is.close();
		}
		// Check all certificates
		Enumeration<JarEntry> e = entriesVec.elements();
		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();
			Certificate[] certs = je.getCertificates();
			if ((certs != null) && (certs.length != 0)) {
				boolean signedAsExpected = false;
				int startIndex = 0;
				X509Certificate[] certChain;
				// getCertificates can return several signers' chains back to back; each chain is
				// tried, and one whose first certificate equals the target is enough.
				while ((certChain = getAChain(certs, startIndex)) != null) {
					// Check the root certificate
					if (certChain[0].equals(targetCert)) {
						signedAsExpected = true;
						break;
					}
					startIndex += certChain.length;
				}

				if (!signedAsExpected) {
					LOG.error("The provider is not signed by a trusted signer");
					throw new SecurityException("The provider is not signed by a trusted signer");
				}
			} else if (!je.getName().startsWith("META-INF")) {
				// Entries without certificates are accepted only under META-INF, where the
				// manifest and signature files live.
				LOG.error("The provider has unsigned class files : {}", je.getName());
				throw new SecurityException("The provider has unsigned class files.");
			}
		}

	}

	private static X509Certificate[] getAChain(Certificate[] certs, int startIndex) {
		// Running past the last certificate returns null, which ends the caller's loop.
		if (startIndex > certs.length - 1) {
			return null;
		}
		int i;
		// Keep going until the next certificate is not the
		// issuer of this certificate.
		for (i = startIndex; i < certs.length - 1; i++) {
			// A chain continues while the next certificate's subject is the current one's issuer.
			// Example: with certs A, B, C where B issued A but C did not issue B, index 0 gives
			// [A, B], index 2 gives [C], and index 3 gives null.
			if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
				break;
			}
		}
		// Construct and return the found certificate chain.
		int certChainSize = (i - startIndex) + 1;
		X509Certificate[] ret = new X509Certificate[certChainSize];
		for (int j = 0; j < certChainSize; j++) {
			ret[j] = (X509Certificate) certs[startIndex + j];
		}
		return ret;
	}

	private static boolean isArchiveSigned(File jarFile) throws TechnicalException, IOException {
		if (jarFile == null) {
			// A null file is reported as a TechnicalException before any stream is opened.
			throw new TechnicalException(4, "jar file is null");
		}
		boolean signed = false;
		try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(jarFile)));) {
			ZipEntry ze = in.getNextEntry();
			while (ze != null) {
				if (isSignatureFile(ze.getName())) {
					signed = true;
					break;
				}
				ze = in.getNextEntry();
			}
		}

		return signed;
	}

	private static boolean isSignatureFile(String entryName) {
		if (entryName.regionMatches(true, 0, "META-INF", 0, 8)) {
			entryName = entryName.replace('\\', '/');
			// The only slash must sit at index 8, right after META-INF, so META-INF/X.RSA counts
			// but META-INF/sub/X.RSA does not; backslashes become slashes first.
			if ((entryName.indexOf('/') == 8) && (entryName.lastIndexOf('/') == 8)) {
				return endsWithIgnoreCase(entryName, ".SF") || endsWithIgnoreCase(entryName, ".DSA")
						|| endsWithIgnoreCase(entryName, ".RSA") || endsWithIgnoreCase(entryName, ".EC");
			}
		}
		return false;
	}

	private static boolean endsWithIgnoreCase(String str, String searchStr) {
		// When str is shorter than searchStr the start offset is negative, and regionMatches
		// returns false.
		return str.regionMatches(true, str.length() - searchStr.length(), searchStr, 0, searchStr.length());
	}

	/* ----------------------------------- message.txt verification ----------------------------------- */

	@SuppressWarnings("unchecked")
	public static boolean verifyMessageTxt(InputStream publickeyfile, File filename) throws Exception {
		boolean verify;
		// The output path joins the parent directory and "unsign_" plus the file name with a
		// backslash; the file is created on open even if the signature then fails.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(filename));
				PrintWriter out = new PrintWriter(
						filename.getParent().concat("\\").concat("unsign_" + filename.getName()));) {
			// Deserialization admits classes only from java.util and java.lang and rejects every
			// other class.
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.*;java.lang.*;!*"));
			List<byte[]> list = (List<byte[]>) in.readObject();
			// Element 0 is the message and element 1 its signature; a list with fewer than two
			// elements fails with an exception.
			verify = verifySignatureTxt(list.get(0), list.get(1), publickeyfile);
			if (verify) {
				// The message bytes are decoded with the platform default charset.
				out.println(new String(list.get(0)));
			}

		} catch (IOException e) {
			LOG.error("error when verify  sign of txt : {} ", e);
			// Only IOException, which includes a filter rejection, is wrapped; class lookup and
			// signature errors propagate as thrown.
			throw new TechnicalException(4, e);
		}
		return verify;
	}

	private static boolean verifySignatureTxt(byte[] data, byte[] signature, InputStream publickeyfile)
			throws Exception {

		// The key comes from the X.509 certificate in the stream, and the signature must be
		// SHA-256 with RSA over the exact message bytes.
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(getPublic(publickeyfile));
		sig.update(data);
		return sig.verify(signature);
	}

}
