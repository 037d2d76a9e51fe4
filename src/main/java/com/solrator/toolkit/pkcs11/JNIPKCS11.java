/*
 * Exposes a native Cryptoki (PKCS#11) library through Java methods. Nearly every method first
 * calls SecurityEngine.assertCryptoOperationsAllowed and most log a trace line with the method
 * name. Each then turns Java values into the String-plus-length or array-plus-length form a
 * private static native method takes, and returns that method's handle, bytes or filled-in info
 * object. The class keeps no per-instance state: slots, sessions, objects and active operations
 * are addressed only by the long IDs and handles passed in. A typical flow loads the library,
 * opens a session, logs in, creates or finds objects by label and ID, then runs an Init call
 * followed by single-part or Update/Final calls on the same session. Private keys are imported
 * either as plaintext components, which are refused in FIPS mode, or encrypted in Java under 3DES
 * and unwrapped on the token, and static helpers reshape ECDSA digests and signatures.
 */
package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.exceptions.UserAlreadyLoggedInException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.spec.IvParameterSpec;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.CryptoUtils;

import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

/**
 * Final, with a package-private constructor, so only code in this package can create instances.
 * All natives are static, so every instance works against the same native library state.
 */
public final class JNIPKCS11
{
    /**
     * User types for login. The values equal the Cryptoki CKU_SO and CKU_USER constants, so they
     * reach the native login unchanged.
     */
    public static final int CKU_SO = 0;
    public static final int CKU_USER = 1;

    /**
     * Key types passed to native3DESUnwrapPrivateKey: unwrapRSAPrivateKey and unwrapDecryptionKey
     * send CKK_RSA, and unwrapDSAPrivateKey sends CKK_DSA. The values equal the Cryptoki constants
     * of the same names.
     */
    public static final int CKK_RSA = 0;
    public static final int CKK_DSA = 1;

    /**
     * Mechanism codes a caller can give to encryptInit, decryptInit, signInit and verifyInit. They
     * equal the Cryptoki CKM values of the same names and are forwarded as they are.
     */
    public static final long CKM_RSA_PKCS = 0x1L;
    public static final long CKM_RSA_X_509 = 0x3L;
    public static final long CKM_ECDSA = 0x1041L;

    /**
     * Assigned once, in the static initializer. It is not final, but nothing in this class assigns
     * it again.
     */
    private static TraceLog LOG = null;

    /**
     * Runs once when the class loads, so the JNI layer is set up before any native method can be
     * reached. The check skips initializePkcs11 when JniInitializer already reports the PKCS#11
     * layer as initialized.
     */
    static
    {
	if (!JniInitializer.isPkcs11Initialized())
	   JniInitializer.initializePkcs11();

	// Every trace call below logs only a method name, never PINs, key material or data buffers.
	LOG = TraceLogFactory.getInstance().
	      getTraceLogInstance("com.solrator.toolkit.pkcs11.JNIPKCS11","JNIPKCS11");
    }


  /* *****************/
  /* Native methods  */
  /* *****************/

    private static native void nativeUnloadLibrary()
        throws UserFatalException;
    /**
     * The path is the location of the Cryptoki library to load. loadAndInitLibrary is the only
     * caller.
     */
    private static native void nativeLoadAndInitLibrary(String path)
        throws UserFatalException;
    /**
     * These info natives each receive a newly constructed Java holder (Info, SlotList, SlotInfo,
     * TokenInfo, MechanismList, MechanismInfo, SessionInfo) and fill it in place. The matching
     * public getters then return that same holder.
     */
    private static native void nativeGetInfo(Info info)
        throws UserFatalException;
    private static native void nativeGetSlotList(boolean tokenPresent, SlotList slotList)
        throws UserFatalException;
    private static native void nativeGetSlotInfo(long slotId,
                                                 SlotInfo slotInfo)
        throws UserFatalException;
    private static native void nativeGetTokenInfo(long slotId, TokenInfo tokenInfo)
        throws UserFatalException;
    private static native void nativeGetMechanismList(long slotId,
                                                      MechanismList mechanismList)
        throws UserFatalException;
    private static native void nativeGetMechanismInfo(long slotId,
                                                      long type, MechanismInfo info)
        throws UserFatalException;
    /**
     * PIN and label lengths travel separately from the Strings. The Java callers compute them with
     * String.length(), which counts UTF-16 chars, and they send 0 when a PIN is null.
     */
    private static native void nativeInitToken(long slotId, String soPin, long soPinLength, String label,
                                                long labelLength)
        throws UserFatalException;
    private static native void nativeInitPin(long session, String pin, long pinLength)
        throws UserFatalException;
    private static native void nativeSetPin(long session, String oldPin,
                                            long oldPinLength, String newPin, long newPinLength)
        throws UserFatalException;
    /**
     * Returns the session handle that every session-scoped method in this class takes as its first
     * argument.
     */
    private static native long nativeOpenSession(long slot, boolean isModifiable)
        throws UserFatalException;
    private static native void nativeCloseSession(long session)
        throws UserFatalException;
    private static native void nativeCloseAllSessions(long slot)
        throws UserFatalException;
    private static native void nativeGetSessionInfo(long session, SessionInfo info)
        throws UserFatalException;
    /**
     * The only native that declares UserAlreadyLoggedInException, so an existing login reaches the
     * caller as a distinct exception type rather than as UserFatalException.
     */
    private static native void nativeLogin(long session, int userType, String pin, long pinLength)
        throws UserAlreadyLoggedInException, UserFatalException;
    private static native void nativeLogout(long session)
        throws UserFatalException;

    /**
     * Overloads that create a data object under a label, with an int, a String or a byte array as
     * its value. The String and byte-array forms also take an ID, which callers send as null with
     * length 0 when it is absent.
     */
    private static native long nativeCreateDataObject(long session, boolean isSO,
                                                      String label, int labelLength,
                                                      int objectValue)
        throws UserFatalException;
    private static native long nativeCreateDataObject(long session, boolean isSO,
                                                      String label, int labelLength,
                                                      String objectId, int objectIdLength,
                                                      String objectValue, int objectValueLength)
        throws UserFatalException;
    private static native long nativeCreateDataObject(long session, boolean isSO,
                                                      String label, int labelLength,
                                                      String objectId, int objectIdLength,
                                                      byte[] objectValue, int objectValueLength)
        throws UserFatalException;
    /**
     * Each byte array travels with its length. Callers pass null and 0 for attributes they leave
     * unset, such as ID, issuer and serial in most setCertificate overloads.
     */
    private static native long nativeCreateCertificateObject(long session,
                                                             boolean onToken, boolean isSO,
                                                             String label, int labelLength,
                                                             byte[] subject, int subjectLength,
                                                             byte[] id, int idLength,
                                                             byte[] issuer, int issuerLength,
                                                             byte[] serial, int serialLength,
                                                             byte[] value,  int valueLength)
        throws UserFatalException;
    /**
     * Takes the eight RSA components as separate byte arrays plus the decrypt and sign usage
     * flags. It is called only by setRSASigningKey, setRSAPrivateKey and addDecryptionKey, all of
     * which refuse to run in FIPS mode.
     */
    private static native long nativeCreateRSAPrivateKeyObject(long session,
                                                               String label, int labelLength,
                                                               byte[] id, int idLength, boolean decrypt,
                                                               boolean sign,
                                                               byte[] modulus, int modulusLength,
                                                               byte[] publicExponent, int publicExponentLength,
                                                               byte[] privateExponent, int privateExponentLength,
                                                               byte[] prime1, int prime1Length,
                                                               byte[] prime2, int prime2Length,
                                                               byte[] exponent1, int exponent1Length,
                                                               byte[] exponent2, int exponent2Length,
                                                               byte[] coefficient, int coefficientLength)
        throws UserFatalException;
    /**
     * DSA counterpart of the RSA create call: prime, subPrime and base domain parameters plus the
     * private value. It is called only by setDSAPrivateKey and setDSASigningKey.
     */
    private static native long nativeCreateDSAPrivateKeyObject(long session,
                                                               String label, int labelLength,
                                                               byte[] id, int idLength, boolean decrypt,
                                                               boolean sign,
                                                               byte[] prime, int primeLength,
                                                               byte[] subPrime, int subPrimeLength,
                                                               byte[] base, int baseLength,
                                                               byte[] value, int valueLength)
        throws UserFatalException;

    private static native void nativeDestroyObject(long session, long objectHandle)
        throws UserFatalException;
    /**
     * Attribute readers for one object handle. The value attribute backs getByteArrayObject,
     * getCertificate and getDSAPublicKeyY alike.
     */
    private static native byte[] nativeGetValueAttribute(long session, long objectHandle)
        throws UserFatalException;
    private static native String nativeGetValueAttributeAsString(long session, long objectHandle)
        throws UserFatalException;
    private static native String nativeGetLabelAttribute(long session, long objectHandle)
        throws UserFatalException;
    private static native byte[] nativeGetIdAttribute(long session, long objectHandle)
        throws UserFatalException;
    private static native int nativeGetKeyTypeAttribute(long session, long objectHandle)
        throws UserFatalException;
    private static native byte[] nativeGetModulusAttribute(long session, long objectHandle)
        throws UserFatalException;
    private static native byte[] nativeGetPublicExponentAttribute(long session, long objectHandle)
        throws UserFatalException;
    private static native void nativeSetLabelAttribute(long session, long objectHandle, String label,
                                                              int labelLength);
    private static native void nativeSetIdAttribute(long session, long objectHandle, byte[] id,
                                                    int idLength)
        throws UserFatalException;
    private static native long[] nativeGetAllObjectHandles(long session)
        throws UserFatalException;
    /**
     * Lookups by label and optional ID. The single forms return one handle and the plural forms
     * return an array of handles.
     */
    private static native long nativeGetDataObjectHandle(long session, boolean isSO, String label,
                                                         int labelLength)
        throws UserFatalException;
    private static native long[] nativeGetDataObjectHandles(long session, boolean isSO, String label,
                                                            int labelLength)
        throws UserFatalException;
    private static native long[] nativeGetDataObjectHandles(long session, String label, int labelLength)
        throws UserFatalException;
    private static native long nativeGetCertificateObjectHandle(long session, boolean isSO, String label,
                                                         int labelLength, byte[] id, int idLength)
        throws UserFatalException;
    private static native long[] nativeGetCertificateObjectHandles(long session, boolean onToken, String label,
                                                            long labelLength)
        throws UserFatalException;
    private static native long nativeGetPrivateKeyObjectHandle(long session, String label,
                                                               int labelLength, byte[] id, int idLength)
        throws UserFatalException;
    private static native long[] nativeGetPrivateKeyObjectHandles(long session, String label,
                                                                  long labelLength)
        throws UserFatalException;

    /**
     * These mirror the Cryptoki split of Init, single-part call, Update and Final. The active
     * operation is held by the native session, so Init has to come first on the same session
     * handle.
     */
    private static native void nativeEncryptInit(long session, long mechanismType, long keyHandle)
        throws UserFatalException;
    private static native byte[] nativeEncrypt(long session, byte[] data, long length)
        throws UserFatalException;
    private static native byte[] nativeEncryptUpdate(long session, byte[] data, long length)
        throws UserFatalException;
    private static native byte[] nativeEncryptFinal(long session)
        throws UserFatalException;

    private static native void nativeDecryptInit(long session, long mechanismType, long keyHandle)
        throws UserFatalException;
    private static native byte[] nativeDecrypt(long session, byte[] data, long length)
        throws UserFatalException;
    private static native byte[] nativeDecryptUpdate(long session, byte[] data, long length)
        throws UserFatalException;
    private static native byte[] nativeDecryptFinal(long session)
        throws UserFatalException;

    private static native void nativeSignInit(long session, long mechanismType, long keyHandle)
        throws UserFatalException;
    private static native byte[] nativeSign(long session, byte[] data, long length)
        throws UserFatalException;
    /**
     * signUpdate and verifyUpdate return nothing, because signing and verifying give their result
     * only at Final. The encrypt and decrypt updates return partial output.
     */
    private static native void nativeSignUpdate(long session, byte[] data, long length)
        throws UserFatalException;
    private static native byte[] nativeSignFinal(long session)
        throws UserFatalException;

    private static native void nativeVerifyInit(long session, long mechanismType, long keyHandle)
        throws UserFatalException;
    private static native boolean nativeVerify(long session, byte[] data, long length,
                                               byte[] signature, long signatureLength)
        throws UserFatalException;
    private static native void nativeVerifyUpdate(long session, byte[] data, long length)
        throws UserFatalException;
    private static native boolean nativeVerifyFinal(long session, byte[] signature, long signatureLength)
        throws UserFatalException;

    /**
     * Returns handles for the generated pair as a long array. The RSA form takes the public
     * exponent bytes and the modulus size in bits.
     */
    private static native long[] nativeGenerateRSAKeyPair(long session, String label,
                                                          int labelLength, boolean decrypt,
                                                          boolean sign,
                                                          byte[] publicExponent,
                                                          int publicExponentLength,
                                                          int modulusBits)
        throws UserFatalException;
    private static native long[] nativeGenerateDSAKeyPair(long session, String label,
                                                          int labelLength, boolean decrypt,
                                                          boolean sign,
                                                          byte[] prime, int primeLength,
                                                          byte[] subPrime, int subPrimeLength,
                                                          byte[] base, int baseLength)
        throws UserFatalException;
    /**
     * create3DESKey calls this with isSO true first and then with false.
     */
    private static native long nativeGenerate3DESKey(long session, boolean isSO)
        throws UserFatalException;
    /**
     * Wraps the token key wrappingKeyId under an RSA public key given as raw modulus and exponent
     * bytes. get3DESKeySecure supplies the public half of a fresh software key pair here.
     */
    private static native byte[] nativeRSAWrapKey(long session, long wrappingKeyId,
                                                  byte[] modulus, int modulusLength,
                                                  byte[] publicExponent, int publicExponentLength)
        throws UserFatalException;
    /**
     * Unwraps wrappedKey with the token key unwrappingKeyId into a new private key object of the
     * given key type, label, ID and usage flags, and returns its handle.
     */
    private static native long native3DESUnwrapPrivateKey(long session, long unwrappingKeyId,
                                                          String label, int labelLength,
                                                          int keyType, byte[] id, int idLength,
                                                          boolean decrypt, boolean sign,
                                                          byte[] wrappedKey, int keyLength)
        throws UserFatalException;
    /**
     * Temporary-session natives keyed by a parent session handle: one hands out a temporary
     * handle, one gives it back, and one closes them for the parent.
     */
    private static native long nativeGetTempSession(long session)
        throws UserFatalException;
    private static native void nativeReleaseTempSession(long session, long idTempSession);
    private static native void nativeCloseTempSessions(long session)
        throws UserFatalException;
    /**
     * Init forms that carry a raw mechanism parameter block. The iv overloads of encryptInit and
     * decryptInit use them.
     */
    private static native void nativeEncryptInitWithParameter(long session, long mechanismType, long keyHandle,
                                                              byte[] parameter)
        throws UserFatalException;
    private static native void nativeDecryptInitWithParameter(long session, long mechanismType, long keyHandle,
                                                              byte[] parameter)
        throws UserFatalException;
    /**
     * Report how many bytes an update would produce for the given input. The Java callers pass a
     * copy trimmed to exactly length bytes.
     */
    private static native int nativeGetEncryptUpdateLength(long session, byte[] data, long length)
        throws UserFatalException;
    private static native int nativeGetDecryptUpdateLength(long session, byte[] data, long length)
        throws UserFatalException;
    /**
     * RSA-PSS sign init, with the hash mechanism, MGF and salt length forwarded as longs.
     */
    private static native void nativeSignInitWithRSAPSSParameters(long session, long mechanismType, long keyHandle,
                                                                  long hashMechanism, long mgf, long saltLength)
        throws UserFatalException;
    /**
     * Generic reads by attribute type: one returns the raw bytes and the other returns a numeric
     * attribute as a long. getDSAParams, getECDomainParams and getSecretKeyLength use them.
     */
    private static native byte[] nativeGetAttributeValue(long session, long objectHandle, long type)
        throws UserFatalException;
    private static native long nativeGetULongAttribute(long session, long objectHandle, long type)
        throws UserFatalException;


  /* ******************/
  /* Public methods   */
  /* ******************/

    JNIPKCS11()
    {
    	// The gate is checked at construction and again inside every public method, so an existing
    	// instance still re-checks it on each call.
    	SecurityEngine.assertCryptoOperationsAllowed();
    }

    /**
     * Package-private, like loadAndInitLibrary and the constructor, so loading and unloading the
     * native library is left to code in this package.
     */
    void unloadLibrary()
        throws UserFatalException
    {
    	LOG.trace("unloadLibrary");
    	SecurityEngine.assertCryptoOperationsAllowed();
        nativeUnloadLibrary();
    }

    void loadAndInitLibrary(String path)
        throws UserFatalException
    {
    	// The path goes to native code unchanged. The slot, token and session methods all address
    	// whatever library this call loads.
    	LOG.trace("loadAndInitLibrary");
    	SecurityEngine.assertCryptoOperationsAllowed();
        nativeLoadAndInitLibrary(path);
    }

    public Info getInfo()
        throws UserFatalException
    {
       LOG.trace("getInfo");
       SecurityEngine.assertCryptoOperationsAllowed();
       // A new Info is built on each call and filled by native code, so two calls never share a
       // result object. getSlotList, getSlotInfo, getTokenInfo, getMechanismList, getMechanismInfo
       // and getSessionInfo follow the same pattern.
       Info info = new Info();
       nativeGetInfo(info);
       return info;
    }

    public SlotList getSlotList(boolean tokenPresent)
        throws UserFatalException
    {
       LOG.trace("getSlotList");
       SecurityEngine.assertCryptoOperationsAllowed();
       SlotList slotList = new SlotList();
       // tokenPresent is forwarded unchanged as the native filter flag.
       nativeGetSlotList(tokenPresent, slotList);
       return slotList;
    }

    public SlotInfo getSlotInfo(long slotId)
        throws UserFatalException
    {
       LOG.trace("getSlotInfo");
       SecurityEngine.assertCryptoOperationsAllowed();
       SlotInfo slotInfo = new SlotInfo();
       nativeGetSlotInfo(slotId, slotInfo);
       return slotInfo;
    }

    public TokenInfo getTokenInfo(long slotId)
        throws UserFatalException
    {
       LOG.trace("getTokenInfo");
       SecurityEngine.assertCryptoOperationsAllowed();
       TokenInfo tokenInfo = new TokenInfo();
       nativeGetTokenInfo(slotId, tokenInfo);
       return tokenInfo;
    }

    public MechanismList getMechanismList(long slotId)
        throws UserFatalException
    {
       LOG.trace("getMechanismList");
       SecurityEngine.assertCryptoOperationsAllowed();
       MechanismList mechanismList = new MechanismList();
       nativeGetMechanismList(slotId, mechanismList);
       return mechanismList;
    }

    public MechanismInfo getMechanismInfo(long slotId, long type)
        throws UserFatalException
    {
       LOG.trace("getMechanismInfo");
       SecurityEngine.assertCryptoOperationsAllowed();
       MechanismInfo mechanismInfo = new MechanismInfo();
       nativeGetMechanismInfo(slotId, type, mechanismInfo);
       return mechanismInfo;
    }

    public void initToken(long slotId, String soPin, String label)
        throws UserFatalException
    {
        // A null soPin is sent with length 0 instead of being rejected. label has no null check,
        // so a null label throws NullPointerException at label.length() before any native call.
        LOG.trace("initToken");
        SecurityEngine.assertCryptoOperationsAllowed();
        int pinLength = 0;
        if (soPin != null)
        {
            pinLength = soPin.length();
        }
        nativeInitToken(slotId, soPin, pinLength, label, label.length());
    }

    public void initPin(long session, String pin)
        throws UserFatalException
    {
        LOG.trace("initPin");
        SecurityEngine.assertCryptoOperationsAllowed();
        // A null PIN is sent with length 0, the same convention initToken, setPin and login use.
        int pinLength = 0;

        if (pin != null)
        {
            pinLength = pin.length();
        }
        nativeInitPin(session, pin, pinLength);
    }

    public void setPin(long session, String oldPin, String newPin)
        throws UserFatalException
    {
       LOG.trace("setPin");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Each PIN's length is worked out on its own, so either PIN may be null. For example,
       // oldPin "1234" with a null newPin sends lengths 4 and 0.
       int oldPinLength = 0;
       if (oldPin != null)
       {
          oldPinLength = oldPin.length();
       }
       int newPinLength = 0;
       if (newPin != null)
       {
          newPinLength = newPin.length();
       }
       nativeSetPin(session, oldPin, oldPinLength, newPin, newPinLength);
    }

    public long openSession(long slot, boolean isModifiable)
        throws UserFatalException
    {
       LOG.trace("openSession");
       SecurityEngine.assertCryptoOperationsAllowed();
       // isModifiable is forwarded as the session's modifiable flag. The returned handle is what
       // logout, closeSession and the object and crypto methods take.
       return nativeOpenSession(slot, isModifiable);
    }

    public void closeSession(long session)
        throws UserFatalException
    {
       LOG.trace("closeSession");
       SecurityEngine.assertCryptoOperationsAllowed();
       nativeCloseSession(session);
    }

    public void closeAllSessions(long slot)
        throws UserFatalException
    {
       LOG.trace("closeAllSessions");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Takes a slot ID rather than a session handle, and is handed to native code unchanged.
       nativeCloseAllSessions(slot);
    }

    public SessionInfo getSessionInfo(long session)
        throws UserFatalException
    {
       LOG.trace("getSessionInfo");
       SecurityEngine.assertCryptoOperationsAllowed();
       SessionInfo info = new SessionInfo();
       nativeGetSessionInfo(session, info);
       return info;
    }

    public void login(long session, int userType, String pin)
        throws UserAlreadyLoggedInException, UserFatalException
    {
       LOG.trace("login");
       SecurityEngine.assertCryptoOperationsAllowed();
       // userType is expected to be CKU_SO or CKU_USER. UserAlreadyLoggedInException from native
       // code passes through unchanged, separate from UserFatalException.
       int pinLength = 0;
       if (pin != null)
       {
          pinLength = pin.length();
       }
       nativeLogin(session, userType, pin, pinLength);
    }

    public void logout(long session)
        throws UserFatalException
    {
       LOG.trace("logout");
       SecurityEngine.assertCryptoOperationsAllowed();
       nativeLogout(session);
    }

    public long setIntObject(long session, boolean isSO, String tag, int value)
        throws UserFatalException
    {
       LOG.trace("setIntObject");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Stores an int under the label tag through the int overload of nativeCreateDataObject and
       // returns the new object's handle. tag must be non-null because its length is read.
       return nativeCreateDataObject(session, isSO, tag, tag.length(), value);
    }

    public long setByteArrayObject(long session, boolean isSO, String tag, byte[] value)
        throws UserFatalException
    {
       LOG.trace("setByteArrayObject");
       SecurityEngine.assertCryptoOperationsAllowed();
       // No ID is set here: null with length 0 is sent. value must be non-null because
       // value.length is read.
       return nativeCreateDataObject(session, isSO, tag, tag.length(), null, 0,
                                     value, value.length);
    }

    public long setByteArrayObject(long session, boolean isSO, String tag,
                                   String id, byte[] value)
        throws UserFatalException
    {
       LOG.trace("setByteArrayObject");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Same as the overload without an ID, but the optional id String's char count is sent, or 0
       // when id is null.
       int idLength = 0;
       if (id != null)
       {
          idLength = id.length();
       }
       return nativeCreateDataObject(session, isSO, tag, tag.length(), id, idLength,
                                     value, value.length);
    }

    public long setStringObject(long session, boolean isSO, String tag, String value)
        throws UserFatalException
    {
       LOG.trace("setStringObject");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Uses the String-valued create overload, with no ID. Both tag and value must be non-null,
       // since both lengths are read.
       return nativeCreateDataObject(session, isSO, tag, tag.length(), null, 0,
                                     value, value.length());
    }

    public long setStringObject(long session, boolean isSO, String tag, String id, String value)
        throws UserFatalException
    {
       LOG.trace("setStringObject");
       SecurityEngine.assertCryptoOperationsAllowed();
       // The id length falls back to 0 for a null id, while tag and value must still be non-null.
       int idLength = 0;
       if (id != null)
       {
          idLength = id.length();
       }
       return nativeCreateDataObject(session, isSO, tag, tag.length(), id, idLength,
                                     value, value.length());
    }

    public long setCertificate(long session, boolean isSO, String tag,
                               byte[] keyID, X509Certificate cert)
        throws UserFatalException
    {
       LOG.trace("setCertificate");
       SecurityEngine.assertCryptoOperationsAllowed();
       // The subject comes from the certificate itself. getSubjectDN is cast to the imported Name
       // type, which throws ClassCastException for any other DN implementation, and its DER
       // encoding is stored.
       byte[] subject = ((Name)cert.getSubjectDN()).getEncoded();
       byte[] encodedCert = null;
       // A null keyID is allowed and is sent with length 0.
       int keyIDLength = 0;
       if (keyID != null)
       {
          keyIDLength = keyID.length;
       }
       try
       {
          encodedCert = cert.getEncoded();
       }
       catch(Exception e)
       {
          // Encoding failures are wrapped in UserFatalException, with the cause kept.
          throw new UserFatalException("Unable to DER encode the certificate", e);
       }
       // The certificate object is always created with onToken true. Issuer and serial are left
       // unset.
       return nativeCreateCertificateObject(session, true, isSO, tag, tag.length(),
                                            subject, subject.length,
                                            keyID, keyIDLength,
                                            null, 0, null, 0,
                                            encodedCert, encodedCert.length);
    }

    public long setCertificate(long session, boolean isSO, String tag,
                               X509Certificate cert)
         throws UserFatalException
    {
       LOG.trace("setCertificate");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Same as the keyID overload, but the ID attribute is left unset along with issuer and
       // serial.
       byte[] subject = ((Name)cert.getSubjectDN()).getEncoded();
       byte[] encodedCert = null;
       try
       {
          encodedCert = cert.getEncoded();
       }
       catch(Exception e)
       {
          throw new UserFatalException("Unable to DER encode the certificate", e);
       }
       return nativeCreateCertificateObject(session, true, isSO, tag,  tag.length(),
                                            subject, subject.length, null, 0, null, 0,
                                            null, 0, encodedCert, encodedCert.length);
    }

    public long setCertificate(long session, boolean onToken, boolean isSO, boolean id,
                               String tag, byte[] subject, byte[] keyID, byte[] issuer,
                               byte[] serial, byte[] value)
         throws UserFatalException
    {
       LOG.trace("setCertificate");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Every array is passed with its .length, so none of subject, keyID, issuer, serial or
       // value may be null, unlike the overloads that send null with 0. onToken is taken from the
       // caller here rather than fixed.
       return nativeCreateCertificateObject(session, onToken, isSO, tag, tag.length(),
                                            subject, subject.length,
                                            keyID, keyID.length,
                                            issuer, issuer.length,
                                            serial, serial.length,
                                            value, value.length);
    }

    public long setCertificate(long session, boolean isSO, String tag,
                               byte[] subject, byte[] value)
         throws UserFatalException
    {
       LOG.trace("setCertificate");
       SecurityEngine.assertCryptoOperationsAllowed();
       // The caller supplies both the encoded subject and the certificate bytes, so nothing is
       // parsed here. ID, issuer and serial are left unset, and the object is created on the
       // token.
       return nativeCreateCertificateObject(session, true, isSO, tag, tag.length(),
                                            subject, subject.length,
                                            null, 0,
                                            null, 0,
                                            null, 0,
                                            value, value.length);
    }

    public long setRSASigningKey(long session, byte[] modulus, byte[] publicExponent,
                                 byte[] privateExponent, byte[] prime1, byte[] prime2,
                                 byte[] exponent1, byte[] exponent2, byte[] coefficient)
        throws UserFatalException
    {
       LOG.trace("setRSASigningKey");
       SecurityEngine.assertCryptoOperationsAllowed();
       // In FIPS mode plaintext private key import stops here with an unchecked SecurityException,
       // after the crypto gate and before anything reaches native code. The *Secure methods are
       // the wrapped alternative.
       if (SecurityEngine.isInFIPSMode()) {
    	   throw new SecurityException("When in OPERATIONAL_FIPS mode, private keys cannot be transferred to a Cryptoki device in plaintext format");
       }

       // The fixed label, null ID, decrypt false and sign true mark this as the signing key.
       // getSigningKeyHandle looks it up by the same label.
       String label = "Signing Key";
       return nativeCreateRSAPrivateKeyObject(session,
                                              label, label.length(), null, 0,
                                              false, true,
                                              modulus, modulus.length,
                                              publicExponent, publicExponent.length,
                                              privateExponent, privateExponent.length,
                                              prime1, prime1.length,
                                              prime2, prime2.length,
                                              exponent1, exponent1.length,
                                              exponent2, exponent2.length,
                                              coefficient, coefficient.length);
    }

    public long setRSAPrivateKeySecure(long session, long unwrappingKey,
                                       SecretKey secret, String tag, byte[] ID,
                                       boolean decrypt, boolean sign,
                                       byte[] privateKey)
        throws UserFatalException
    {
        // Encrypts the private key bytes in Java with 3DES in CBC mode with PKCS#5 padding under
        // secret. The token then unwraps the result with its key unwrappingKey, so only the
        // wrapped bytes reach native code.
        LOG.trace("setRSAPrivateKeySecure");
    	SecurityEngine.assertCryptoOperationsAllowed();
       	Cipher wrapCipher = null;
        byte[] wrappedKey = null;
        try
        {
           // The transformation and provider are fixed. Any failure in lookup, init or encryption
           // becomes UserFatalException with the cause kept.
           wrapCipher = Cipher.getInstance("3DES/CBC/PKCS5Padding","Entrust");
           // The IV comes from the no-argument IvParameterSpec. CBC decryption on the token gives
           // back the right bytes only when it uses that same IV and a key equal to secret.
           wrapCipher.init(Cipher.ENCRYPT_MODE,
                           secret,
            	           new IvParameterSpec());
           wrappedKey = wrapCipher.doFinal(privateKey);
        }
        catch (Exception e)
        {
           throw new UserFatalException("Unable to wrap the RSA private key", e);
        }
        // get3DESKeySecure returns the Java copy of a token 3DES key for a given handle, which
        // fits the secret and unwrappingKey pair this method needs.
        return unwrapRSAPrivateKey(session, unwrappingKey, tag, ID, decrypt, sign,
                                   wrappedKey);
    }

    public long setDSAPrivateKeySecure(long session, long unwrappingKey,
                                       SecretKey secret, String tag, byte[] ID,
                                       boolean decrypt, boolean sign,
                                       byte[] privateKey)
        throws UserFatalException
    {
        // DSA counterpart of setRSAPrivateKeySecure. The unwrap creates a key of type CKK_DSA with
        // the caller's label, ID and usage flags.
        LOG.trace("setDSAPrivateKeySecure");
    	SecurityEngine.assertCryptoOperationsAllowed();
       	Cipher wrapCipher = null;
        byte[] wrappedKey = null;
        try
        {
           wrapCipher = Cipher.getInstance("3DES/CBC/PKCS5Padding","Entrust");
           wrapCipher.init(Cipher.ENCRYPT_MODE,
        		           secret,
        		           new IvParameterSpec());
           wrappedKey = wrapCipher.doFinal(privateKey);
        }
        catch (Exception e)
        {
           throw new UserFatalException("Unable to wrap the DSA private key", e);
        }
        return unwrapDSAPrivateKey(session, unwrappingKey, tag, ID, decrypt, sign,
                                   wrappedKey);
    }

    public long addDecryptionKeySecure(long session, SecretKey secret,
                                       long unwrappingKey, byte[] privateKey, byte[] keyID)
        throws UserFatalException
    {
        // The same wrap-then-unwrap path, here with the DESede transformation name. Note the
        // argument order: secret comes before unwrappingKey, unlike the other *Secure methods.
        LOG.trace("addDecryptionKeySecure");
    	SecurityEngine.assertCryptoOperationsAllowed();
       	Cipher wrapCipher = null;
        byte[] wrappedKey = null;
        try
        {
           wrapCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding","Entrust");
           wrapCipher.init(Cipher.ENCRYPT_MODE,
        		           secret,
        		           new IvParameterSpec());
           wrappedKey = wrapCipher.doFinal(privateKey);
        }
        catch (Exception e)
        {
           throw new UserFatalException("Unable to wrap the decryption key", e);
        }
        // The label, usage flags and key type are fixed by unwrapDecryptionKey, and only the ID
        // comes from the caller.
        return unwrapDecryptionKey(session, unwrappingKey, wrappedKey, keyID);
    }

    public long setDSAPrivateKey(long session, String tag, byte[] keyID, boolean decrypt,
                                 boolean sign, byte[] prime,
                                 byte[] subPrime, byte[] base, byte[] privateKey)
        throws UserFatalException
    {
       LOG.trace("setDSAPrivateKey");
       // Plaintext DSA import with a caller-chosen label, ID and usage flags. tag, keyID and all
       // four number arrays must be non-null because their lengths are read.
       SecurityEngine.assertCryptoOperationsAllowed();
       if (SecurityEngine.isInFIPSMode()) {
    	   throw new SecurityException("When in OPERATIONAL_FIPS mode, private keys cannot be transferred to a Cryptoki device in plaintext format");
       }
       return nativeCreateDSAPrivateKeyObject(session,
                                              tag, tag.length(), keyID, keyID.length,
                                              decrypt, sign,
                                              prime, prime.length, subPrime, subPrime.length,
                                              base, base.length, privateKey, privateKey.length);
    }

    public long setRSAPrivateKey(long session, String tag, byte[] keyID, boolean decrypt,
                                 boolean sign, byte[] modulus,
                                 byte[] publicExponent, byte[] privateExponent,
                                 byte[] prime1, byte[] prime2, byte[] exponent1,
                                 byte[] exponent2, byte[] coefficient)
        throws UserFatalException
    {
       LOG.trace("setRSAPrivateKey");
       // Plaintext RSA import with a caller-chosen label, ID and usage flags. Every argument array
       // must be non-null because its length is read.
       SecurityEngine.assertCryptoOperationsAllowed();
       if (SecurityEngine.isInFIPSMode()) {
    	   throw new SecurityException("When in OPERATIONAL_FIPS mode, private keys cannot be transferred to a Cryptoki device in plaintext format");
       }
       return nativeCreateRSAPrivateKeyObject(session,
                                              tag, tag.length(), keyID, keyID.length,
                                              decrypt, sign,
                                              modulus, modulus.length,
                                              publicExponent, publicExponent.length,
                                              privateExponent, privateExponent.length,
                                              prime1, prime1.length,
                                              prime2, prime2.length,
                                              exponent1, exponent1.length,
                                              exponent2, exponent2.length,
                                              coefficient, coefficient.length);
    }

    public long addDecryptionKey(long session, byte[] keyID, byte[] modulus,
                                 byte[] publicExponent, byte[] privateExponent,
                                 byte[] prime1, byte[] prime2, byte[] exponent1,
                                 byte[] exponent2, byte[] coefficient)
        throws UserFatalException
    {
       LOG.trace("addDecryptionKey");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Plaintext RSA import under the fixed "Private Keys" label, with decrypt on and sign off.
       // These match what getDecryptionKeyHandle and getAllDecryptionKeyHandles search for.
       if (SecurityEngine.isInFIPSMode()) {
    	   throw new SecurityException("When in OPERATIONAL_FIPS mode, private keys cannot be transferred to a Cryptoki device in plaintext format");
       }

       String label = "Private Keys";
       return nativeCreateRSAPrivateKeyObject(session,
                                              label, label.length(), keyID, keyID.length,
                                              true, false,
                                              modulus, modulus.length,
                                              publicExponent, publicExponent.length,
                                              privateExponent, privateExponent.length,
                                              prime1, prime1.length,
                                              prime2, prime2.length,
                                              exponent1, exponent1.length,
                                              exponent2, exponent2.length,
                                              coefficient, coefficient.length);
    }

    public long setDSASigningKey(long session, byte[] prime,
                                 byte[] subPrime, byte[] base, byte[] privateKey)
        throws UserFatalException
    {
       LOG.trace("setDSASigningKey");
       // Plaintext DSA import under the "Signing Key" label with no ID and signing only, so
       // getSigningKeyHandle finds it the same way as an RSA signing key.
       SecurityEngine.assertCryptoOperationsAllowed();
       if (SecurityEngine.isInFIPSMode()) {
    	   throw new SecurityException("When in OPERATIONAL_FIPS mode, private keys cannot be transferred to a Cryptoki device in plaintext format");
       }

       String signLabel = "Signing Key";
       return nativeCreateDSAPrivateKeyObject(session,
                                              signLabel, signLabel.length(),
                                              null, 0, false, true,
                                              prime, prime.length, subPrime, subPrime.length,
                                              base, base.length, privateKey, privateKey.length);
    }

    public void destroyObject(long session, long object)
        throws UserFatalException
    {
       LOG.trace("destroyObject");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Removes the object behind the handle. The handle must not be used with this session
       // afterward.
       nativeDestroyObject(session, object);
    }

    public byte[] getByteArrayObject(long session, long object)
        throws UserFatalException
    {
       LOG.trace("getByteArrayObject");
       SecurityEngine.assertCryptoOperationsAllowed();
       // getByteArrayObject, getCertificate and getDSAPublicKeyY all read the object's value
       // attribute, and differ only in the name they log.
       return nativeGetValueAttribute(session, object);
    }

    public String getStringObject(long session, long object)
        throws UserFatalException
    {
       LOG.trace("getStringObject");
       SecurityEngine.assertCryptoOperationsAllowed();
       // The native side returns the value attribute already converted to a Java String.
       return nativeGetValueAttributeAsString(session, object);
    }

    public byte[] getCertificate(long session, long object)
        throws UserFatalException
    {
       LOG.trace("getCertificate");
       SecurityEngine.assertCryptoOperationsAllowed();
       return nativeGetValueAttribute(session, object);
    }

    public String getLabel(long session, long object)
        throws UserFatalException
    {
       LOG.trace("getLabel");
       SecurityEngine.assertCryptoOperationsAllowed();
       return nativeGetLabelAttribute(session, object);
    }

    public String getKeyID(long session, long object)
        throws UserFatalException
    {
       LOG.trace("getKeyID");
       SecurityEngine.assertCryptoOperationsAllowed();
       // The ID attribute bytes are turned into a String by Util.toASCIIString.
       return Util.toASCIIString(nativeGetIdAttribute(session, object));
    }

    public int getKeyType(long session, long object)
        throws UserFatalException
    {
       LOG.trace("getKeyType");
       SecurityEngine.assertCryptoOperationsAllowed();
       // The result can be compared with CKK_RSA or CKK_DSA.
       return nativeGetKeyTypeAttribute(session, object);
    }

    public int getSigningKeyType(long session, long object)
        throws UserFatalException
    {
       LOG.trace("getSigningKeyType");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Reads the same key type attribute through the same native call as getKeyType.
       return nativeGetKeyTypeAttribute(session, object);
    }

    public byte[] getRSAPublicKeyModulus(long session, long object)
        throws UserFatalException
    {
       LOG.trace("getRSAPublicKeyModulus");
       SecurityEngine.assertCryptoOperationsAllowed();
       // getRSAPrivateKeyModulus uses this same native, so public and private RSA objects both
       // answer through it.
       return nativeGetModulusAttribute(session, object);
    }

    public byte[] getRSAPublicKeyPublicExp(long session, long object)
        throws UserFatalException
    {
       LOG.trace("getRSAPublicKeyPublicExp");
       SecurityEngine.assertCryptoOperationsAllowed();
       return nativeGetPublicExponentAttribute(session, object);
    }

    public byte[] getDSAPublicKeyY(long session, long object)
        throws UserFatalException
    {
       LOG.trace("getDSAPublicKeyY");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Reads the value attribute, which is what this method returns as the DSA public value Y.
       return nativeGetValueAttribute(session, object);
    }

    public void setNewLabel(long session, long object, String label)
        throws UserFatalException
    {
       LOG.trace("setNewLabel");
       SecurityEngine.assertCryptoOperationsAllowed();
       // label must be non-null, since its length is read before the native call.
       nativeSetLabelAttribute(session, object, label, label.length());
    }

    public void setKeyID(long session, long object, String keyID)
        throws UserFatalException
    {
       LOG.trace("setKeyID");
       SecurityEngine.assertCryptoOperationsAllowed();
       // String.getBytes() uses the platform default charset, so the stored ID bytes for non-ASCII
       // IDs can differ between platforms.
       byte[] id = keyID.getBytes();
       nativeSetIdAttribute(session, object, id, id.length);
    }

    public long[] getAllObjectHandles(long session)
        throws UserFatalException
    {
       LOG.trace("getAllObjectHandles");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Returns every object handle the native search reports for this session.
       return nativeGetAllObjectHandles(session);
    }

    public long getStringHandle(long session, boolean isSO, String tag)
        throws UserFatalException
    {
       LOG.trace("getStringHandle");
       SecurityEngine.assertCryptoOperationsAllowed();
       // getStringHandle, getByteArrayHandle and getDataObjectHandle run the same lookup by tag
       // and isSO. The type of the stored value plays no part in it.
       return nativeGetDataObjectHandle(session, isSO, tag, tag.length());
    }

    public long getByteArrayHandle(long session, boolean isSO, String tag)
        throws UserFatalException
    {
       LOG.trace("getByteArrayHandle");
       SecurityEngine.assertCryptoOperationsAllowed();
       return nativeGetDataObjectHandle(session, isSO, tag, tag.length());
    }

    public long getDataObjectHandle(long session, boolean isSO, String tag)
        throws UserFatalException
    {
       LOG.trace("getDataObjectHandle");
       SecurityEngine.assertCryptoOperationsAllowed();
       return nativeGetDataObjectHandle(session, isSO, tag, tag.length());
    }

    public long[] getDataObjectHandles(long session, boolean isSO, String tag)
        throws UserFatalException
    {
       LOG.trace("getDataObjectHandles");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Plural form of the tag lookup. tag must be non-null here, since tag.length() is read.
       return nativeGetDataObjectHandles(session, isSO, tag, tag.length());
    }

    public long[] getDataObjectHandles(long session, String tag)
        throws UserFatalException
    {
       LOG.trace("getDataObjectHandles");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Unlike the isSO overload, this one accepts a null tag and sends it with length 0, and it
       // passes no isSO flag.
       int tagLength = 0;
       if (tag != null)
       {
          tagLength = tag.length();
       }
       return nativeGetDataObjectHandles(session, tag, tagLength);
    }

    public long getCertificateHandle(long session, boolean isSO, String tag,
                                     byte[] keyID)
        throws UserFatalException
    {
       LOG.trace("getCertificateHandle");
       SecurityEngine.assertCryptoOperationsAllowed();
       // tag may be null and is then sent with length 0, but keyID may not, because keyID.length
       // is read.
       int tagLength = 0;
       if (tag != null)
       {
          tagLength = tag.length();
       }
       return nativeGetCertificateObjectHandle(session, isSO, tag, tagLength, keyID, keyID.length);
    }

    public long getCertificateHandle(long session, boolean isSO, String tag)
        throws UserFatalException
    {
       LOG.trace("getCertificateHandle");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Lookup by tag alone: the ID is sent as null with length 0, and tag must be non-null.
       return nativeGetCertificateObjectHandle(session, isSO, tag, tag.length(), null, 0);
    }

    public long[] getCertificateHandles(long session, boolean isSO, String tag)
        throws UserFatalException
    {
       LOG.trace("getCertificateHandles");
       SecurityEngine.assertCryptoOperationsAllowed();
       // A null tag is allowed here and is sent with length 0.
       int tagLength = 0;
       if (tag != null)
       {
          tagLength = tag.length();
       }
       return nativeGetCertificateObjectHandles(session, isSO, tag, tagLength);
    }

    public long getOldSigningKeyHandle(long session)
        throws UserFatalException
    {
       LOG.trace("getOldSigningKeyHandle");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Looks up a private key by this fixed label with no ID.
       String tag = "DELETE THIS";
       return nativeGetPrivateKeyObjectHandle(session, tag, tag.length(), null, 0);
    }

    public long getSigningKeyHandle(long session)
        throws UserFatalException
    {
       LOG.trace("getSigningKeyHandle");
       SecurityEngine.assertCryptoOperationsAllowed();
       // setRSASigningKey, setDSASigningKey and the create*SigningKeys methods all store their
       // keys under this label.
       String tag = "Signing Key";
       return nativeGetPrivateKeyObjectHandle(session, tag, tag.length(), null, 0);
    }

    public long getDecryptionKeyHandle(long session, byte[] keyID)
        throws UserFatalException
    {
       LOG.trace("getDecryptionKeyHandle");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Label plus ID picks one of the objects under the "Private Keys" label. keyID must be
       // non-null.
       String tag = "Private Keys";
       return nativeGetPrivateKeyObjectHandle(session, tag, tag.length(), keyID, keyID.length);
    }

    public long[] getAllDecryptionKeyHandles(long session)
        throws UserFatalException
    {
       LOG.trace("getAllDecryptionKeyHandles");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Returns every private key under the "Private Keys" label, which the decryption-key
       // create, import and unwrap methods all use.
       String tag = "Private Keys";
       return nativeGetPrivateKeyObjectHandles(session, tag, tag.length());
    }

    public long getPrivateKeyHandle(long session, String tag)
        throws UserFatalException
    {
       LOG.trace("getPrivateKeyHandle");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Lookup by label only, with no ID filter. tag must be non-null.
       return nativeGetPrivateKeyObjectHandle(session, tag, tag.length(), null, 0);
    }

    public long getPrivateKeyHandle(long session, byte[] keyID)
        throws UserFatalException
    {
       LOG.trace("getPrivateKeyHandle");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Lookup by ID only: the label is sent as null with length 0.
       return nativeGetPrivateKeyObjectHandle(session, null, 0, keyID, keyID.length);
    }

    public long[] getPrivateKeyHandles(long session, String tag)
        throws UserFatalException
    {
       LOG.trace("getPrivateKeyHandles");
       SecurityEngine.assertCryptoOperationsAllowed();
       // A null tag is sent with length 0.
       int tagLength = 0;
       if (tag != null)
       {
          tagLength = tag.length();
       }
       return nativeGetPrivateKeyObjectHandles(session, tag, tagLength);
    }

    public void encryptInit(long session, long mechanismType, long keyHandle)
        throws UserFatalException
    {
       LOG.trace("encryptInit");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Starts an encryption on the session with mechanismType, for example CKM_RSA_PKCS, and a
       // key handle. Either encrypt, or encryptUpdate calls followed by encryptFinal, has to
       // follow on the same session.
       nativeEncryptInit(session, mechanismType, keyHandle);
    }

    public byte[] encrypt(long session, byte[] data)
        throws UserFatalException
    {
       LOG.trace("encrypt");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Single-part encryption of all of data, which must be non-null. It uses the operation set
       // up by encryptInit.
       return nativeEncrypt(session, data, data.length);
    }

    public byte[] encryptUpdate(long session, byte[] data)
        throws UserFatalException
    {
       LOG.trace("encryptUpdate");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Returns whatever output the native layer has ready for this chunk, which may be shorter
       // or longer than data.
       return nativeEncryptUpdate(session, data, data.length);
    }

    public byte[] encryptFinal(long session)
        throws UserFatalException
    {
       LOG.trace("encryptFinal");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Returns the remaining output once all updates are done.
       return nativeEncryptFinal(session);
    }

    public void decryptInit(long session, long mechanismType, long keyHandle)
        throws UserFatalException
    {
       LOG.trace("decryptInit");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Decryption counterpart of encryptInit. decrypt, or decryptUpdate calls followed by
       // decryptFinal, then run against this operation.
       nativeDecryptInit(session, mechanismType, keyHandle);
    }

    public byte[] decrypt(long session, byte[] data)
        throws UserFatalException
    {
       LOG.trace("decrypt");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Single-part decryption of all of data, which must be non-null.
       return nativeDecrypt(session, data, data.length);
    }

    public byte[] decryptUpdate(long session, byte[] data)
        throws UserFatalException
    {
       LOG.trace("decryptUpdate");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Returns the output the native layer has ready for this chunk.
       return nativeDecryptUpdate(session, data, data.length);
    }

    public byte[] decryptFinal(long session)
        throws UserFatalException
    {
       LOG.trace("decryptFinal");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Returns the remaining plaintext once all updates are done.
       return nativeDecryptFinal(session);
    }

    public void signInit(long session, long mechanismType, long keyHandle)
        throws UserFatalException
    {
       LOG.trace("signInit");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Starts a signing operation with mechanismType and the private key handle. It is followed
       // by sign, or by signUpdate calls and then signFinal.
       nativeSignInit(session, mechanismType, keyHandle);
    }

    public byte[] sign(long session, byte[] data)
        throws UserFatalException
    {
       LOG.trace("sign");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Single-part signing of all of data. The returned bytes are the raw signature, so for
       // CKM_ECDSA convertEcdsaSignaturePkcs11ToAnsix963 can turn it into DER.
       return nativeSign(session, data, data.length);
    }

    public void signUpdate(long session, byte[] data)
        throws UserFatalException
    {
       LOG.trace("signUpdate");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Adds data to the running signature and returns nothing until signFinal.
       nativeSignUpdate(session, data, data.length);
    }

    public byte[] signFinal(long session)
        throws UserFatalException
    {
       LOG.trace("signFinal");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Returns the signature over everything passed to signUpdate.
       return nativeSignFinal(session);
    }

    public void verifyInit(long session, long mechanism, long keyHandle)
        throws UserFatalException
    {
       LOG.trace("verifyInit");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Starts a verification with the given mechanism and a key handle. It is followed by
       // verify, or by verifyUpdate calls and then verifyFinal.
       nativeVerifyInit(session, mechanism, keyHandle);
    }

    public boolean verify(long session, byte[] data, byte[] signature)
        throws UserFatalException
    {
       LOG.trace("verify");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Returns the native boolean verdict. data and signature must both be non-null, since both
       // lengths are read.
       return nativeVerify(session, data, data.length, signature, signature.length);
    }

    public void verifyUpdate(long session, byte[] data)
        throws UserFatalException
    {
       LOG.trace("verifyUpdate");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Adds data to the running verification.
       nativeVerifyUpdate(session, data, data.length);
    }

    public boolean verifyFinal(long session, byte[] signature)
        throws UserFatalException
    {
       LOG.trace("verifyFinal");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Checks the signature against everything passed to verifyUpdate and returns the native
       // verdict.
       return nativeVerifyFinal(session, signature, signature.length);
    }

    public long getTemporarySession(long session)
        throws UserFatalException
    {
       // Unlike most methods, the three temporary-session methods log nothing. The returned handle
       // is given back through releaseTemporarySession with the same parent session.
       SecurityEngine.assertCryptoOperationsAllowed();
       return nativeGetTempSession(session);
    }

    public void releaseTemporarySession(long session, long tempSession)
    {
       // Declares no checked exception, like its native.
       SecurityEngine.assertCryptoOperationsAllowed();
       nativeReleaseTempSession(session, tempSession);
    }

    public void closeTemporarySessions(long session)
        throws UserFatalException
    {
       // Asks native code to close the temporary sessions kept under this parent session.
       SecurityEngine.assertCryptoOperationsAllowed();
       nativeCloseTempSessions(session);
    }

    public long[] generateRSAKeyPair(long session, String label,
                                     boolean decrypt, boolean sign,
                                     int modulusBits, byte[] publicExponent)
        throws UserFatalException
    {
       LOG.trace("generateRSAKeyPair");
       SecurityEngine.assertCryptoOperationsAllowed();
       // label and publicExponent must be non-null. modulusBits is the key size in bits, for
       // example 2048.
       return nativeGenerateRSAKeyPair(session, label, label.length(),
                                       decrypt, sign,
                                       publicExponent, publicExponent.length,
                                       modulusBits);
    }
    
    public long[] generateDSAKeyPair(long session, String label,
                                     boolean decrypt, boolean sign,
                                     byte[] prime,  byte[] subPrime, byte[] base)
        throws UserFatalException
    {
       LOG.trace("generateDSAKeyPair");
       SecurityEngine.assertCryptoOperationsAllowed();
       // label and all three domain parameter arrays must be non-null, since their lengths are
       // read.
       return nativeGenerateDSAKeyPair(session, label, label.length(),
                                       decrypt, sign,
                                       prime, prime.length, subPrime, subPrime.length,
                                       base, base.length);
    }

    public long[] createRSASigningKeys(long session, int modulusBits, byte[] publicExponent)
         throws UserFatalException
    {
         LOG.trace("createRSASigningKeys");
         SecurityEngine.assertCryptoOperationsAllowed();
         String signLabel = "Signing Key";
         // Generates a pair on the token with the "Signing Key" label, signing on and decryption
         // off, which is the label getSigningKeyHandle searches.
         return nativeGenerateRSAKeyPair(session, signLabel, signLabel.length(), false, true, publicExponent, publicExponent.length, modulusBits);
    }

    public long[] createRSASigningKeys(long session, int modulusBits)
         throws UserFatalException
    {
       LOG.trace("createRSASigningKeys");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Default public exponent as big-endian bytes, used when the caller gives none.
       // createRSADecryptionKeys uses the same bytes.
       byte[] defaultExp = {1, 0, 1};
       String signLabel = "Signing Key";
       return nativeGenerateRSAKeyPair(session, signLabel, signLabel.length(), false, true, defaultExp, defaultExp.length, modulusBits);
    }
    
    public long[] createDSASigningKeys(long session, byte[] prime,  byte[] subPrime, byte[] base)
    throws UserFatalException
    {
    	LOG.trace("createDSASigningKeys");
    	SecurityEngine.assertCryptoOperationsAllowed();
        String signLabel = "Signing Key";
        // Same label and usage as the RSA signing keys, with caller-supplied domain parameters.
        return nativeGenerateDSAKeyPair(session, signLabel, signLabel.length(), false, true, prime, prime.length, subPrime, subPrime.length, base, base.length);
    	
    }
    
    public long[] createDSASigningKeys(long session, int primeBits)
    throws UserFatalException
    {
    	LOG.trace("createDSASigningKeys");
    	SecurityEngine.assertCryptoOperationsAllowed();
        String signLabel = "Signing Key";
        // The domain parameters come from the DSAParams type resolved in this package, sized by
        // primeBits, rather than from the caller. P, Q and G are each passed with their lengths.
        DSAParams params = new DSAParams(primeBits);
        return nativeGenerateDSAKeyPair(session, signLabel, signLabel.length(), false, true, params.getP(), params.getP().length, params.getQ(), params.getQ().length, params.getG(), params.getG().length);
    	
    }
    
    public long[] createRSADecryptionKeys(long session, int modulusBits)
         throws UserFatalException
    {
       LOG.trace("createRSADecryptionKeys");
       SecurityEngine.assertCryptoOperationsAllowed();
       byte[] defaultExp = {1,0,1};
       String decryptLabel = "Private Keys";
       // A decryption pair under the "Private Keys" label, with decrypt on and sign off, so
       // getDecryptionKeyHandle and getAllDecryptionKeyHandles can find it.
       return nativeGenerateRSAKeyPair(session, decryptLabel, decryptLabel.length(), true, false, defaultExp, defaultExp.length, modulusBits);
    }

    public long[] createRSADecryptionKeys(long session, int modulusBits, byte[] publicExponent)
         throws UserFatalException
    {
       LOG.trace("createRSADecryptionKeys");
       SecurityEngine.assertCryptoOperationsAllowed();
       String decryptLabel = "Private Keys";
       // Same as the other overload, but with the caller's public exponent bytes in place of the
       // default.
       return nativeGenerateRSAKeyPair(session, decryptLabel, decryptLabel.length(), true, false, publicExponent, publicExponent.length, modulusBits);
    }

    public SecretKey get3DESKeySecure(long session, long wrapKeyId)
        throws UserFatalException
    {
        LOG.trace("get3DESKeySecure");
    	// Brings a copy of the token key wrapKeyId into Java. It makes a software RSA pair, has
    	// the token wrap the key under the public half, and then decrypts that blob locally with
    	// the private half.
    	SecurityEngine.assertCryptoOperationsAllowed();

       	byte[] wrapKey = null;
        KeyPairGenerator generator = null;
        RSAPrivateKey privateKey = null;
        RSAPublicKey publicKey = null;
        try
        {
           generator = KeyPairGenerator.getInstance("RSA", "Entrust");
           // A new 1024-bit pair is made on every call. Only its public half goes to native code,
           // and both halves are dropped when the method returns.
           generator.initialize(1024);
           KeyPair pair = generator.generateKeyPair();
           publicKey = (RSAPublicKey) pair.getPublic();
           privateKey = (RSAPrivateKey) pair.getPrivate();
        }
        catch(Exception e)
        {
           throw new UserFatalException("Unable to generate RSA key pair", e);
        }
        // The modulus and exponent go to the token as the byte arrays produced by
        // CryptoUtils.getMagnitude.
        wrapKey = wrapKeyRSA(session, wrapKeyId,
                             CryptoUtils.getMagnitude(publicKey.getModulus()),
                             CryptoUtils.getMagnitude(publicKey.getPublicExponent()));
       	Cipher wrapCipher = null;
        SecretKey secret = null;
        try
        {
           wrapCipher = Cipher.getInstance("RSA", "Entrust");
           wrapCipher.init(Cipher.DECRYPT_MODE, privateKey);
           // RSA decryption of the wrapped blob gives the raw key bytes, which are used as DESede
           // key material. Any failure in this step becomes UserFatalException with the cause
           // kept.
           byte[] unwrapped = wrapCipher.doFinal(wrapKey);
           secret = new SecretKey(unwrapped, "DESede");
        }
        catch (Exception e)
        {
           throw new UserFatalException("Unable to unwrap the 3DES key", e);
        }
        return secret;
    }

    public long create3DESKey(long session)
        throws UserFatalException
    {
       LOG.trace("create3DESKey");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Tries generation with isSO true first and, only if that throws, with isSO false.
       try
       {
          return nativeGenerate3DESKey(session, true); 
       }
       catch(UserFatalException ufe1)
       {
          try
          {
             return nativeGenerate3DESKey(session, false); 
          }
          catch(UserFatalException ufe2)
          {
             // When both attempts fail, the new exception carries both messages joined by "; " but
             // neither original exception as its cause.
             throw new UserFatalException(ufe1.getMessage()+"; "+ufe2.getMessage());
          }
       }
    }

    public byte[] wrapKeyRSA(long session, long wrappingKeyId,
                             byte[] modulus, byte[] publicExponent)
        throws UserFatalException
    {
       LOG.trace("wrapKeyRSA");
       SecurityEngine.assertCryptoOperationsAllowed();
       // modulus and publicExponent must be non-null. The returned bytes are the token key
       // encrypted under that public key.
       return nativeRSAWrapKey(session, wrappingKeyId, modulus, modulus.length,
                               publicExponent, publicExponent.length);
    }

    public long unwrapDecryptionKey(long session, long unwrappingKeyId,
                                    byte[] wrappedKey, byte[] keyID)
        throws UserFatalException
    {
       LOG.trace("unwrapDecryptionKey");
    	SecurityEngine.assertCryptoOperationsAllowed();
     	String tag = "Private Keys";
       // Unwraps as a CKK_RSA key under the "Private Keys" label, with decrypt on and sign off.
       // keyID and wrappedKey must be non-null.
       return native3DESUnwrapPrivateKey(session, unwrappingKeyId, tag, tag.length(),
                                         CKK_RSA, keyID,
                                         keyID.length,
                                         true, false,
                                         wrappedKey, wrappedKey.length);
    }

    public long unwrapRSAPrivateKey(long session, long unwrappingKeyId,
                                    String tag, byte[] keyID, boolean decrypt,
                                    boolean sign, byte[] wrappedKey)
        throws UserFatalException
    {
       LOG.trace("unwrapRSAPrivateKey");
    	SecurityEngine.assertCryptoOperationsAllowed();
       // RSA unwrap with a caller-chosen label, ID and usage flags. tag, keyID and wrappedKey must
       // be non-null.
       return native3DESUnwrapPrivateKey(session, unwrappingKeyId, tag, tag.length(),
                                         CKK_RSA, keyID,
                                         keyID.length,
                                         decrypt, sign,
                                         wrappedKey, wrappedKey.length);
    }

    public long unwrapDSAPrivateKey(long session, long unwrappingKeyId,
                                    String tag, byte[] keyID, boolean decrypt,
                                    boolean sign, byte[] wrappedKey)
        throws UserFatalException
    {
       LOG.trace("unwrapDSAPrivateKey");
    	SecurityEngine.assertCryptoOperationsAllowed();
       // Same as unwrapRSAPrivateKey, except the new object gets key type CKK_DSA.
       return native3DESUnwrapPrivateKey(session, unwrappingKeyId, tag, tag.length(),
                                         CKK_DSA, keyID,
                                         keyID.length,
                                         decrypt, sign,
                                         wrappedKey, wrappedKey.length);
    }

    public void encryptInit(long session, long mechanismType, long keyHandle, byte[] iv)
        throws UserFatalException
    {
       LOG.trace("encryptInit");
       SecurityEngine.assertCryptoOperationsAllowed();
       // iv is passed to native code as the raw mechanism parameter. Its required length depends
       // on the mechanism.
       nativeEncryptInitWithParameter(session, mechanismType, keyHandle, iv);
    }

    public void decryptInit(long session, long mechanismType, long keyHandle, byte[] iv)
        throws UserFatalException
    {
       LOG.trace("decryptInit");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Decryption counterpart of the iv form of encryptInit, sending iv as the raw mechanism
       // parameter.
       nativeDecryptInitWithParameter(session, mechanismType, keyHandle, iv);
    }

    public int encryptUpdate(long session, byte[] input, int inputOffset, int inputLength,
                             byte[] output, int outputOffset)
        throws UserFatalException
    {
       // Copies inputLength bytes starting at inputOffset and runs the array form, which also does
       // the gate check and trace. For example, offset 8 and length 16 sends bytes 8 to 23.
       byte[] result = encryptUpdate(session, copyOf(input, inputOffset, inputLength));
       // The whole result is written at outputOffset, so output needs room for it or
       // System.arraycopy throws IndexOutOfBoundsException. The return value is the number of
       // bytes written.
       System.arraycopy(result, 0, output, outputOffset, result.length);
       return result.length;
    }

    public int decryptUpdate(long session, byte[] input, int inputOffset, int inputLength,
                             byte[] output, int outputOffset)
        throws UserFatalException
    {
       // Decryption counterpart of the offset form of encryptUpdate: copy the window, run
       // decryptUpdate, write the result at outputOffset and return its length.
       byte[] result = decryptUpdate(session, copyOf(input, inputOffset, inputLength));
       System.arraycopy(result, 0, output, outputOffset, result.length);
       return result.length;
    }

    public int getEncryptUpdateLength(long session, byte[] input, int inputLength)
        throws UserFatalException
    {
       SecurityEngine.assertCryptoOperationsAllowed();
       // Only the first inputLength bytes are sent, copied into a new array. No trace line is
       // logged here or in getDecryptUpdateLength.
       return nativeGetEncryptUpdateLength(session, copyOf(input, 0, inputLength), inputLength);
    }

    public int getDecryptUpdateLength(long session, byte[] input, int inputLength)
        throws UserFatalException
    {
       SecurityEngine.assertCryptoOperationsAllowed();
       // Same as getEncryptUpdateLength, for the active decryption.
       return nativeGetDecryptUpdateLength(session, copyOf(input, 0, inputLength), inputLength);
    }

    private static byte[] copyOf(byte[] input, int offset, int length)
    {
       // Makes an array of exactly length bytes, so native code sees only the chosen window. A
       // negative length throws NegativeArraySizeException, and a window past the end of input
       // throws IndexOutOfBoundsException.
       byte[] copy = new byte[length];
       System.arraycopy(input, offset, copy, 0, length);
       return copy;
    }

    public void SignInitWithRSAPSSParameters(long session, long mechanismType, long keyHandle,
                                             long hashMechanism, long mgf, int saltLength)
        throws UserFatalException
    {
       LOG.trace("SignInitWithRSAPSSParameters");
       SecurityEngine.assertCryptoOperationsAllowed();
       // saltLength comes in as an int and is widened to long for the native call.
       nativeSignInitWithRSAPSSParameters(session, mechanismType, keyHandle, hashMechanism, mgf, saltLength);
    }

    public byte[] getRSAPrivateKeyModulus(long session, long object)
        throws UserFatalException
    {
       LOG.trace("getRSAPrivateKeyModulus");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Same native call as getRSAPublicKeyModulus, applied to a private key object.
       return nativeGetModulusAttribute(session, object);
    }

    public java.security.interfaces.DSAParams getDSAParams(long session, long object)
        throws UserFatalException
    {
       LOG.trace("getDSAParams");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Each attribute is read as raw bytes and turned into a BigInteger with signum 1, so the
       // value stays positive even when its top bit is set. DSAParameterSpec implements the
       // returned DSAParams interface.
       return new java.security.spec.DSAParameterSpec(
           new java.math.BigInteger(1, nativeGetAttributeValue(session, object, 0x130L /* CKA_PRIME */)),
           new java.math.BigInteger(1, nativeGetAttributeValue(session, object, 0x131L /* CKA_SUBPRIME */)),
           new java.math.BigInteger(1, nativeGetAttributeValue(session, object, 0x132L /* CKA_BASE */)));
    }

    /**
     * The domain parameters of an EC key, decoded from its CKA_EC_PARAMS (a named curve or
     * explicit parameters) by the JDK.
     */
    public java.security.spec.ECParameterSpec getECDomainParams(long session, long object)
        throws UserFatalException
    {
       LOG.trace("getECDomainParams");
       SecurityEngine.assertCryptoOperationsAllowed();
       // Any failure in decoding the attribute or converting it to ECParameterSpec is wrapped in
       // UserFatalException with the cause kept.
       byte[] encoded = nativeGetAttributeValue(session, object, 0x180L /* CKA_EC_PARAMS */);
       try
       {
          java.security.AlgorithmParameters params = java.security.AlgorithmParameters.getInstance("EC");
          params.init(encoded);
          return params.getParameterSpec(java.security.spec.ECParameterSpec.class);
       }
       catch (Exception e)
       {
          throw new UserFatalException("Unsupported EC domain parameters on the token", e);
       }
    }

    /** The length in bytes of a secret key object (its CKA_VALUE_LEN). */
    public int getSecretKeyLength(long session, long object)
        throws UserFatalException
    {
       LOG.trace("getSecretKeyLength");
       SecurityEngine.assertCryptoOperationsAllowed();
       // The native long is cast to int, so a value above Integer.MAX_VALUE would wrap around. For
       // example, an attribute of 24 returns 24.
       return (int) nativeGetULongAttribute(session, object, 0x161L /* CKA_VALUE_LEN */);
    }

    /**
     * How the tokens of a slot take the hash for CKM_ECDSA: 0, the hash cut to the byte length
     * of the curve order (ANSI X9.62), for all slots.
     */
    public int getEcdsaDigestFormat(long slotID)
        throws UserFatalException
    {
       SecurityEngine.assertCryptoOperationsAllowed();
       // The TokenInfo result is discarded, but the call still makes an unknown slot or a native
       // failure surface as UserFatalException before 0 is returned.
       getTokenInfo(slotID);
       return 0;
    }

    /**
     * Shapes a hash for CKM_ECDSA: format 0 keeps at most as many leading bytes as the curve
     * order has; format 1 also pads a shorter hash on the left with zeros to that length.
     */
    public static byte[] formatEcdsaDigest(byte[] digest, int format, java.security.spec.ECParameterSpec params)
        throws UserFatalException
    {
       // Only formats 0 and 1 are accepted. Any other value throws before params or digest are
       // touched.
       if (format != 0 && format != 1)
       {
          throw new UserFatalException("Unknown ECDSA digest format " + format);
       }
       // Rounds the order's bit length up to whole bytes: a 256-bit order gives 32 and a 521-bit
       // order gives 66.
       int orderLength = (params.getOrder().bitLength() + 7) / 8;
       // The output takes the order length when padding is asked for or the digest is longer, and
       // keeps the digest's own length otherwise. For a 32-byte order, a 48-byte digest gives 32
       // in either format, and a 20-byte digest gives 20 under format 0.
       int length = (format == 1 || digest.length > orderLength) ? orderLength : digest.length;
       byte[] formatted = new byte[length];
       int copied = Math.min(length, digest.length);
       // Writes the first copied bytes of digest at the right end of the output. A 20-byte digest
       // under format 1 with order length 32 lands after 12 zero bytes, and a 48-byte digest keeps
       // only its first 32. Cutting is by whole bytes, with no bit shift.
       System.arraycopy(digest, 0, formatted, length - copied, copied);
       return formatted;
    }

    /**
     * Converts a PKCS#11 ECDSA signature (r and s, each half of the value, unsigned big-endian)
     * to the ANSI X9.62/X9.63 encoding, a DER SEQUENCE of the two INTEGERs.
     */
    public static byte[] convertEcdsaSignaturePkcs11ToAnsix963(byte[] signature)
    {
       // r is the first half of the signature and s the second, so the input should have even
       // length. For example, a 64-byte signature gives a 32-byte r and a 32-byte s.
       int half = signature.length / 2;
       byte[] r = new byte[half];
       byte[] s = new byte[half];
       System.arraycopy(signature, 0, r, 0, half);
       System.arraycopy(signature, half, s, 0, half);
       iaik.asn1.SEQUENCE seq = new iaik.asn1.SEQUENCE();
       // Signum 1 keeps each value positive. DER INTEGER encoding then adds a leading zero byte
       // when the top bit is set, so r or s can encode to one byte more than half.
       seq.addComponent(new iaik.asn1.INTEGER(new java.math.BigInteger(1, r)));
       seq.addComponent(new iaik.asn1.INTEGER(new java.math.BigInteger(1, s)));
       // Returns the DER bytes of the SEQUENCE holding r then s.
       return iaik.asn1.DerCoder.encode(seq);
    }
}
