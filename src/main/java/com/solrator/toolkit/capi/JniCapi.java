/*
 * Static bridge between this package's Java wrapper objects and the native MS-CAPI (CryptoAPI)
 * functions. Every package-visible method checks CapiPermission, builds a FINEST trace of its
 * arguments when that level is enabled, unwraps CryptProvider, CryptKey, CryptHash, CertStore,
 * CertContext or CertChainContext objects into raw long handles, calls a private native method and
 * wraps the handle or bytes that come back. The static initializer loads the native library before
 * any native method can be bound. A provider from acquireContext feeds key, hash, random and store
 * calls. Enumerations either re-call native code until ERROR_NO_MORE_ITEMS or a zero handle, or
 * take an index or previous value from the caller.
 */
package com.solrator.toolkit.capi;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.permissions.CapiPermission;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract with a private constructor, so it is never instantiated; all use goes through the
 * static, package-private methods below, which keeps native access inside this package.
 */
abstract class JniCapi {

  /**
   * One trace log shared by every method; each trace is built only after isFinestTraceEnabled
   * returns true, so the Base64 encoding of buffers and certificate parsing done for traces cost
   * nothing otherwise.
   */
  static final TraceLog traceLog;

  static {
    // The log is created before the library load, so it exists even if initialization fails later;
    // the load must finish before any native method here is called, or the JVM cannot link those
    // methods.
    traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.capi",
        "MSCAPI");
    // if not already loaded, load the CAPI library
    if (!JniInitializer.isCapiInitialized()) {
      JniInitializer.initializeCapi();
    }
  }

  /**
   * Blocks instantiation; the class holds no per-instance state.
   */
  private JniCapi() {}

  /**
   * Check whether the current thread has the CapiPermission.
   * 
   * @throws SecurityException if the CapiPermission is not granted
   */
  private static void checkCapiPermission() throws SecurityException {
    // With no SecurityManager installed the check is skipped and every call proceeds.
    try {
      SecurityManager securityManager = System.getSecurityManager();
      if (securityManager != null) {
        securityManager.checkPermission(new CapiPermission());
      }
    } catch (SecurityException e) {
      // The denial is rethrown with a fixed message and the original exception as its cause, so
      // the missing permission is named and the failing stack is kept.
      throw new SecurityException("CapiPermission is required", e);
    }
  }

  /**
   * Opens a native provider context and returns a CryptProvider filled with container name,
   * provider name and type, hardware RNG flag and implementation type; values the caller left null
   * or empty are read back from the provider with getProvParam. providerType must not be null
   * because its value is passed to the native call.
   */
  static CryptProvider acquireContext(String containerName, String providerName,
      ProviderType providerType, int dwFlags) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptAcquireContext: ");
      traceStatement.append("[Container=" + (containerName == null ? "null" : containerName) + "]");
      traceStatement
          .append("[Provider=" + (providerName == null ? "null" : providerName) + "]");
      traceStatement.append("[ProviderType=" + (providerType == null ? "null" : providerType.getValue())
          + "]");
      traceStatement.append("[Flags=" + dwFlags + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }

    long phProv = nativeCryptAcquireContext(containerName, providerName, providerType.getValue(), dwFlags);

    // A zero handle is reported as a null return, not as an exception.
    if (phProv != 0) {
      CryptProvider cryptProvider = new CryptProvider(phProv);

      /* Get the ProviderInfo object for the CryptContext */
      ProviderInfo provInfo = new ProviderInfo();
      provInfo.setProviderType(providerType);

      /* Set the container name of the crypt provider */
      if ((null == containerName) || (containerName.length() == 0)) {
        try {
          byte[] pvName = JniCapi.getProvParam(cryptProvider, ProviderParam.PP_CONTAINER, 0);
          String curCont = "";

          if (pvName.length > 0) {
            // The last byte of the returned ANSI string is its terminator and is dropped; for the
            // bytes of "abc" plus a terminator, length 4, the name becomes "abc". An empty array
            // leaves the empty string. The bytes are decoded with the platform default charset.
            curCont = new String(pvName, 0, pvName.length - 1);
          }

          cryptProvider.setContainerName(curCont);
        } catch (CapiException e) {
          /* container name is left unset */
          ;
        }
      } else {
        cryptProvider.setContainerName(containerName);
      }

      /* Set the provider name */
      if ((null == providerName) || (providerName.length() == 0)) {
        try {
          byte[] provName = JniCapi.getProvParam(cryptProvider, ProviderParam.PP_NAME, 0);
          // Same terminator trimming as the container name, with the length guarded so a
          // zero-length result gives an empty name instead of a negative length.
          provInfo.setProviderName(new String(provName, 0,
              provName.length > 0 ? provName.length - 1 : 0));
        } catch (CapiException e) {
          /* provider name is left unset */
          ;
        }
      } else {
        provInfo.setProviderName(providerName);
      }
      // Attached only after the type and name are both set, so the provider never carries a
      // half-filled ProviderInfo.
      cryptProvider.setProviderInfo(provInfo);

      /* Set the boolean associated with using the Hardware RNG */
      try {
        // The parameter is read as an int from offset 0 of the returned bytes; any nonzero value
        // means the hardware RNG is in use.
        boolean useRNG =
            CapiConstants.bytesToInt(JniCapi.getProvParam(cryptProvider, ProviderParam.PP_USE_HARDWARE_RNG,
                0), 0) != 0;

        if (useRNG) {
          // Only the true case is written, so when the value is zero the provider keeps its
          // default.
          cryptProvider.setHardwareRng(true);
        }
      } catch (CapiException e) {
        /* use hardware rng set to false */
        ;
      }

      /* Set the cryptographic implementation type */
      try {
        // The implementation type is decoded the same way and mapped through
        // CryptImplType.fromValue; a provider that rejects this query leaves the default in place.
        int impType =
            CapiConstants
                .bytesToInt(getProvParam(cryptProvider, ProviderParam.PP_IMPTYPE, 0), 0);
        cryptProvider.setImplementationType(CryptImplType.fromValue(impType));
      } catch (CapiException e) {
        /* Cryptographic implementation set to the default */
        ;
      }
      return cryptProvider;
    } else {
      return null;
    }
  }

  /**
   * Returns the native provider handle as a long; acquireContext treats zero as no context.
   */
  private static native long nativeCryptAcquireContext(String containerName, String providerName,
      int providerType, int dwFlags) throws CapiException;

  /**
   * Releases the native context behind cryptProvider. The CryptProvider object itself is not
   * changed here, so its handle must not be used again afterwards.
   */
  static void releaseContext(CryptProvider cryptProvider) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptReleaseContext: ");
      traceStatement.append("[CryptProvider=" + JniCapi.providerName(cryptProvider) + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    nativeCryptReleaseContext(cryptProvider.getHandle());
  }

  private static native void nativeCryptReleaseContext(long cryptHandle) throws CapiException;

  /**
   * Reads one entry of the provider-type list at dwIndex. The one-element type array is an out
   * parameter that the native call fills with the numeric type, which ProviderType.forValue
   * converts. There is no loop here: the caller steps dwIndex from 0 and any CapiException raised
   * at the end of the list passes up unchanged.
   */
  static ProviderInfo enumProviderTypes(int dwIndex) throws CapiException {
    checkCapiPermission();
    ProviderInfo providerInfo = new ProviderInfo();
    String providerName = null;
    int[] type = new int[1];
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptEnumProviderTypes: ");
      traceStatement.append("[DwIndex=" + dwIndex + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    providerName = nativeCryptEnumProviderTypes(dwIndex, type);
    providerInfo.setProviderName(providerName);
    providerInfo.setProviderType(ProviderType.forValue(type[0]));
    return providerInfo;
  }

  private static native String nativeCryptEnumProviderTypes(int dwIndex, int[] type)
      throws CapiException;

  /**
   * Same index and out-parameter pattern as enumProviderTypes, but over installed providers rather
   * than provider types.
   */
  static ProviderInfo enumProviders(int dwIndex) throws CapiException {
    checkCapiPermission();
    ProviderInfo providerInfo = new ProviderInfo();
    String providerName = null;
    int[] type = new int[1];
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptEnumProviders: ");
      traceStatement.append("[Index=" + dwIndex + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }

    providerName = nativeCryptEnumProviders(dwIndex, type);
    providerInfo.setProviderName(providerName);
    providerInfo.setProviderType(ProviderType.forValue(type[0]));
    return providerInfo;
  }

  private static native String nativeCryptEnumProviders(int dwIndex, int[] type)
      throws CapiException;

  /**
   * Asks for the default provider name of a type. The returned ProviderInfo records the requested
   * type, not a value read back from native code. cryptProviderType must not be null.
   */
  static ProviderInfo getDefaultProvider(ProviderType cryptProviderType, int dwFlags)
      throws CapiException {
    checkCapiPermission();
    ProviderInfo providerInfo = new ProviderInfo();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptGetDefaultProvider: ");
      traceStatement.append("[ProviderType="
          + (cryptProviderType == null ? "null" : cryptProviderType.getValue()) + "]");
      traceStatement.append("[Flags=" + dwFlags + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    String providerName = nativeCryptGetDefaultProvider(cryptProviderType.getValue(), dwFlags);
    providerInfo.setProviderName(providerName);
    providerInfo.setProviderType(cryptProviderType);
    return providerInfo;
  }

  private static native String nativeCryptGetDefaultProvider(int providerType, int dwFlags)
      throws CapiException;

  /**
   * Returns the raw parameter bytes without decoding; acquireContext shows both uses, trimming a
   * string terminator or reading an int with bytesToInt. cryptProvider and pp must not be null
   * because both are dereferenced for the native call.
   */
  static byte[] getProvParam(CryptProvider cryptProvider, ProviderParam pp, int dwFlags)
      throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptGetProvParam: ");
      traceStatement.append("[CryptProvider=" + JniCapi.providerName(cryptProvider) + "]");
      traceStatement.append("[ProviderParam=" + (pp == null ? "null" : pp.getValue()) + "]");
      traceStatement.append("[Flags=" + dwFlags + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }

    return nativeCryptGetProvParam(cryptProvider.getHandle(), pp.getValue(), dwFlags);
  }

  /**
   * Overload that returns a new array sized by the native side; used by getProvParam and for the
   * first step of enumAlgorithms.
   */
  private static native byte[] nativeCryptGetProvParam(long cryptHandle, int dwParam, int dwFlags)
      throws CapiException;

  /**
   * Overload that fills a caller-supplied buffer and returns an int; enumContainers uses that int
   * as the number of bytes written.
   */
  private static native int nativeCryptGetProvParam(long cryptHandle, int dwParam, byte[] pvBuff,
      int dwFlags) throws CapiException;

  /**
   * Overload that returns only the buffer size the parameter needs; enumContainers uses it to size
   * its buffer before filling it.
   */
  private static native int nativeCryptGetProvParamSize(long cryptHandle, int dwParam, int dwFlags)
      throws CapiException;

  /**
   * Lists every algorithm the provider reports through PP_ENUMALGS_EX. The first call allocates
   * dataBuff for the first entry, and each later call refills that same buffer. The loop ends only
   * through a CapiException: ERROR_NO_MORE_ITEMS returns the list and any other error is rethrown.
   * The first call sits outside the try, so an error there, including ERROR_NO_MORE_ITEMS, reaches
   * the caller.
   */
  static List<ProviderAlgorithmInfo> enumAlgorithms(CryptProvider cryptProvider)
      throws CapiException {
    checkCapiPermission();
    List<ProviderAlgorithmInfo> algList = new LinkedList<ProviderAlgorithmInfo>();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptGetProvParam: ");
      traceStatement.append("[CryptProvider=" + JniCapi.providerName(cryptProvider) + "]");
      traceStatement
          .append("[ProviderParam=" + ProviderParam.PP_ENUMALGS_EX.getValue() + "]");
      traceStatement.append("[Flags=1]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    // flag 1 starts the enumeration, flag 0 continues it
    byte[] dataBuff =
        nativeCryptGetProvParam(cryptProvider.getHandle(), ProviderParam.PP_ENUMALGS_EX
            .getValue(), CapiConstants.CRYPT_FIRST);
    while (true) {
      // The current entry is wrapped before the next fetch, so the last entry read is recorded
      // before the exception that ends the loop.
      algList.add(new ProviderAlgorithmInfo(dataBuff));
      try {
        if (traceLog.isFinestTraceEnabled()) {
          StringBuffer traceStatement = new StringBuffer();
          traceStatement.append("nativeCryptGetProvParam: ");
          traceStatement.append("[CryptProvider="
              + (cryptProvider == null ? "null" : cryptProvider.getProviderInfo()
                  .getProviderName()) + "]");
          traceStatement
              .append("[ProviderParam=" + ProviderParam.PP_ENUMALGS_EX.getValue() + "]");
          traceStatement.append("[Data="
              + (dataBuff == null ? "null" : Util.toASCIIString(Util
                  .Base64Encode(dataBuff))) + "]");
          traceStatement.append("[Flags=1]");
          traceLog.trace(traceStatement, TraceLevel.FINEST);
        }
        // The int result is ignored; the buffer keeps the length it got from the first call.
        nativeCryptGetProvParam(cryptProvider.getHandle(), ProviderParam.PP_ENUMALGS_EX
            .getValue(), dataBuff, 0);
      } catch (CapiException e) {
        // ERROR_NO_MORE_ITEMS is the normal end of the enumeration, not a failure.
        if (e.getSystemError() == Error.ERROR_NO_MORE_ITEMS) {
          return algList;
        } else {
          throw e;
        }
      }
    }
  }

  /**
   * Lists container names in two stages: a size query with CRYPT_FIRST, then repeated fills of one
   * buffer of that size. A provider with no containers answers the size query with
   * ERROR_NO_MORE_ITEMS and gets an empty list.
   */
  static List<String> enumContainers(CryptProvider cryptProvider) throws CapiException {
    checkCapiPermission();
    List<String> containerList = new LinkedList<String>();
    // flag 1 starts the enumeration, flag 0 continues it
    int dwFlags = CapiConstants.CRYPT_FIRST;
    int dwBufferSize = 0;
    byte[] pvBuf = null;
    try {
      if (traceLog.isFinestTraceEnabled()) {
        StringBuffer traceStatement = new StringBuffer();
        traceStatement.append("nativeCryptGetProvParamSize: ");
        traceStatement.append("[CryptProvider=" + JniCapi.providerName(cryptProvider) + "]");
        traceStatement.append("[ProviderParam=" + ProviderParam.PP_ENUMCONTAINERS.getValue() + "]");
        traceStatement.append("[Flags=1]");
        traceLog.trace(traceStatement, TraceLevel.FINEST);
      }
      dwBufferSize =
          nativeCryptGetProvParamSize(cryptProvider.getHandle(), ProviderParam.PP_ENUMCONTAINERS
              .getValue(), CapiConstants.CRYPT_FIRST);
    } catch (CapiException e) {
      if (e.getSystemError() == Error.ERROR_NO_MORE_ITEMS) {
        return containerList;
      } else {
        throw e;
      }
    }
    // Allocated once and reused for every name, so later names are read into the buffer sized by
    // the first query.
    pvBuf = new byte[dwBufferSize];
    while (true) {
      try {
        if (traceLog.isFinestTraceEnabled()) {
          StringBuffer traceStatement = new StringBuffer();
          traceStatement.append("nativeCryptGetProvParam: ");
          traceStatement.append("[CryptProvider="
              + (cryptProvider == null ? "null" : cryptProvider.getProviderInfo()
                  .getProviderName()) + "]");
          traceStatement.append("[ProviderParam=" + ProviderParam.PP_ENUMCONTAINERS.getValue()
              + "]");
          traceStatement.append("[Data="
              + (pvBuf == null ? "null" : Util.toASCIIString(Util.Base64Encode(pvBuf))) + "]");
          traceStatement.append("[Flags=1]");
          traceLog.trace(traceStatement, TraceLevel.FINEST);
        }
        // dwFlags still holds CRYPT_FIRST on the first pass, so the first fill restarts the
        // enumeration and reads the entry whose size was just measured instead of skipping it.
        dwBufferSize =
            nativeCryptGetProvParam(cryptProvider.getHandle(), ProviderParam.PP_ENUMCONTAINERS
                .getValue(), pvBuf, dwFlags);
        // Only the bytes reported as written become the name; if 7 bytes were written into a
        // 40-byte buffer, the first 7 form the name and the rest, possibly left over from a longer
        // earlier name, is ignored. The platform default charset is used.
        String containerName = new String(pvBuf, 0, dwBufferSize);
        containerList.add(containerName);
        // Cleared only after a successful read, so every later call continues the enumeration
        // instead of starting over.
        dwFlags = 0;
      } catch (CapiException e) {
        // As in enumAlgorithms, ERROR_NO_MORE_ITEMS ends the list normally and any other error is
        // rethrown.
        if (e.getSystemError() == Error.ERROR_NO_MORE_ITEMS) {
          return containerList;
        } else {
          throw e;
        }
      }
    }
  }

  /**
   * Writes one provider parameter from pbData; pbData is passed as given and its meaning depends
   * on dwParam. cryptHandle and dwParam must not be null.
   */
  static void setProvParam(CryptProvider cryptHandle, ProviderParam dwParam, byte[] pbData,
      int dwFlags) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptSetProvParam: ");
      traceStatement.append("[CryptProvider=" + JniCapi.providerName(cryptHandle) + "]");
      traceStatement.append("[ProviderParam=" + (dwParam == null ? "null" : dwParam.getValue())
          + "]");
      traceStatement.append("[Data="
          + (pbData == null ? "null" : Util.toASCIIString(Util.Base64Encode(pbData))) + "]");
      traceStatement.append("[Flags=" + dwFlags + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    nativeCryptSetProvParam(cryptHandle.getHandle(), dwParam.getValue(), pbData, dwFlags);
  }

  private static native void nativeCryptSetProvParam(long cryptHandle, int dwParam, byte[] pbData,
      int dwFlags) throws CapiException;

  /**
   * Creates a key in the provider for the given algorithm. A zero native handle becomes a null
   * return; otherwise the CryptKey keeps a reference to the provider it came from.
   */
  static CryptKey generateKey(CryptProvider cryptHandle, KeyAlgorithms algIdAlgorithmsFlag,
      int dwFlags) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptGenKey: ");
      traceStatement.append("[CryptProvider=" + JniCapi.providerName(cryptHandle) + "]");
      traceStatement.append("[KeyAlgorithms=" + algIdAlgorithmsFlag.getValue() + "]");
      traceStatement.append("[Flags=" + dwFlags + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    long key =
        nativeCryptGenKey(cryptHandle.getHandle(), algIdAlgorithmsFlag.getValue(), dwFlags);
    // Zero is the native no-key result and is reported as null rather than wrapped.
    if (key == 0) {
      return null;
    } else {
      return new CryptKey(cryptHandle, key);
    }
  }

  private static native long nativeCryptGenKey(long provHandle, int algFlagValue, int dwFlags)
      throws CapiException;

  /**
   * Fetches the existing key of the given spec from the provider's container. Unlike generateKey,
   * the returned handle is wrapped without a zero check.
   */
  static CryptKey getUserKey(CryptProvider cryptHandle, KeySpec dwKeySpec) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptGetUserKey: ");
      traceStatement.append("[CryptProvider=" + JniCapi.providerName(cryptHandle) + "]");
      traceStatement.append("[KeySpec=" + (dwKeySpec == null ? "null" : dwKeySpec.getValue())
          + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    long key =
        nativeCryptGetUserKey(cryptHandle.getHandle(), dwKeySpec.getValue());
    return new CryptKey(cryptHandle, key);
  }

  private static native long nativeCryptGetUserKey(long provHandle, int keySpec);

  /**
   * Destroys the native key behind hKey; the CryptKey object is not changed here, so its handle
   * must not be used again afterwards.
   */
  static void destroyKey(CryptKey hKey) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptDestroyKey: ");
      traceStatement
          .append("[Crypt Key=" + (hKey == null ? "null" : hKey.getHandle()) + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    nativeCryptDestroyKey(hKey.getHandle());
  }

  private static native void nativeCryptDestroyKey(long keyHandle) throws CapiException;

  /**
   * Returns the raw bytes of one key parameter; the caller decodes them according to dwParam.
   */
  static byte[] getKeyParam(CryptKey keyHandle, KeyParam dwParam) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptGetKeyParam: ");
      traceStatement.append("[CryptKey=" + (keyHandle == null ? "null" : keyHandle.getHandle())
          + "]");
      traceStatement.append("[KeyParam=" + (dwParam == null ? "null" : dwParam.getValue()) + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }

    return nativeCryptGetKeyParam(keyHandle.getHandle(), dwParam.getValue());
  }

  private static native byte[] nativeCryptGetKeyParam(long key, int dwParam) throws CapiException;

  /**
   * Writes one key parameter; pbData is passed as given and its layout depends on dwParam.
   */
  static void setKeyParam(CryptKey keyHandle, KeyParam dwParam, byte[] pbData, int dwFlags)
      throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptSetKeyParam: ");
      traceStatement.append("[CryptKey=" + (keyHandle == null ? "null" : keyHandle.getHandle())
          + "]");
      traceStatement.append("[KeyParam=" + (dwParam == null ? "null" : dwParam.getValue()) + "]");
      traceStatement.append("[Data="
          + (pbData == null ? "null" : Util.toASCIIString(Util.Base64Encode(pbData))) + "]");
      traceStatement.append("[Flags=" + dwFlags + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    nativeCryptSetKeyParam(keyHandle.getHandle(), dwParam.getValue(), pbData, dwFlags);
  }

  private static native void nativeCryptSetKeyParam(long keyHandle, int dwParam, byte[] pbData,
      int dwFlags) throws CapiException;

  /**
   * Imports a key blob into the provider. A null hPubKey sends handle 0, which CryptoAPI takes to
   * mean the blob is not encrypted with another key.
   */
  static CryptKey importKey(CryptProvider cryptHandle, byte[] pbData, CryptKey hPubKey, int dwFlags)
      throws CapiException {
    checkCapiPermission();
    // Checked before any tracing or native call, and raised as an unchecked SecurityException
    // rather than a CapiException, so in FIPS mode no blob reaches the native layer.
    if (SecurityEngine.isInFIPSMode()) {
      throw new SecurityException(
          "When in OPERATIONAL_FIPS mode, private keys cannot be transferred to" +
          " MS-CAPI in plaintext format");
    }
    long cryptKeyHandle = 0;
    if (hPubKey != null) {
      cryptKeyHandle = hPubKey.getHandle();
    }
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptImportKey: ");
      traceStatement.append("[CryptProvider=" + JniCapi.providerName(cryptHandle) + "]");
      // Only the blob length is traced, not its contents as in the other data-carrying traces, so
      // imported key material is kept out of the log.
      traceStatement.append("[DataLength="
          + (pbData == null ? "null" : pbData.length) + " bytes]");
      traceStatement.append("[CryptKey="
          + (hPubKey == null ? "null" : hPubKey.getHandle()) + "]");
      traceStatement.append("[Flags" + dwFlags + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    long keyHandle =
        nativeCryptImportKey(cryptHandle.getHandle(), pbData, cryptKeyHandle, dwFlags);
    return new CryptKey(cryptHandle, keyHandle);
  }

  private static native long nativeCryptImportKey(long cryptHandle, byte[] pbData, long hPubKey,
      int dwFlags) throws CapiException;

  /**
   * Exports the key as a blob of the caller's dwBlobType. Handle 0 is passed as the export key, so
   * the blob is not wrapped by another key.
   */
  static byte[] exportKey(CryptKey keyHandle, final int dwBlobType, int dwFlags) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptExportKey: ");
      traceStatement.append("[CryptKey=" + (keyHandle == null ? "null" : keyHandle.getHandle())
          + "]");
      traceStatement.append("[Blob Type=" + dwBlobType + "]");
      traceStatement.append("[Flags=" + dwFlags + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }

    return nativeCryptExportKey(keyHandle.getHandle(), 0, dwBlobType, dwFlags);
  }

  private static native byte[] nativeCryptExportKey(long keyHandle, long hExpKey, int dwBlobType,
      int dwFlags) throws CapiException;

  /**
   * Encrypts the bytes pbDataOffset through pbDataOffset+pbDataLen of pbData and returns the bytes
   * the native call produces. A null hHash sends 0, so no hash is updated alongside; hHashFlag
   * goes through as the final-block flag. Unlike genRandom and hashData, the range is not checked
   * here before the native call.
   */
  static byte[] encrypt(CryptKey keyHandle, CryptHash hHash, boolean hHashFlag, int dwFlags,
      byte[] pbData, int pbDataOffset, int pbDataLen) throws CapiException {
    checkCapiPermission();
    long cryptHash = 0;
    if (null != hHash) {
      cryptHash = hHash.getHandle();
    }
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptDecrypt: ");
      traceStatement.append("[CryptKey=" + (keyHandle == null ? "null" : keyHandle.getHandle())
          + "]");
      traceStatement.append("[CryptHash=" + cryptHash + "]");
      traceStatement.append("[Is Final=" + hHashFlag + "]");
      traceStatement.append("[Flags=0]");
      traceStatement.append("[Data="
          + (pbData == null ? "null" : Util.toASCIIString(Util.Base64Encode(pbData))) + "]");
      traceStatement.append("[Offset=" + pbDataOffset + "]");
      traceStatement.append("[Length=" + pbDataLen + "]");

      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }

    return nativeCryptEncrypt(keyHandle.getHandle(), cryptHash, hHashFlag, dwFlags, pbData,
        pbDataOffset, pbDataLen);
  }

  private static native byte[] nativeCryptEncrypt(long keyHandle, long hHashHandle,
      boolean hHashFlag, int dwFlags, byte[] pbData, int pbDataOffset, int pbDataLen)
      throws CapiException;

  /**
   * Decrypts the given range of pbData, with the same hash and final-block handling as encrypt,
   * and returns the bytes the native call produces.
   */
  static byte[] decrypt(CryptKey keyHandle, CryptHash hHash, boolean hHashFlag, int dwFlags,
      byte[] pbData, int pbDataOffset, int pbDataLen) throws CapiException {
    checkCapiPermission();
    long cryptHash = 0;
    if (null != hHash) {
      cryptHash = hHash.getHandle();
    }
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptDecrypt: ");
      traceStatement.append("[CryptKey=" + (keyHandle == null ? "null" : keyHandle.getHandle())
          + "]");
      traceStatement.append("[Hash Handle=" + cryptHash + "]");
      traceStatement.append("[Is Final=" + hHashFlag + "]");
      traceStatement.append("[Flags=0]");
      traceStatement.append("[Data="
          + (pbData == null ? "null" : Util.toASCIIString(Util.Base64Encode(pbData))) + "]");
      traceStatement.append("[Offset=" + pbDataOffset + "]");
      traceStatement.append("[Length=" + pbDataLen + "]");

      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    return nativeCryptDecrypt(keyHandle.getHandle(), cryptHash, hHashFlag, dwFlags, pbData,
        pbDataOffset, pbDataLen);
  }

  private static native byte[] nativeCryptDecrypt(long keyHandle, long hHashHandle,
      boolean hHashFlag, int dwFlags, byte[] pbData, int pbDataOffset, int pbDataLen)
      throws CapiException;

  /**
   * Fills pbBuffer from pbBufferOffset for pbBufferLength bytes with random data from the
   * provider, writing in place.
   */
  static void genRandom(CryptProvider cryptHandle, byte[] pbBuffer, int pbBufferOffset,
      int pbBufferLength) throws CapiException {
    checkCapiPermission();

    // Rejects ranges outside the array before any native call; offset 10 with length 8 on a
    // 16-byte buffer gives 18 > 16 and throws ArrayIndexOutOfBoundsException. A null buffer throws
    // NullPointerException here once both numbers are non-negative.
    if ((pbBufferOffset < 0) || (pbBufferLength < 0)
        || ((pbBufferOffset + pbBufferLength) > pbBuffer.length)) {
      throw new ArrayIndexOutOfBoundsException();
    }

    // A zero-length request returns without tracing or a native call, so the buffer is left as it
    // was.
    if (pbBufferLength == 0) {
      return;
    }

    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptGenRandom: ");
      traceStatement.append("[CryptProvider=" + JniCapi.providerName(cryptHandle) + "]");
      traceStatement.append("[Buffer="
              + (pbBuffer == null ? "null" : Util.toASCIIString(Util.Base64Encode(pbBuffer)))
              + "]");
      traceStatement.append("[Offset=" + pbBufferOffset + "]");
      traceStatement.append("[Length=" + pbBufferLength + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    nativeCryptGenRandom(cryptHandle.getHandle(), pbBuffer, pbBufferOffset, pbBufferLength);
  }

  private static native void nativeCryptGenRandom(long cryptHandle, byte[] pbBuffer,
      int pbBufferOffset, int pbBufferLength) throws CapiException;

  /**
   * Creates a native hash object and wraps it together with its digest size. hKey is optional and
   * is sent as 0 when null, as for unkeyed hash algorithms.
   */
  static CryptHash createHash(CryptProvider cryptHandle, HashAlgorithms algid, CryptKey hKey)
      throws CapiException {
    checkCapiPermission();
    long cryptKey = 0;
    if (null != hKey) {
      cryptKey = hKey.getHandle();
    }
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptCreateHash: ");
      traceStatement.append("[CryptProvider=" + JniCapi.providerName(cryptHandle) + "]");
      traceStatement.append("[HashAlgorithms=" + (algid == null ? "null" : algid.getValue()) + "]");
      traceStatement.append("[CryptKey=" + (hKey == null ? "null" : hKey.getHandle()) + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }

    long chHash = nativeCryptCreateHash(cryptHandle.getHandle(), algid.getValue(), cryptKey);

    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptGetHashParam: ");
      traceStatement.append("[Hash Handle=" + chHash + "]");
      traceStatement
          .append("[Hash Parameter=" + HashParam.HP_HASHSIZE.getValue() + "]");
      traceStatement.append("[Flags=0]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    // The digest size is queried at once with HP_HASHSIZE and decoded as an int from offset 0, so
    // every CryptHash knows its output length; for SHA-1 that is 20.
    byte[] hashSize =
        nativeCryptGetHashParam(chHash, HashParam.HP_HASHSIZE.getValue(), 0);

    return new CryptHash(chHash, cryptHandle, algid, CapiConstants.bytesToInt(hashSize, 0));
  }

  private static native long nativeCryptCreateHash(long cryptHandle, int algid, long hKeyHandle)
      throws CapiException;

  /**
   * Destroys the native hash behind cryptHandle; the CryptHash object is not changed here.
   */
  static void destroyHash(CryptHash cryptHandle) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptDestroyHash: ");
      traceStatement.append("[CryptHash="
          + (cryptHandle == null ? "null" : cryptHandle.getHandle()) + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    nativeCryptDestroyHash(cryptHandle.getHandle());
  }

  private static native void nativeCryptDestroyHash(long handleHandle) throws CapiException;

  /**
   * Feeds a slice of pbData into the hash. It uses the same range check as genRandom, and a
   * zero-length slice returns without touching the native hash.
   */
  static void hashData(CryptHash hHashHandle, byte[] pbData, int pbDataOffset, int pbDataLen,
      int dwFlags) throws CapiException {
    checkCapiPermission();

    if ((pbDataOffset < 0) || (pbDataLen < 0)
        || ((pbDataOffset + pbDataLen) > pbData.length)) {
      throw new ArrayIndexOutOfBoundsException();
    }

    if (pbDataLen == 0) {
      return;
    }

    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptHashData: ");
      traceStatement.append("[CryptHash=" + (hHashHandle == null ? "null" : hHashHandle.getHandle())
          + "]");
      traceStatement.append("[Data="
          + (pbData == null ? "null" : Util.toASCIIString(Util.Base64Encode(pbData))) + "]");
      traceStatement.append("[Offset=" + pbDataOffset + "]");
      traceStatement.append("[Length=" + pbDataLen + "]");
      traceStatement.append("[Flags" + dwFlags + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }

    nativeCryptHashData(hHashHandle.getHandle(), pbData, pbDataOffset, pbDataLen, dwFlags);
  }

  private static native void nativeCryptHashData(long hHashHandle, byte[] pbData,
      int pbDataOffset, int pbDataLen, int dwFlags) throws CapiException;

  /**
   * Returns the raw bytes of one hash parameter, always with flags 0; createHash reads HP_HASHSIZE
   * the same way directly.
   */
  static byte[] getHashParam(CryptHash cryptHash, HashParam dwParam) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptGetHashParam: ");
      traceStatement.append("[CryptHash="
          + (cryptHash == null ? "null" : cryptHash.getHandle()) + "]");
      traceStatement.append("[HashParam=" + (dwParam == null ? "null" : dwParam.getValue())
          + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }

    return nativeCryptGetHashParam(cryptHash.getHandle(), dwParam.getValue(), 0);
  }

  private static native byte[] nativeCryptGetHashParam(long hHashHandle, int dwParam, int dwFlags)
      throws CapiException;

  /**
   * Writes one hash parameter from pbData, passed as given.
   */
  static void setHashParam(CryptHash cryptHash, HashParam dwParam, byte[] pbData)
      throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptSetHashParam: ");
      traceStatement.append("[CryptHash="
          + (cryptHash == null ? "null" : cryptHash.getHandle()) + "]");
      traceStatement.append("[HashParam=" + (dwParam == null ? "null" : dwParam.getValue())
          + "]");
      traceStatement.append("[Data="
          + (pbData == null ? "null" : Util.toASCIIString(Util.Base64Encode(pbData))) + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    nativeCryptSetHashParam(cryptHash.getHandle(), dwParam.getValue(), pbData);
  }

  private static native void nativeCryptSetHashParam(long handleHandle, int dwParam, byte[] pbData)
      throws CapiException;

  /**
   * Signs the current hash value with the key of dwKeySpec in the hash's provider and returns the
   * signature bytes from the native call. Both cryptHash and dwKeySpec must not be null.
   */
  static byte[] signHash(CryptHash cryptHash, KeySpec dwKeySpec, int dwFlags)
      throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCryptSignHash: ");
      traceStatement.append("[CryptHash="
          + (cryptHash == null ? "null" : cryptHash.getHandle()) + "]");
      traceStatement.append("[KeySpec=" + (dwKeySpec == null ? "null" : dwKeySpec.getValue())
          + "]");
      traceStatement.append("[Flags=" + dwFlags + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }

    return nativeCryptSignHash(cryptHash.getHandle(), dwKeySpec.getValue(),
        dwFlags);
  }

  private static native byte[] nativeCryptSignHash(long hHashHandle, int dwKeySpec, int dwFlags)
      throws CapiException;

  /**
   * Opens a certificate store of the given store provider type, with a binary parameter.
   * cryptHandle is optional and sent as 0 when null. The returned handle is always wrapped, even
   * when it is zero.
   */
  static CertStore openStore(CertStoreProvType cryptProviderType, int dwCertEncodingType,
      CryptProvider cryptHandle, int dwFlags, byte[] pvPara) throws CapiException {
    checkCapiPermission();
    long hCryptProv = 0;
    if (null != cryptHandle) {
      hCryptProv = cryptHandle.getHandle();
    }
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCertOpenStore: ");
      traceStatement.append("[CertStoreProvType="
          + (cryptProviderType == null ? "null" : cryptProviderType.getValue()) + "]");
      traceStatement.append("[encodingType=" + dwCertEncodingType + "]");
      traceStatement.append("[Cryptprovider="
          + (cryptHandle == null ? "null" : cryptHandle.getContainerName()) + "]");
      traceStatement.append("[Flags=" + dwFlags + "]");
      traceStatement.append("[Parameter="
          + (pvPara == null ? "null" : Util.toASCIIString(Util.Base64Encode(pvPara))) + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    long storeHandle =
        nativeCertOpenStore(cryptProviderType.getValue(), dwCertEncodingType, hCryptProv, dwFlags,
            pvPara);
    return new CertStore(storeHandle);
  }

  private static native long nativeCertOpenStore(int cryptProvType, int dwCertEncodingType,
      long cryptHandle, int dwFlags, byte[] pvPara) throws CapiException;

  /**
   * Variant of openStore whose parameter is a string; here a zero handle becomes a null return
   * instead of a wrapped CertStore.
   */
  static CertStore openStoreWithStringParameter(CertStoreProvType cryptProviderType,
      int dwCertEncodingType, CryptProvider cryptHandle, int dwFlags, String pvPara)
      throws CapiException {
    checkCapiPermission();
    long hCryptProv = 0;
    if (null != cryptHandle) {
      hCryptProv = cryptHandle.getHandle();
    }
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCertOpenStoreStringParameter: ");
      traceStatement.append("[CertStoreProvType="
          + (cryptProviderType == null ? "null" : cryptProviderType.getValue()) + "]");
      traceStatement.append("[encodingType=" + dwCertEncodingType + "]");
      traceStatement.append("[Cryptprovider="
          + (cryptHandle == null ? "null" : cryptHandle.getContainerName()) + "]");
      traceStatement.append("[Flags=" + dwFlags + "]");
      traceStatement.append("[Parameter=" + (pvPara == null ? "null" : pvPara) + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    long storeHandle =
        nativeCertOpenStoreStringParameter(cryptProviderType.getValue(), dwCertEncodingType,
            hCryptProv, dwFlags, pvPara);
    if (storeHandle == 0) {
      return null;
    } else {
      return new CertStore(storeHandle);
    }
  }

  private static native long nativeCertOpenStoreStringParameter(int cryptProviderType,
      int dwCertEncodingType, long cryptHandle, int dwFlags, String pvPara) throws CapiException;

  /**
   * Opens a system store by name, such as "MY" or "ROOT"; cryptHandle is optional and sent as 0
   * when null. The handle is wrapped without a zero check.
   */
  static CertStore openSystemStore(CryptProvider cryptHandle, String pvPara) throws CapiException {
    checkCapiPermission();
    long hCryptProv = 0;
    if (null != cryptHandle) {
      hCryptProv = cryptHandle.getHandle();
    }
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCertOpenSystemStore: ");
      traceStatement.append("[CryptProvider="
          + (cryptHandle == null ? "null" : cryptHandle.getContainerName()) + "]");
      traceStatement.append("[Store Name=" + (pvPara == null ? "null" : pvPara) + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    long storeHandle = nativeCertOpenSystemStore(hCryptProv, pvPara);
    return new CertStore(storeHandle);
  }

  private static native long nativeCertOpenSystemStore(long cryptHandle, String pvPara)
      throws CapiException;

  /**
   * Closes the store and returns the native int result unchanged, so the caller interprets it
   * together with dwFlags.
   */
  static int closeStore(CertStore certStoreHandle, int dwFlags) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCertCloseStore: ");
      traceStatement.append("[CertStore="
          + (certStoreHandle == null ? "null" : certStoreHandle.getHandle()) + "]");
      traceStatement.append("[flags=" + dwFlags + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    return nativeCertCloseStore(certStoreHandle.getHandle(), dwFlags);
  }

  private static native int nativeCertCloseStore(long storeHandle, int dwFlags)
      throws CapiException;

  /**
   * Steps through the property ids set on a certificate context. A null certPropId sends 0, which
   * starts from the first property; pass back the previously returned id to get the next one. The
   * int from native code is mapped through CertPropertyId.fromValue.
   */
  static CertPropertyId enumContextProperties(CertContext certContext, CertPropertyId certPropId) {
    checkCapiPermission();
    int dwPropId = 0;
    if (certPropId != null) {
      dwPropId = certPropId.getValue();
    }
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCertEnumCertificateContextProperties: ");
      traceStatement.append("[CertContext="+JniCapi.certSubjectName(certContext));
      traceStatement.append("[CertPropertyId=" + dwPropId);
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    int intCertPropId = nativeCertEnumCertificateContextProperties(certContext.getHandle(), dwPropId);
    return CertPropertyId.fromValue(intCertPropId);
  }

  private static native int nativeCertEnumCertificateContextProperties(long certHandle,
      int dwPropId);

  /**
   * Builds a certificate context from encoded bytes of the given encoding type.
   */
  static CertContext createCertContext(int dwCertEncodingType, byte[] pbCertEncoded)
      throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCertCreateCertificateContext: ");
      traceStatement.append("[certEncodingType=" + dwCertEncodingType + "]");
      traceStatement
          .append("[encodedCertificate="
              + (pbCertEncoded == null ? "null" : Util.toASCIIString(Util
                  .Base64Encode(pbCertEncoded)) + "]"));
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    long certHandle = nativeCertCreateCertificateContext(dwCertEncodingType, pbCertEncoded);
    CertContext certContext = new CertContext(certHandle);
    // Called before the context is returned; enumCertificatesInStore sets the bytes explicitly
    // with setCertBytes instead.
    certContext.loadCertBytes();
    return certContext;
  }

  private static native long nativeCertCreateCertificateContext(int dwCertEncodingType,
      byte[] pbCertEncoded) throws CapiException;

  /**
   * Returns the certificate after certContextHandle in the store, or the first one when
   * certContextHandle is null, and null when the store has no more. The previous context is handed
   * to the native enumeration, which frees it under CryptoAPI rules, so its Java handle is cleared
   * before the call.
   */
  static CertContext enumCertificatesInStore(CertStore certStoreHandle,
      CertContext certContextHandle) throws CapiException {
    checkCapiPermission();
    long cCertContext = 0;
    String subjectName = null;

    if (traceLog.isFinestTraceEnabled()) {
      // The subject name for the trace is taken before clearHandle runs on the same object.
      subjectName = JniCapi.certSubjectName(certContextHandle);
    }
    if (null != certContextHandle) {
      cCertContext = certContextHandle.getHandle();
      // The handle is cleared before the native call, so it is gone from the Java object even if
      // the enumeration then throws.
      certContextHandle.clearHandle();
    }
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCertEnumCertificatesInStore: ");
      traceStatement.append("[CertStore="
          + (certStoreHandle == null ? "null" : certStoreHandle.getHandle()) + "]");
      traceStatement.append("[CertContext=" + subjectName + "]");
      traceLog.trace(traceStatement.toString(), TraceLevel.FINEST);
    }

    long cCertState =
        nativeCertEnumCertificatesInStore(certStoreHandle.getHandle(), cCertContext);
    CertContext cCert = null;
    if (0 != cCertState) {
      cCert = new CertContext(cCertState);
      // The encoded bytes are read and stored at once, so the caller and the trace helpers can
      // parse the certificate without another native call.
      cCert.setCertBytes(JniCapi.getCertBytes(cCert));
    } else {
      return null;
    }
    return cCert;
  }

  private static native long nativeCertEnumCertificatesInStore(long storeHandle, long certHandle)
      throws CapiException;

  /**
   * Returns the encoded certificate bytes of the native context.
   */
  static byte[] getCertBytes(CertContext cCert) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeGetCertBytes: ");
      traceStatement.append("[CertContext="+JniCapi.certSubjectName(cCert)+"]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    return nativeGetCertBytes(cCert.getHandle());
  }

  private static native byte[] nativeGetCertBytes(long certHandle) throws CapiException;

  /**
   * Wraps a duplicate of the native context. The new CertContext is built from the handle alone;
   * its certificate bytes are not set here.
   */
  static CertContext duplicateCertContext(CertContext certContext) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCertDuplicateCertificateContext: ");
      traceStatement.append("[CertContext="+JniCapi.certSubjectName(certContext));
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    long certCntxt = nativeCertDuplicateCertificateContext(certContext.getHandle());
    return new CertContext(certCntxt);
  }

  private static native long nativeCertDuplicateCertificateContext(long certHandle)
      throws CapiException;

  /**
   * Frees the native context; the CertContext object is not changed here, so its handle must not
   * be used again afterwards.
   */
  static void freeCertContext(CertContext certContext) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCertFreeCertificateContext: ");
      traceStatement.append("[CertContext="+JniCapi.certSubjectName(certContext)+"]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    nativeCertFreeCertificateContext(certContext.getHandle());
  }

  private static native void nativeCertFreeCertificateContext(long certHandle) throws CapiException;

  /**
   * Reads one property of the certificate context; the Java type of the returned Object is
   * whatever the native side builds for that property id. propertyId must not be null.
   */
  static Object getContextProperty(CertContext certContext, CertPropertyId propertyId)
      throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCertGetCertificateContextProperty: ");
      traceStatement.append("[CertContext="+JniCapi.certSubjectName(certContext)+"]");
      traceStatement.append("[CertPropertyId=" + propertyId + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    return nativeCertGetCertificateContextProperty(certContext.getHandle(), propertyId.getValue());
  }

  private static native Object nativeCertGetCertificateContextProperty(long certHandle,
      int dwPropId) throws CapiException;

  /**
   * Sets one property on the certificate context; refData is passed as given, and its expected
   * type depends on dwPropId.
   */
  static void setContextProperty(CertContext certContext, CertPropertyId dwPropId,
      Object refData) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCertSetCertificateContextProperty: ");
      traceStatement
          .append("[CertContext="+JniCapi.certSubjectName(certContext)+"]");
      traceStatement.append("[CertPropertyId="
          + (dwPropId == null ? "null" : dwPropId.getValue()) + "]");
      traceStatement.append("[Object Property="
          + (refData == null ? "null" : refData.toString()) + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    nativeCertSetCertificateContextProperty(certContext.getHandle(), dwPropId.getValue(), refData);
  }

  private static native void nativeCertSetCertificateContextProperty(long certHandle, int dwPropId,
      Object refData) throws CapiException;

  /**
   * Adds the context to the store; dwAddDisposition decides how an existing matching certificate
   * is handled. All three arguments must not be null.
   */
  static void addContextToStore(CertStore certStoreHandle, CertContext certContext,
      CertStoreAddDisposition dwAddDisposition) throws CapiException {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("CertAddCertificateContextToStore: ");
      traceStatement.append("[CertStore="
          + (certStoreHandle == null ? "null" : certStoreHandle.getHandle()) + "]");
      traceStatement
          .append("[CertContext="+JniCapi.certSubjectName(certContext)+"]");
      traceStatement.append("[CertStoreAddDisposition="
          + (dwAddDisposition == null ? "null" : dwAddDisposition.getValue()) + "]");
      traceLog.trace(traceStatement.toString(), TraceLevel.FINEST);
    }
    nativeCertAddCertificateContextToStore(certStoreHandle.getHandle(), certContext.getHandle(),
        dwAddDisposition.getValue());
  }

  private static native void nativeCertAddCertificateContextToStore(long storeHandle,
      long certHandle, int addDisposition) throws CapiException;

  /**
   * Deletes the certificate from its store. CryptoAPI frees the passed context during deletion
   * whether or not the delete succeeds.
   */
  static void deleteCertFromStore(CertContext certContext) throws CapiException {
    checkCapiPermission();
    try{
      if (traceLog.isFinestTraceEnabled()) {
        StringBuffer traceStatement = new StringBuffer();
        traceStatement.append("nativeCertDeleteCertificateFromStore: ");
        traceStatement.append("[CertContext="+JniCapi.certSubjectName(certContext));
        traceLog.trace(traceStatement, TraceLevel.FINEST);
      }
      nativeCertDeleteCertificateFromStore(certContext.getHandle());
    }
    finally{
      // Runs in finally so the Java handle is cleared on both success and failure, matching the
      // native free, so the freed handle is not freed or used again.
      certContext.clearHandle();
    }
  }

  private static native void nativeCertDeleteCertificateFromStore(long certHandle)
      throws CapiException;

  /**
   * Finds the next certificate matching dwFindType and pvFindPara after pPrevCertContext, or the
   * first match when it is null. It returns null when nothing more matches, and rethrows any other
   * native error.
   */
  static CertContext findCertInStore(CertStore certStoreHandle, int dwCertEncodingType,
      int dwFindFlags, CertFindType dwFindType, Object pvFindPara, CertContext pPrevCertContext)
      throws CapiException {
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCertFindCertificateInStore: ");
      traceStatement.append("[CertStore="
          + (certStoreHandle == null ? "null" : certStoreHandle.getHandle()) + "]");
      traceStatement.append("[certEncodingType=" + dwCertEncodingType + "]");
      traceStatement.append("[findFlags=" + dwFindFlags + "]");
      traceStatement.append("[CertFindType="
          + (dwFindType == null ? "null" : dwFindType.getValue()) + "]");
      traceStatement.append("[findParameters="
          + (pvFindPara == null ? "null" : pvFindPara.toString()) + "]");
      traceStatement
          .append("[CertContext="+JniCapi.certSubjectName(pPrevCertContext)+"]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    checkCapiPermission();
    long cPrevCertContext = 0;
    if (pPrevCertContext != null) {
      cPrevCertContext = pPrevCertContext.getHandle();
    }
    CertContext cCertContext = null;
    try {
      long cCertState =
          nativeCertFindCertificateInStore(certStoreHandle.getHandle(), dwCertEncodingType,
              dwFindFlags, dwFindType.getValue(), pvFindPara, cPrevCertContext);
      cCertContext = new CertContext(cCertState);
    } catch (CapiException e) {
      // CRYPT_E_NOT_FOUND is the normal end of a search and becomes null, so callers can loop
      // until null.
      if (e.getSystemError() == Error.CRYPT_E_NOT_FOUND) {
        cCertContext = null;
      } else {
        throw e;
      }
    } finally {
      // The native find frees the previous context even when it fails, so its Java handle is
      // cleared in every outcome.
      if (pPrevCertContext != null) {
        pPrevCertContext.clearHandle();
      }
    }
    return cCertContext;
  }

  private static native long nativeCertFindCertificateInStore(long storeHandle,
      int encodingType, int dwFindFlags, int dwFindType, Object findParameter, long certHandle)
      throws CapiException;

  /**
   * Builds a certificate chain for pCertContext and returns it as a populated CertChainContext. A
   * zero chain engine handle selects the default engine, and certStoreHandle is an optional extra
   * store sent as 0 when null.
   */
  static CertChainContext getCertificateChain(CertContext pCertContext, Date pTime,
     CertStore certStoreHandle, int dwFlags) throws CapiException {
    checkCapiPermission();
    long hChainEngine = 0;
    long cCertContext = pCertContext.getHandle();
    long time = 0;
    long cStore = 0;
    // A null pTime sends 0 instead of a timestamp.
    if (null != pTime) {
      // seconds since the epoch
      time = pTime.getTime() / 1000;
    }
    if (null != certStoreHandle) {
      cStore = certStoreHandle.getHandle();
    }
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCertGetCertificateChain: ");

      traceStatement.append("[ChainEngine=" + hChainEngine + "]");
      traceStatement.append("[CertContext="+JniCapi.certSubjectName(pCertContext)+"]");
      traceStatement.append("[DateTime=" + time + "]");
      traceStatement.append("[CertStore=" + cStore + "]");
      traceStatement.append("[Flags =" + dwFlags + "]");

      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    
    long cChainContext =
        nativeCertGetCertificateChain(hChainEngine, cCertContext, time, cStore, dwFlags);
    
    CertChainContext chainContext = new CertChainContext(cChainContext);

    /* Process the chain structure */
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeProcessCertChainContext: ");
      traceStatement.append("[CertContext="+JniCapi.certSubjectName(pCertContext)+"]");
      traceStatement.append("[DateTime=" + (pTime == null ? "null" : pTime) + "]");
      traceStatement
          .append("[CertStore=" + (certStoreHandle == null ? "null" : certStoreHandle.getHandle())
              + "]");
      traceStatement.append("[Flags=" + dwFlags + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    boolean processed = false;
    try {
      // Fills the Java chainContext from the native chain structure; the trace builders later read
      // its certificates through getCertChain.
      nativeProcessCertChainContext(chainContext.getHandle(), chainContext);
      processed = true;
    } finally {
      // If processing throws, the chain is closed before the exception leaves, so the native chain
      // is not left without an owner; on success the caller owns it.
      if (!processed) {
        chainContext.close();
      }
    }
    return chainContext;
  }

  private static native long nativeCertGetCertificateChain(long hChainEngine, long cCertContext,
      long time, long cStore, int dwFlags) throws CapiException;

  private static native int nativeProcessCertChainContext(long chainContextHandle,
      CertChainContext ppChainContext) throws CapiException;

  /**
   * Frees the native chain behind certChainContextHandle. The trace parses every certificate in
   * the chain, which costs work only when FINEST is enabled.
   */
  static void freeCertificateChain(CertChainContext certChainContextHandle) {
    checkCapiPermission();
    if (traceLog.isFinestTraceEnabled()) {
      StringBuffer traceStatement = new StringBuffer();
      traceStatement.append("nativeCertFreeCertificateChain: ");
      traceStatement.append("[CertChainContext="
          + (chainToString(certChainContextHandle)) + "]");
      traceLog.trace(traceStatement, TraceLevel.FINEST);
    }
    nativeCertFreeCertificateChain(certChainContextHandle.getHandle());
  }

  private static native void nativeCertFreeCertificateChain(long chainContext);

  /**
   * Gives the subject DN of the context's certificate for traces. A null context or bytes that
   * fail to parse as a certificate give the text "null", so trace building does not fail on
   * CertificateException.
   */
  private static String certSubjectName(CertContext certContext) {
    String nameString = null;
    X509Certificate x509 = null;
    if (certContext != null) {
      try {
        x509 = new X509Certificate(certContext.getCertBytes());
        nameString = x509.getSubjectDN().getName();
      } catch (CertificateException e) {
        nameString = "null";
      }
    } else {
      nameString = "null";
    }
    return nameString;
  }

  /**
   * Gives the provider name for traces, or the text "null" when the provider or its ProviderInfo
   * is missing.
   */
  private static String providerName(CryptProvider cryptProvider) {
    String nameString = "null";
    
    if (cryptProvider != null) {
      ProviderInfo provInfo = cryptProvider.getProviderInfo();
      if (provInfo != null) {
        nameString = provInfo.getProviderName();
      }
    }
    return nameString;
  }

  /**
   * Renders a chain for traces as subject DNs joined by arrows, for two certificates
   * "{[CN=a]-->[CN=b]}". A certificate that cannot be parsed for any reason appears as null
   * without brackets and the rest is still listed; a null chain gives "{null}".
   */
  private static String chainToString(CertChainContext certChainContext) {
    String chainString = null;
    if (certChainContext != null) {
      List<CertContext> chainCerts = certChainContext.getCertChain();
      StringBuffer chainBuffer = new StringBuffer();
      Iterator<CertContext> iterator = chainCerts.iterator();
      chainBuffer.append("{");
      while (iterator.hasNext()) {
        CertContext certContext = iterator.next();
        X509Certificate x509 = null;
        try {
          x509 = new X509Certificate(certContext.getCertBytes());
          chainBuffer.append("[" + x509.getSubjectDN().toString() + "]");
        } catch (Exception e) {
          chainBuffer.append("null");
        }
        // The arrow is added only between entries, so the last certificate is followed directly by
        // the closing brace.
        if (iterator.hasNext()) {
          chainBuffer.append("-->");
        }
      }
      chainBuffer.append("}");
      chainString = chainBuffer.toString();
    } else {
      chainString = "{null}";
    }
    return chainString;
  }
}
