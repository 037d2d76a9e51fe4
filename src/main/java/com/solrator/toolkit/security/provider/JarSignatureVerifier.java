/*
 * Checks that a jar file was signed by one expected certificate. Every non-directory entry is
 * first read to the end, because JarFile attaches certificates to an entry only once its data has
 * been fully read, and then each collected entry's certificates are split into chains by
 * getCertificateChain and each chain's first certificate is compared with the trusted one. An
 * entry outside META-INF with no certificates, or with no chain starting at the trusted
 * certificate, ends the check with a SecurityException; I/O problems propagate as IOException.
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
import java.util.jar.Manifest;

/**
 * Utility class to verify a signed jar file.
 */
final class JarSignatureVerifier {

    static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
        "com.solrator.toolkit.security.provider.e", "JarVerifier");

    private JarSignatureVerifier() {
    }

    static void verifyJarSignatures(JarFile jarFile, X509Certificate trustedCertificate)
        throws IOException {
        // A missing trusted certificate is rejected before the jar is touched.
        if (trustedCertificate == null) {
            throw new SecurityException("No trusted certificate was provided.");
        }

        Vector entriesVector = new Vector();

        Manifest man = jarFile.getManifest();
        // A jar without a manifest cannot carry signatures, so it fails at once.
        if (man == null) {
            throw new SecurityException("The jar file is not signed");
        }
        log.trace("Checking signatures on " + jarFile.getName());

        // One 8 KiB buffer is reused for every entry; its contents are discarded, since only the
        // reading matters.
        byte[] buffer = new byte[8 * 1024];

        // Entries must be read completely before their certificates are available
        Enumeration jarEntries = jarFile.entries();
        while (jarEntries.hasMoreElements()) {
            JarEntry entry = (JarEntry) jarEntries.nextElement();
            log.trace("reading: \"" + entry.toString() + "\"", TraceLevel.FINER);
            // Directories carry no data or signatures and are left out of both passes.
            if (entry.isDirectory()) {
                continue;
            }

            entriesVector.addElement(entry);

            InputStream is = jarFile.getInputStream(entry);
            try {
                // Reads to end of stream; stopping early would leave getCertificates returning
                // null for this entry.
                while (is.read(buffer, 0, buffer.length) != -1) {}
            } finally {
                is.close();
            }
        }
        Enumeration e = entriesVector.elements();
        while (e.hasMoreElements()) {
            JarEntry entry = (JarEntry) e.nextElement();

            Certificate[] certs = entry.getCertificates();
            if (certs == null || certs.length == 0) {
                // Unsigned entries whose names begin with META-INF are let through, since the
                // manifest and signature files are not themselves signed.
                if (!entry.getName().startsWith("META-INF")) {
                    throw new SecurityException(jarFile.getName()
                        + " contains at least one unsigned class file -- " + entry.getName());
                }
            } else {
                boolean found = false;
                int pos = 0;
                X509Certificate[] chain;
                // pos advances by each chain's length, which is at least one, so the loop ends
                // when getCertificateChain returns null past the end. Only a chain's first
                // certificate is compared, with equals, against the trusted one.
                while ((chain = JarSignatureVerifier.getCertificateChain(certs, pos)) != null) {
                    if (chain[0].equals(trustedCertificate)) {
                        found = true;
                        log.trace(entry.getName() + " is signed as expected.", TraceLevel.FINER);
                        break;
                    } else {
                        // With fine tracing on, a non-matching chain is logged certificate by
                        // certificate, in plain and hex form, to show why the signer was not
                        // recognised.
                        if (log.isFineTraceEnabled()) {
                            for (int i = 0; i < chain.length; i++) {
                                log.trace("\nCertificate in cer chain:\n" + chain[0], TraceLevel.FINE);
                                log.trace("Target Certificate:\n" + trustedCertificate,
                                    TraceLevel.FINE);
                                try {
                                    log.trace("The Certificates in Hex Format:\n", TraceLevel.FINE);
                                    log.trace("Certificate in Cert Chain:\n"
                                        + Util.toString(chain[0].getEncoded()), TraceLevel.FINE);
                                    log.trace("Certificate in Target Cert:\n"
                                        + Util.toString(trustedCertificate.getEncoded()),
                                        TraceLevel.FINE);
                                } catch (Exception exc) {
                                    log.trace("Could not convert certificates to hex for debug",
                                        TraceLevel.FINE);
                                }
                                log.trace("Certificate chain cert number: " + i, TraceLevel.FINE);
                                log.trace("Serial number: " + chain[i].getSerialNumber(),
                                    TraceLevel.FINE);
                                log.trace("Issuer: " + chain[i].getIssuerDN(), TraceLevel.FINE);
                                log.trace("Subject: " + chain[i].getSubjectDN(), TraceLevel.FINE);
                            }
                        }
                    }
                    pos += chain.length;
                }
                // An entry passes if any one chain starts with the trusted certificate; other
                // signers are not checked.
                if (!found) {
                    throw new SecurityException(entry.getName()
                        + " is not signed by the specified signer.");
                }
            }
        }
    }

    /**
     * Returns the chain starting at pos, or null when pos is past the end; it continues while the
     * next certificate's subject DN equals the current one's issuer DN. Example: [A issued by B, B
     * issued by C, X issued by Y] with pos 0 gives [A, B], because B's subject matches A's issuer
     * but X's does not match C; pos 2 gives [X] and pos 3 gives null. Non-X.509 certificates raise
     * ClassCastException.
     */
    private static X509Certificate[] getCertificateChain(Certificate[] certs, int pos) {
        if (pos > certs.length - 1) {
            return null;
        }
        int firstNonMatch = pos;
        while (firstNonMatch < certs.length - 1
            && ((X509Certificate) certs[firstNonMatch + 1]).getSubjectDN().equals(
                ((X509Certificate) certs[firstNonMatch]).getIssuerDN())) {
            // this one isn't the end of the chain, see if the next one is
            // note that we iterate only to the second-last one, to prevent
            // array out of bounds errors -- it's pointless to check the
            // very last certificate because it has nothing else in the chain
            // to match to, anyway

            firstNonMatch++; // the certificate in certs[firstNonMatch-1]
            // immediately follows the certificate in certs[firstNonMatch]
            // in the certificate chain
        }
        // firstNonMatch indexes the chain's last certificate, so a lone certificate gives a count
        // of one.
        int numChainCerts = firstNonMatch - pos + 1;
        X509Certificate[] result = new X509Certificate[numChainCerts];
        // we have at least one certificate in this chain
        for (int i = 0; i < numChainCerts; i++) {
            result[i] = (X509Certificate) certs[pos + i];
        }
        return result;
    }

}
