/*
 * Checks that a jar was signed by the holder of a given X.509 certificate, and checks an RSA
 * signature over a serialized pair of byte arrays. verify first scans the archive for a signature
 * file under META-INF. Only then does it parse the certificate from the stream, open the jar with
 * verification, read every entry so JarFile checks digests, and compare each entry's signer chains
 * with the certificate. verifyMessageTxt reads a filtered object stream holding the data and its
 * signature, and checks SHA256withRSA with the certificate's public key. On success it writes the
 * data as text next to the input file.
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

    }

    /**
     * Returns false without reading the certificate stream when the archive holds no signature
     * file. Failures inside verifyJarProcess also yield false, while I/O errors during the archive
     * scan become TechnicalException code 4.
     */
    public static boolean verify(InputStream publickeyfile, File jar) throws com.callemex.toolbox.transverse.exception.TechnicalException {
        try {
            boolean verify = false;
            if (isArchiveSigned(jar)) {
                verify = DigitalSignatureUtils.verifyJarProcess(publickeyfile, jar);
            }
            return verify;
        } catch (IOException e) {
            LOG.error(" error when verify numeric sign of jar : {} ", e);
            throw new com.callemex.toolbox.transverse.exception.TechnicalException(4, e);
        }
    }
    /**
     * Any exception is logged and turned into false, including a certificate that does not parse
     * and the SecurityException that verifyJar throws for unsigned or wrongly signed entries. True
     * therefore means verifyJar completed over every entry.
     */
    private static boolean verifyJarProcess(InputStream publickeyfile, File jar) {
        boolean verify;
        try {
            X509Certificate targetCert = getX509CertificateFromPublicKey(publickeyfile);
            try (JarFile jarFile = new JarFile(jar)) {
                verifyJar(targetCert, jarFile);
            }
            // Jar signature verification success
            verify = true;
        } catch (Exception e) {
            LOG.error(" error when verify numeric sign of jar : {} ", e);
            verify = false;
        }
        return verify;
    }
    /**
     * The cast relies on the X.509 factory in getCertificate producing X509Certificate instances.
     */
    private static X509Certificate getX509CertificateFromPublicKey(InputStream publickeyfile) throws CertificateException {
        Certificate cert = getCertificate(publickeyfile);
        return (X509Certificate) cert;
    }
    private static Certificate getCertificate(InputStream publickeyfile)
            throws CertificateException {

        // The X.509 CertificateFactory accepts a DER certificate or a Base64 one wrapped in
        // BEGIN/END CERTIFICATE lines.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        return cf.generateCertificate(publickeyfile);
    }
    /**
     * Used by the text signature check, which needs the bare public key rather than the
     * certificate.
     */
    private static PublicKey getPublic(InputStream publickeyfile)
            throws CertificateException {
        Certificate cert = getCertificate(publickeyfile);
        return cert.getPublicKey();
    }
    private static void verifyJar(X509Certificate targetCert, JarFile jarFile) throws IOException {
        int BUFFER_SIZE = 8192;

        if (targetCert == null) {
            throw new SecurityException("Provider certificate is invalid");
        }

        // Collects the non-directory entries during the read pass, so the signer check below runs
        // over the same set after JarFile has attached their certificates.
        Vector<JarEntry> entriesVec = new Vector<JarEntry>();
        Manifest man = jarFile.getManifest();
        // A jar with no manifest carries no per-entry digests, so it is rejected outright.
        if (man == null) {
            throw new SecurityException("The provider is not signed");
        }

        byte[] buffer = new byte[BUFFER_SIZE];

        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry je = (JarEntry)entries.nextElement();
            if (je.isDirectory()) continue;
            entriesVec.addElement(je);
            InputStream is = jarFile.getInputStream(je);
            // Reading each entry to its end is required: JarFile attaches certificates to a
            // JarEntry only after its full content has been read and checked. A digest mismatch
            // throws SecurityException during these reads.
            while (is.read(buffer, 0, buffer.length) != -1) {
                // we just read. this will throw a SecurityException
                // if a signature/digest check fails.
            }
            is.close();
        }

        Enumeration<JarEntry> e = entriesVec.elements();

        while (e.hasMoreElements()) {
            JarEntry je = e.nextElement();
            Certificate[] certs = je.getCertificates();
            // An entry with no signer is tolerated only when it sits directly in META-INF, such as
            // the manifest or the signature files. Index 9 is just past "META-INF/", so a name
            // like META-INF/sub/x has a further slash and is rejected.
            if ((certs == null) || (certs.length == 0)) {
                if (!je.getName().startsWith("META-INF/") || je.getName().indexOf('/', 9) != -1)
                throw new SecurityException("The provider has unsigned class files.");
            } else {
                // check whether the file is signed by the expected signer
                boolean signedAsExpected = false;
                int startIndex = 0;
                int i = 0;
                X509Certificate[] certChain;
                // certs concatenates one or more signer chains. Each pass takes the next chain
                // from startIndex and compares only its first certificate, the signer, with the
                // expected one. For example, with certs [A, CA1, B], where CA1's subject is A's
                // issuer but B's subject is not CA1's issuer, the first chain is [A, CA1], the
                // next start is 2, and that pass gives [B].
                while ((certChain = getAChain(certs, startIndex)) != null) {
                    if (certChain[0].equals(targetCert)) {
                        // the file is signed as expected
                        signedAsExpected = true;
                        break;
                    }
                    i += certChain.length;
                    startIndex = i;
                }

                if (!signedAsExpected) {
                    throw new SecurityException("The provider is not signed by a trusted signer");
                }
            }
        }

    }

    /**
     * Extends the chain while each next certificate's subject equals the current one's issuer. It
     * returns null once startIndex passes the end, which ends the caller's loop.
     */
    private static X509Certificate[] getAChain(Certificate[] certs,
                                               int startIndex) {
        if (startIndex > certs.length - 1)
            return null;

        int i;
        // first, count how many certs in this chain
        for (i = startIndex; i < certs.length - 1; i++) {
            if (((X509Certificate)certs[i + 1]).getSubjectDN().equals(
                    ((X509Certificate)certs[i]).getIssuerDN())) {
                // the next one is not a new chain
                continue;
            } else
                break;
        }

        // i points to the last cert in this chain
        int certChainSize = (i-startIndex) + 1;

        // now construct it
        X509Certificate[] ret = new X509Certificate[certChainSize];
        for (int j = 0; j < certChainSize; j++) {
            ret[j] = (X509Certificate)certs[startIndex + j];
        }
        return ret;
    }
    /**
     * Opens the file as a plain zip stream without verification and stops at the first signature
     * file name. It therefore detects only that signing material is present, not that it is valid.
     */
    private static boolean isArchiveSigned(File jarFile) throws com.callemex.toolbox.transverse.exception.TechnicalException, IOException {
        if (jarFile == null) {
            throw new com.callemex.toolbox.transverse.exception.TechnicalException(4, "jar file is null");
        }
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new BufferedInputStream(new FileInputStream(jarFile)));
            ZipEntry ze;
            boolean signed = false;
            for (ze = in.getNextEntry(); ze != null; ze = in.getNextEntry() ) {
                if (isSignatureFile(ze.getName())) {
                    signed = true;
                    break;
                }
            }
            return signed;
        }
        finally {
            if (in != null) {
                in.close();
            }
        }
    }
    private static boolean isSignatureFile(String entryName) {
        // Matches only entries directly inside META-INF, ignoring case: the first slash after the
        // prefix must be at index 8 and be the last slash. So META-INF/CERT.RSA counts but
        // META-INF/a/CERT.RSA does not. Backslashes are turned into slashes first, so names using
        // them are treated alike.
        if (entryName.regionMatches(true, 0, "META-INF", 0, 8)) {

            entryName = entryName.replace('\\', '/');
            if ((entryName.indexOf('/', 8) == 8)
                    && (entryName.lastIndexOf('/') == 8)) {

                return (
                        endsWithIgnoreCase(entryName, ".SF")
                                || endsWithIgnoreCase(entryName, ".DSA")
                                || endsWithIgnoreCase(entryName, ".RSA")
                                || endsWithIgnoreCase(entryName, ".EC"));
            }
        }
        return false;

    }
    private static boolean endsWithIgnoreCase(String str, String searchStr) {
        // Compares the trailing region. If str is shorter than searchStr, the offset is negative
        // and regionMatches returns false.
        return str.regionMatches(true, str.length() - searchStr.length(), searchStr, 0, searchStr.length());
    }

    /**
     * Expects the file to hold a serialized List whose element 0 is the signed data and element 1
     * the signature. The output file unsign_<name> is created in the same directory before
     * verification, and the data is printed into it, decoded with the platform default charset,
     * only when the signature holds. IOException becomes TechnicalException code 4; other failures
     * propagate unchanged.
     */
    public static boolean verifyMessageTxt(final InputStream publickeyfile, final File filename) throws Exception {
        try (
                ObjectInputStream in = openSignedTxtStream(filename);
                PrintWriter out = new PrintWriter(new File(filename.getParentFile(), "unsign_" + filename.getName()));
        ) {
            List<byte[]> list = (List<byte[]>) in.readObject();
            boolean verify = verifySignatureTxt(list.get(0), list.get(1), publickeyfile);
            if(verify) {
                out.println(new String(list.get(0)));
            }
            return verify;
        } catch (IOException e) {
            LOG.error("error when verify  sign of txt : {} ", e);
            throw new com.callemex.toolbox.transverse.exception.TechnicalException(4, e);
        }
    }

    private static ObjectInputStream openSignedTxtStream(final File filename) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(filename));
        // The filter is installed before any readObject call, so every class in the stream is
        // screened by checkSignedTxtClass.
        in.setObjectInputFilter(DigitalSignatureUtils::checkSignedTxtClass);
        return in;
    }

    /**
     * Allows only byte arrays, Object arrays and List implementations whose class name starts with
     * java.util. A null serialClass marks checks not tied to a class, such as depth or array
     * length, which are left undecided.
     */
    private static ObjectInputFilter.Status checkSignedTxtClass(ObjectInputFilter.FilterInfo info) {
        Class<?> c = info.serialClass();
        if (c == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        if (c == byte[].class || c == byte[][].class || c == Object[].class) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        if (List.class.isAssignableFrom(c) && c.getName().startsWith("java.util.")) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    }

    private static boolean verifySignatureTxt(byte[] data, byte[] signature, InputStream publickeyfile) throws Exception {
        // The key comes from the certificate in the stream, so the signature must have been made
        // with the matching RSA private key over the exact bytes of element 0.
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(getPublic(publickeyfile));
        sig.update(data);
        return sig.verify(signature);
    }

}
