/*
 * Checks that every file entry in a JAR is signed by one given X.509 certificate, throwing
 * SecurityException on the first entry that is not. verifySigner first reads each non-directory
 * entry to its end, then looks at each entry's signer certificates. It splits each entry's flat
 * certificate array into issuer-linked chains with getCertificateChain. An entry passes when the
 * first certificate of any of its chains equals the expected one.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A class for verifying JAR files.
 * <P>
 * <UL>
 * <LI>Entry point: verifySigner</LI>
 * <LI>Called by verifySigner: getCertificateChain</LI>
 * <LI>Fields: log</LI>
 * </UL>
 *
 */
final class JarVerifier {

    /**
     * Static trace log shared by both methods; its FINE level also gates the per-chain diagnostic
     * dump.
     */
    static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.security.provider.c", "JarVerifier");

    private JarVerifier() { }

    /**
     * Returns normally only if every non-directory entry outside names starting with META-INF
     * carries a chain whose leaf equals cert; a missing manifest or null cert fails at once.
     */
    static void verifySigner(final JarFile jar, final X509Certificate cert) throws IOException {
        if (cert == null) {
            throw new SecurityException("No trusted certificate was provided.");
        }

        // jar entries with certificates
        final Vector sigFileEntries = new Vector(); // JarEntry

        if (jar.getManifest() == null) {
            throw new SecurityException("The jar file is not signed");
        }

        log.trace("Checking signatures on " + jar.getName()); //$NON-NLS-1$

        // One buffer reused for every entry, because only the act of reading matters, not the
        // bytes.
        final byte[] buffer = new byte[8192];
        for (Enumeration e = jar.entries(); e.hasMoreElements();) {
            final JarEntry ze = (JarEntry) e.nextElement();
            log.trace("reading: \"" + ze.toString() + "\"", TraceLevel.FINER); //$NON-NLS-1$ //$NON-NLS-2$
            if (ze.isDirectory()) {
                continue;
            }
            sigFileEntries.addElement(ze);
            InputStream in = jar.getInputStream(ze);
            try {
                // JarFile checks an entry's digest and fills in its certificates only after its
                // stream has been read to the end, so getCertificates below would return null
                // without this drain.
                while (in.read(buffer, 0, buffer.length) != -1) {
                    ;
                }
            }
            finally {
                in.close();
            }
        }

        for (Enumeration e = sigFileEntries.elements(); e.hasMoreElements();) {
            final JarEntry ze = (JarEntry) e.nextElement();
            int idx = 0;
            boolean signatureVerifiedForEntry = false;

            final Certificate[] cer = ze.getCertificates();
            if (cer == null || cer.length == 0) {
                // Manifest and signature files are not themselves signed, so entries under
                // META-INF with no certificates are skipped instead of rejected.
                if (ze.getName().startsWith("META-INF")) {
                    continue;
                }
                else {
                    throw new SecurityException(jar.getName() +
                            " contains at least one unsigned class file -- " + ze.getName());
                }
            }

            // Walks the certificate array one chain at a time until a chain matches or the array
            // is used up.
            while (true) {
                final X509Certificate[] certchain = getCertificateChain(cer, idx);
                if (certchain == null) {
                    break;
                }
                final int length = certchain.length;
                // Moves idx past this chain so the next call starts at the following signer's
                // leaf.
                idx += length;

                // Only the leaf of each chain is compared; intermediate or root certificates equal
                // to cert do not count.
                if (certchain[0].equals(cert)) {
                    signatureVerifiedForEntry = true;
                    log.trace(ze.getName() + " is signed as expected.", TraceLevel.FINER); //$NON-NLS-1$
                    break;
                }

                if (log.isFineTraceEnabled()) {
                    for (int i = 0; i < length; i++) {
                        log.trace("\nCertificate in cer chain:\n" + certchain[0], TraceLevel.FINE); //$NON-NLS-1$
                        log.trace("Target Certificate:\n" + cert, TraceLevel.FINE); //$NON-NLS-1$
                        try {
                            log.trace("The Certificates in Hex Format:\n", TraceLevel.FINE); //$NON-NLS-1$
                            log.trace("Certificate in Cert Chain:\n" + Util.toString(certchain[0].getEncoded()), TraceLevel.FINE); //$NON-NLS-1$
                            log.trace("Certificate in Target Cert:\n"+ Util.toString(cert.getEncoded()), TraceLevel.FINE); //$NON-NLS-1$
                        }
                        catch (Exception ex) {
                            log.trace("Could not convert certificates to hex for debug", TraceLevel.FINE); //$NON-NLS-1$
                        }
                        log.trace("Certificate chain cert number: " + i, TraceLevel.FINE); //$NON-NLS-1$
                        log.trace("Serial number: " + certchain[i].getSerialNumber(), TraceLevel.FINE); //$NON-NLS-1$
                        log.trace("Issuer: " + certchain[i].getIssuerDN(), TraceLevel.FINE); //$NON-NLS-1$
                        log.trace("Subject: " + certchain[i].getSubjectDN(), TraceLevel.FINE); //$NON-NLS-1$
                    }
                }
            }

            if (!signatureVerifiedForEntry) {
                throw new SecurityException(ze.getName() + " is not signed by the specified signer.");
            }
        }
    }

    /**
     * Returns the run of certificates from idx while each next certificate's subject equals the
     * current one's issuer, or null once idx is past the end. Example: for [A issued by B, B, D],
     * idx 0 gives [A, B], idx 2 gives [D], idx 3 gives null.
     */
    private static X509Certificate[] getCertificateChain(final Certificate[] cer, final int idx) {
        if (idx > cer.length - 1) {
            return null;
        }

        int startIdx = idx;
        int endIdx = startIdx;
        while (endIdx < cer.length - 1) {
            // A break in the subject/issuer link marks where the next signer's chain begins.
            if (!(((X509Certificate) cer[endIdx + 1]).getSubjectDN().equals(((X509Certificate) cer[endIdx]).getIssuerDN()))) {
                break;
            }
            endIdx++;
        }
        final int length = endIdx - startIdx + 1;
        final X509Certificate[] chain = new X509Certificate[length];
        for(int i = 0; i < length; i++) {
            chain[i] = (X509Certificate) cer[startIdx + i];
        }
        return chain;
    }
}
