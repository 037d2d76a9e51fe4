package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.exceptions.CertificateTransparencyException;
import com.solrator.toolkit.util.ByteStreamSerializer;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;

/**
 * This class implements the X.509 extension SignedCertificateTimestampList.
 * 
 * The extension value is a 2-byte total length followed by a sequence of
 * serialized SCTs, each prefixed by its own 2-byte length.
 * 
 * @see com.solrator.toolkit.x509.extensions.SignedCertificateTimestamp
 */
public class SignedCertificateTimestampList extends V3Extension {
    public final static ObjectID oid = 
            new ObjectID("1.3.6.1.4.1.11129.2.4.2", "SignedCertificateTimestampList");

    /**
     * Null after the no-argument constructor until init supplies a value. The array passed to the
     * constructor is kept as given.
     */
    private SignedCertificateTimestamp[] timestamps;
    private byte[] encodedData;
    /**
     * Width of every length prefix; a 2-byte field cannot hold a length above 65535.
     */
    private static final int LENGTH_FIELD_SIZE = 2;

    public SignedCertificateTimestampList() {
    }

    /**
     * Create an SCTList from the provided array of SignedCertificateTimestamp
     * objects
     * 
     * @param timestamps
     *            an array of SignedCertificateTimestamp objects.
     * 
     * @exception IllegalArgumentException
     *                if the given array is null
     */
    public SignedCertificateTimestampList(SignedCertificateTimestamp[] timestamps) {
        if (timestamps == null) {
            throw new IllegalArgumentException("The given array of SignedCertificateTimestamp cannot be null");
        }
        // An empty array is accepted and encodes as a lone zero total length.
        this.timestamps = timestamps;
    }

    /**
     * Create an SCTList from the TLS encoded stream of bytes
     * 
     * @param encodedData
     *            TLS encoded stream of bytes
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public SignedCertificateTimestampList(byte[] encodedData) throws IOException {
        // A null array fails in ByteArrayInputStream with a NullPointerException before the stream
        // constructor's null check runs.
        this(new ByteArrayInputStream(encodedData));
    }

    /**
     * Create an SCTList from the TLS encoded stream of bytes
     * 
     * @param encodedData
     *            TLS encoded stream of bytes
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public SignedCertificateTimestampList(InputStream encodedData)
            throws IOException {
        if (encodedData == null) {
            throw new IllegalArgumentException(
                    "The given SignedCertificateTimestampList cannot be null");
        }
        timestamps = parseTimestamps(encodedData);
    }

    /**
     * Return the array of SCT objects in this SCTList
     * 
     * @return the array of SCT objects in this SCTList
     */
    public SignedCertificateTimestamp[] getSignedCertificateTimestampList() {
        // Returns the internal array itself, so edits made through it also change this object.
        return timestamps;
    }

    /**
     * Parses a 2-byte total length and then items that each carry a 2-byte length prefix. The
     * total counts every item with its prefix but not itself, so subtracting two prefix widths
     * leaves dataLeft equal to the bytes still to come after the next prefix. For example, with
     * items of 100 and 50 bytes the total is 154. dataLeft starts at 150, drops to 50 after the
     * first item (more than 2, so the next prefix is read and subtracted, leaving 48) and reaches
     * -2 after the second.
     */
    private SignedCertificateTimestamp[] parseTimestamps(InputStream data)
            throws IOException {
        // read the length field
        int totalItemsLength = (int) ByteStreamSerializer.readLongValue(data,
                LENGTH_FIELD_SIZE);
        // read the length field for the first item
        int itemLength = (int) ByteStreamSerializer.readLongValue(data,
                LENGTH_FIELD_SIZE);
        // total length less the two length fields read so far
        int dataLeft = totalItemsLength - 2 * LENGTH_FIELD_SIZE;
        ArrayList result = new ArrayList();
        // A do-while, so one item is always read, even when the total length is zero.
        do {
            dataLeft -= itemLength;
            // read the current item
            byte[] item = ByteStreamSerializer
                    .readDefiniteLength(data, itemLength);
            result.add(new SignedCertificateTimestamp(item));
            if (dataLeft > LENGTH_FIELD_SIZE) {
                // read the next length
                try {
                    itemLength = (int) ByteStreamSerializer.readLongValue(data,
                            LENGTH_FIELD_SIZE);
                    dataLeft -= LENGTH_FIELD_SIZE;
                } catch (IOException e) {
                    // A failure to read a further length prefix ends the loop and keeps the SCTs
                    // parsed so far. An IOException from an item body or from building an SCT is
                    // not caught and aborts the whole parse.
                    dataLeft = 0;
                }
            }
        } while (dataLeft > LENGTH_FIELD_SIZE);
        return (SignedCertificateTimestamp[]) result
                .toArray(new SignedCertificateTimestamp[0]);
    }

    private SignedCertificateTimestamp[] parseTimestamps(byte[] data)
            throws IOException {
        return parseTimestamps(new ByteArrayInputStream(data));
    }

    /**
     * Returns the encoded representation of this SCTList object
     * 
     * @return the encoded representation of this SCTList object
     * @throws IOException
     *             if one of the SignedCertificateTimestamp objects cannot be
     *             encoded
     */
    public byte[] getEncoded() throws IOException {
        // The first successful call caches the encoding. Later changes to the timestamps array, or
        // a later init, do not alter what is returned. Returns null when there are no timestamps.
        if (this.encodedData == null) {
            if (timestamps != null) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                for (int i = 0; i < timestamps.length; i++) {
                    byte[] timestamp = timestamps[i].getEncoded();
                    ByteStreamSerializer.writeLongValue(bout,
                            timestamp.length, LENGTH_FIELD_SIZE);
                    bout.write(timestamp);
                }
                // The total length must precede the items, so the items are written to a buffer
                // first and its size becomes the prefix. Items of 100 and 50 bytes give a 154-byte
                // body and 156 bytes in all.
                ByteArrayOutputStream lengthStream = new ByteArrayOutputStream();
                ByteStreamSerializer.writeLongValue(lengthStream,
                        bout.size(), LENGTH_FIELD_SIZE);
                lengthStream.write(bout.toByteArray());
                this.encodedData = lengthStream.toByteArray();
            }
        }
        return this.encodedData;
    }

    public ObjectID getObjectID() {
        return SignedCertificateTimestampList.oid;
    }

    public void init(ASN1Object extObject) throws X509ExtensionException {
        if (extObject != null) {
            try {
                // The extension value must be a byte array; any other value type raises
                // ClassCastException, not X509ExtensionException. A null extObject leaves the
                // current timestamps unchanged.
                timestamps = parseTimestamps((byte[]) extObject.getValue());
            } catch (IOException e) {
                throw new X509ExtensionException(
                        "Error decoding SCT extension: " + e.getMessage());
            }
        }
    }

    /**
     * Verify each of the contained SCT objects with the given
     * signingCertificate, with each of the provided logPublicKeys and the
     * given cacheSideInfoKey
     * 
     * @param signingCertificate
     *            signingCertificate that accompanies this SCT
     * @param logPublicKeys
     *            an array of the public keys of the CT Logs whose Log ID's are
     *            represented in this object.
     * @param cacheSideInfoKey
     *            additional key passed to the verification of each SCT
     * @return the array of verified public keys
     * @throws java.security.SignatureException
     *             if none of the SCT objects could be verified
     * @throws IllegalArgumentException
     *             thrown if this list holds no data, or if the certificate or
     *             the array of CT Log public keys is not specified.
     */
    public PublicKey[] verify(
            X509Certificate signingCertificate, 
            PublicKey[] logPublicKeys, 
            PublicKey cacheSideInfoKey) throws SignatureException {
        if (timestamps == null) {
            throw new IllegalArgumentException(
                    "This SignedCertificateTimestampList does not contain any data.");
        }
        if (signingCertificate == null || logPublicKeys == null) {
            throw new IllegalArgumentException(
                    "Can't verify the SCT List without the original signing certificate and at least one public key");
        }
        
        // Only PublicKey values are added, so the later toArray into PublicKey[] holds.
        ArrayList<Object> verifiedKeys = new ArrayList<Object>();
        
        CertificateTransparencyException cte = null;
        // Each SCT is tried against every key, so a key is added once for each SCT it verifies and
        // can appear more than once. An exception stops the remaining keys for that SCT only. It
        // is chained into cte, which is reported only when nothing verified.
        for (int i = 0; i < timestamps.length; ++i) {
            try {
                for (int j = 0; j < logPublicKeys.length; ++j) {
                    if (timestamps[i].verify(signingCertificate, logPublicKeys[j], cacheSideInfoKey)) {
                        verifiedKeys.add(logPublicKeys[j]);
                    }
                }
            } catch (Exception e) {
                cte = new CertificateTransparencyException(e.getMessage(), cte);
            }
        }
                    
        // Also reached when logPublicKeys is empty; the cause is then null.
        if (verifiedKeys.size() == 0) {
            throw new SignatureException("None of the Signed Certificate Timestamp objects could be validated with the given certificate, public keys or certificate issuer", cte); 
        }
        
        return (PublicKey[])verifiedKeys.toArray(new PublicKey[0]);
    }
    
   /**
    * Verify each of the contained SCT objects with the given
    * signingCertificate, with each of the provided logPublicKeys and the
    * given issuer
    * 
    * @param signingCertificate
    *            signingCertificate that accompanies this SCT
    * @param logPublicKeys
    *            an array of the public keys of the CT Logs whose Log ID's are
    *            represented in this object.
    * @param issuer
    *            the issuer for this certificate
    * @return the array of verified public keys
    * @throws java.security.SignatureException
    *             if none of the SCT objects could be verified
    * @throws IllegalArgumentException
    *             thrown if this list holds no data, or if the certificate or
    *             the array of CT Log public keys is not specified.
    */
   PublicKey[] verifyWithIssuer(X509Certificate signingCertificate, PublicKey[] logPublicKeys, X509Certificate issuer) throws SignatureException {
       if (timestamps == null) {
           throw new IllegalArgumentException("This SignedCertificateTimestampList does not contain any data.");
       }
       if (signingCertificate == null || logPublicKeys == null) {
           throw new IllegalArgumentException("Can't verify the SCT List without the original signing certificate and at least one public key");
       }
       
       ArrayList<PublicKey> verifiedKeys = new ArrayList<PublicKey>();
       
       CertificateTransparencyException cte = null;
       // Same key-by-SCT loop and duplicate and exception rules as verify, checking against the
       // issuer certificate instead.
       for (int i = 0; i < timestamps.length; ++i) {
           try 
           {
               for (int j = 0; j < logPublicKeys.length; ++j) {
                   if (timestamps[i].verifyWithIssuer(signingCertificate, logPublicKeys[j], issuer)) {
                       verifiedKeys.add(logPublicKeys[j]);
                   }
               }
           } catch (Exception e) {
               cte = new CertificateTransparencyException(e.getMessage(), cte);
           }
       }
                   
       if (verifiedKeys.size() == 0) {
           throw new SignatureException("None of the Signed Certificate Timestamp objects could be validated with the given certificate, public keys or certificate issuer", cte); 
       }
       
       return (PublicKey[])verifiedKeys.toArray(new PublicKey[0]);
   }    
    
    public ASN1Object toASN1Object() throws X509ExtensionException {
        try {
            return new OCTET_STRING(getEncoded());
        } catch (IOException e) {
            // Converts an encoding failure into the exception type the extension framework
            // expects.
            throw new X509ExtensionException(
                    "Error occured when encoding SCT to X.509 V3Extension: "
                            + e.getMessage());
        }
    }

    /**
     * Depends only on the OID, so every instance of this extension has the same hash code.
     */
    public int hashCode() {
        return oid.hashCode();
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        if (timestamps != null) {
            for (int i = 0; i < timestamps.length; ++i) {
                result.append("Timestamp: " + i + "\n");
                result.append(timestamps[i].toString());
            }
        } else {
            // Shown when no timestamps have been set or parsed.
            result.append("Timestamp: No stampstamp data");
        }
        return result.toString();
    }
}
