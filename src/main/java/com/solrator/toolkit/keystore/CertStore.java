/*
 * Keeps X.509 certificates in memory, keyed by alias in a Hashtable, and saves them as a
 * password-protected PKCS#12 file that holds certificate bags and no key bags. The path
 * constructor fills the table from the file's friendly names and certificates, while the no-path
 * constructor starts empty and can only be saved through the stream overload. Each add or delete
 * sets the modified flag, and store() writes only when that flag and writeStore are both set.
 */
package com.solrator.toolkit.keystore;

import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Certificate store kept in a password protected PKCS#12 file.
 */

public class CertStore {
    public final static String ALG_STRING_3DES = "pbeWithSHA1AndDES-EDE3-CBC";
    public final static String ALG_STRING_DES = "pbeWithSHA1AndDES-CBC";
    public final static String ALG_STRING_IDEA = "pbeWithSHA1AndIDEA-CBC";
    public final static String ALG_STRING_CAST = "pbeWithSHA1AndCAST5-CBC";
    public final static boolean DEBUG = false;
    private String filePath = null;
    /**
     * Together with modified, this decides whether store() writes anything.
     */
    private boolean writeStore = false;
    private SecureStringBuffer password = null;
    private Hashtable certificates = new Hashtable();
    /**
     * Set by the first add or delete and never cleared, so it stays true after a save.
     */
    private boolean modified = false;

    /**
     * Only the "p12" suffix is checked. A file that cannot be opened gives an empty store, but a
     * file that opens and fails to parse or verify makes the constructor throw IOException.
     */
    public CertStore(String filePath, SecureStringBuffer password, boolean writeStore) throws IOException {
        if (!filePath.endsWith("p12")) {
            throw new IllegalArgumentException("The path must either point to a *.epf or to a *.p12 file");
        }
        this.filePath = filePath;
        this.password = password;
        this.writeStore = writeStore;
        InputStream is = null;
        try {
            is = new FileInputStream(this.filePath);
        } catch (Exception e) {
            // file cannot be opened, so start with an empty store
            return;
        }
        try {
            loadCertificates(is);
        } catch (IOException e) {
            throw e;
        } finally {
            is.close();
        }
    }

    /**
     * Leaves filePath null, so store() throws until the stream overload is used instead.
     */
    public CertStore(boolean writeStore) {
        this.writeStore = writeStore;
    }

    public boolean isWriteStore() {
        return writeStore;
    }

    /**
     * An alias that is already present is replaced, because Hashtable.put overwrites the old
     * value.
     */
    public void addCertificate(java.security.cert.Certificate certificate, String alias) {
        if (!modified) {
            modified = true;
        }
        certificates.put(alias, certificate);
    }

    public void deleteCertificate(String alias) {
        if (!modified) {
            modified = true;
        }
        certificates.remove(alias);
    }

    public void deleteAllCertificates() {
        if (!modified) {
            modified = true;
        }
        certificates.clear();
    }

    public Certificate getCertificate(String alias) {
        return (Certificate) certificates.get(alias);
    }

    public boolean containsAlias(String alias) {
        if (certificates.containsKey(alias)) {
            return true;
        } else {
            return false;
        }
    }

    public String[] getAliases() {
        String[] aliases = new String[certificates.size()];
        Enumeration keys = certificates.keys();
        int i = 0;
        while (keys.hasMoreElements()) {
            aliases[i++] = (String) keys.nextElement();
        }
        return aliases;
    }

    /**
     * Walks the keys and values together and returns the alias of the first entry, in table order,
     * whose certificate equals the argument, or null if none does.
     */
    public String getAlias(java.security.cert.Certificate certificate) {
        Object cert = null;

        Enumeration aliases = certificates.keys();
        Enumeration certs = certificates.elements();
        while (aliases.hasMoreElements()) {
            cert = certs.nextElement();
            if (certificate.equals(cert)) {
                return (String) aliases.nextElement();
            }
            aliases.nextElement();
        }
        return null;
    }

    public int size() {
        return certificates.size();
    }

    /**
     * When this returns early, the existing file is left untouched, since FileOutputStream
     * truncates the file as soon as it is opened.
     */
    public void store() throws IOException {
        if (filePath == null) {
            throw new IOException("Outputstream expected.");
        }
        // nothing to write; do not truncate the existing file
        if (!writeStore || !modified) {
            return;
        }
        OutputStream os = new FileOutputStream(filePath);
        try {
            writeCertificates(os, password);
        } finally {
            os.close();
        }
    }

    /**
     * The write/modified check inside writeCertificates applies only to FileOutputStream targets,
     * so other streams always get written, even for an unchanged or empty store.
     */
    public void store(OutputStream os, SecureStringBuffer password) throws IOException {
        writeCertificates(os, password);
    }

    private void writeCertificates(OutputStream os, SecureStringBuffer password) throws IOException {
        // store certificate into a P12 file
        if ((os instanceof FileOutputStream) && (!writeStore || !modified)) {
            return;
        }

        CertificateBag certificateBags[] = new CertificateBag[certificates.size()];

        // Pairing each alias with its certificate relies on keys() and elements() walking the
        // table in the same order, with no changes made in between.
        Enumeration aliases = certificates.keys();
        Enumeration certs = certificates.elements();
        int i = 0;
        while (aliases.hasMoreElements()) {
            // Every stored value must be an iaik X509Certificate; any other Certificate makes this
            // cast throw ClassCastException before anything is written.
            certificateBags[i++] = new CertificateBag((X509Certificate) certs.nextElement(),
                    (String) aliases.nextElement(), null);
        }

        char[] pwd = null;
        try {
            pwd = password.toCharArray();

            KeyBag[] keyBags = new KeyBag[0]; // we do not have any private keys
            PKCS12 p12 = new PKCS12(keyBags, certificateBags);
            p12.encrypt(pwd);
            p12.writeTo(os);
        } catch (Exception e) {
            throw new IOException("Could not store certificate store: " + e.getMessage());
        } finally {
            // The password copy is wiped even when encryption or writing fails.
            SecureUtils.wipe(pwd);
            pwd = null;
        }
    }

    /**
     * Decryption comes before verify, and both use the same temporary password copy. A certificate
     * bag without a friendly name stops the load, and any bags already put stay in the table. A
     * later bag with the same name replaces an earlier one.
     */
    private void loadCertificates(InputStream is) throws IOException {
        // load certificates from a P12 file
        PKCS12 pkcs12 = null;

        char[] pwd = null;
        try {
            pwd = password.toCharArray();
            // parse the PKCS12 input stream
            pkcs12 = new PKCS12(is);
            // decrypt the contents with the store password
            pkcs12.decrypt(pwd);
            // verify integrity of the p12 file
            if (!pkcs12.verify(pwd)) {
                throw new IOException("Verification of P12 file failed: " + filePath);
            }
        } catch (PKCSException e) {
            throw new IOException("Could not read PKCS12 file " + filePath + ": " + e.getMessage());
        } finally {
            SecureUtils.wipe(pwd);
            pwd = null;
        }

        CertificateBag certificateBags[] = pkcs12.getCertificateBags();

        java.security.cert.Certificate certificate = null;
        for (int i = 0; i < certificateBags.length; i++) {
            certificate = certificateBags[i].getCertificate();
            String alias = certificateBags[i].getFriendlyName();
            if (alias == null) {
                throw new IOException("Error in reading cert store. Certificate has no alias.");
            }
            certificates.put(alias, certificate);
        }
    }

}
