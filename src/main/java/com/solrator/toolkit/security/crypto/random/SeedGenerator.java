package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.security.crypto.digest.SHA512;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.util.Version;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class gathers entropy from various sources to seed the SecureRandom
 * class in the Security Kernel.
 */
final class SeedGenerator implements EntropySource
{
  //------------------ Private Constants ----------------------------------------------------------------
  private final static byte ZERO_BYTE = (byte) 0x00;
  private final static byte ONE_BYTE = (byte) 0x01;
  private final static int SMALL_BUFFER_SIZE = 64;
  private final static int DIGEST_BLOCK_SIZE = 64;
  private final static int SECURE_RANDOM_SAMPLE_BYTES = 250;
  private final static int DEVICE_BUFFER_SIZE = 64;
  private final static int DEVICE_READ_TIMEOUT_MS = 1000;
  private final static int PROC_READ_LIMIT = 2048;
  private final static int DEFAULT_THREAD_TIMEOUT_MS = 5 * 1000;
  private static final Integer REFLECTION_ARGUMENT =
      new Integer(DIGEST_BLOCK_SIZE);

  private static final int TARGET_ENTROPY_BITS = 80 * 8; // generate 80 bytes

  // Randomly chosen magic number
  private final static byte[] SEED_CONSTANT = new byte[] { (byte) 0xe8, (byte) 0x04, (byte) 0x1f, (byte) 0x6f, (byte) 0x38, (byte) 0x74, (byte) 0x88, (byte) 0x6c, (byte) 0x6f, (byte) 0x53, (byte) 0x19, (byte) 0x4a, (byte) 0xb2, (byte) 0x3c, (byte) 0x83, (byte) 0xa7, (byte) 0x92, (byte) 0x42, (byte) 0x33, (byte) 0xcc, };

  //------------------ Private Data ---------------------------------------------------------------------
  private static final MessageDigest sha512Digest = new SHA512();

  private static FIPS186_2usingSHA1 fipsGenerator = null;

  //------------------ Tracing --------------------------------------------------------------------------
  static final TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(
      com.solrator.toolkit.security.crypto.random.SeedGenerator.class.getName(), "SeedGenerator");

  private static void appendBytes(ByteArrayOutputStream toStream, byte[] bytes) {
    if( toStream != null && bytes != null) {
      toStream.write(bytes, 0, bytes.length);
    }
  }

  public byte[] getEntropy(int entropyBits) {

    ByteArrayOutputStream rawData = new ByteArrayOutputStream();

    // current timestamp
    appendBytes(rawData, new Date().toString().getBytes());
    appendBytes(rawData, longToBytes(System.nanoTime()));

    // some recognizable data
    appendBytes(rawData, SEED_CONSTANT);

    String osName = System.getProperty("os.name");

    //Add some non-blocking command results
    try {
      // A missing os.name gives a NullPointerException here. It is caught below and its text is
      // recorded in its place.
      if (osName.startsWith("Windows")) {
        rawData.write(collectWindowsEntropy());
      }
      else {
        rawData.write(collectUnixEntropy());
      }
    }
    catch (Exception ex) {
      appendBytes(rawData, ex.toString().getBytes());
    }

    // collect some secure random data quickly
    SeedAccumulator srSampler = createSecureRandomSource();
    // A null sampler means neither provider was available; the step is then skipped.
    if(srSampler != null) {
      appendBytes(rawData, runSourceBytesWithTimeout(
          srSampler, SECURE_RANDOM_SAMPLE_BYTES));
    }

    appendBytes(rawData, longToBytes(memorySnapshot()));
    appendBytes(rawData, fileTimestampEntropy());

    // The timeout is in milliseconds. A value of 0 runs both tasks on this thread with no limit. A
    // negative value makes Thread.join throw IllegalArgumentException.
    String value = System.getProperty("com.solrator.toolkit.security.crypto.random.entropyThreadTimeout", String.valueOf(DEFAULT_THREAD_TIMEOUT_MS));
    int timeoutMS = DEFAULT_THREAD_TIMEOUT_MS;
    try {
      timeoutMS = Integer.parseInt(value);
    }
    catch(NumberFormatException e) {
      traceLog.trace("An Invalid value was specified for the "
          + "entropyThreadTimeout.  An Integer value in milliseconds should be "
          + " specified.  A default value of " + DEFAULT_THREAD_TIMEOUT_MS +
          "ms will be used");
    }

    // Lets get some information gathered if we have the time.  If not, we'll
    //  run remaining tasks synchronously (without a timeout).

    PrivateKeyEncryptor cpuTimingCollector = new PrivateKeyEncryptor(entropyBits, rawData, 0);
    FileTimingEntropyCollector fileTimingCollector = new FileTimingEntropyCollector(entropyBits, rawData, DEVICE_READ_TIMEOUT_MS);

    if (0 == timeoutMS) {
      cpuTimingCollector.run();
      fileTimingCollector.run();
    }
    else {
      // start the timing generator thread first
      Thread thread1 = new Thread(cpuTimingCollector);
      thread1.setDaemon(true);
      thread1.start();

      Thread thread2 = new Thread(fileTimingCollector);
      thread2.setDaemon(true);
      thread2.start();

      try {
        thread1.join(timeoutMS);
      }
      catch(InterruptedException e) {
        throw new SecurityException("Problem gathering entropy", e);
      }

      // The replacement task writes into the same rawData. Its counted bits, not the abandoned
      // thread's, are used in the check below.
      if(thread1.isAlive()) {
        traceLog.trace("Warning!  An entropy timing thread did not complete in "
            + timeoutMS + "ms.  Will "
            + "retry without threading.  The entropy thread timeout can be "
            + "increased by setting the "
            + "'com.solrator.toolkit.security.crypto.random.entropyThreadTimeout' "
            + "System property to a value in milliseconds.");

        cpuTimingCollector = new PrivateKeyEncryptor(entropyBits, rawData, 0);
        cpuTimingCollector.run();
      }

      try {
        thread2.join(timeoutMS);
      }
      catch(InterruptedException e) {
        throw new SecurityException("Problem gathering entropy", e);
      }

      if(thread2.isAlive()) {
        traceLog.trace("Warning!  An entropy timing thread did not complete in "
            + timeoutMS + "ms.  Will "
            + "retry without threading.  The entropy thread timeout can be "
            + "increased by setting the "
            + "'com.solrator.toolkit.security.crypto.random.entropyThreadTimeout' "
            + "System property to a value in milliseconds.");

        fileTimingCollector = new FileTimingEntropyCollector(entropyBits, rawData, DEVICE_READ_TIMEOUT_MS);
        fileTimingCollector.run();
      }
    }

    // collect some high accuracy timing data immediately before exiting
    appendBytes(rawData, new Date().toString().getBytes());
    appendBytes(rawData, longToBytes(System.nanoTime()));

    // if timing generation couldn't collect enough entropy, fail
    if (entropyBits > cpuTimingCollector.getEntropyEstimate() + fileTimingCollector.getEntropyEstimate()) {
      throw new SecurityException("Failed to gather the minimum amount "
          + "of entropy required by the security kernel");
    }

    // Dump the ByteArrayOutputStream into a byte array.
    return rawData.toByteArray();
  }

  /**
   * Uses a {@link PrivateKeyEncryptor} to generate entropy synchronously.
   * The method will throw a SecurityException if the minimum amount of
   * entropy requested is not gathered.
   *
   * @param totalEntropyBits  the minimum amount of entropy requested.
   *
   * @return          an array of bytes containing the collected random data.
   *
   * @throws SecurityException if the requested amount of entropy was not
   *                           gathered
   */
  static byte[] collectEntropy(int totalEntropyBits)
  {

    ByteArrayOutputStream rawData = new ByteArrayOutputStream();

    PrivateKeyEncryptor cpuTimingCollector = new PrivateKeyEncryptor(totalEntropyBits, rawData, 0);

    Thread cpuTimingThread = new Thread(cpuTimingCollector);
    cpuTimingThread.setDaemon(true);
    cpuTimingThread.start();

    try {
      // Waits without a timeout, so this call blocks until the task finishes.
      cpuTimingThread.join();
    }
    catch(InterruptedException e) {
      throw new SecurityException("Problem gathering entropy", e);
    }

    // Throws rather than returning a short result when the task credits fewer bits than requested.
    if(totalEntropyBits > cpuTimingCollector.getEntropyEstimate()) {
      throw new SecurityException("Failed to gather the amount "
          + "of entropy that was requested");
    }

    return rawData.toByteArray();
  }

  /**
   * This method generates a SEED by gathering random data, digesting it, and
   * returning the result.  The first call builds the initialization material
   * of the FIPS generator, which may take a long time depending on the
   * platform.
   *
   * @param initializationInput  if not null, these bytes are mixed into the digest.
   *
   * @return                     the SHA-512 digest of the gathered data.
   */
  static byte[] deriveSeed(byte[] initializationInput)
  {

    if ( Version.JAVA_15_API_AVAILABLE) {
    }

    // Lazy one-time seeding is guarded by the shared digest's lock. buildSeedMaterial updates that
    // same digest, so no other caller may touch it until the seed is built.
    synchronized(sha512Digest) {
      // seed the generator for the very first time
      if (fipsGenerator == null) {
        fipsGenerator = new FIPS186_2usingSHA1(buildSeedMaterial(), true);
      }
    }

    // fails if crypto operations are not allowed
    SecurityEngine.assertCryptoOperationsAllowed();

    // do not immediately digest a SEED, but instead input some more entropy
    MessageDigest digest = new SHA512();
    mixTimeAndMemory(digest);

    // Consumes DIGEST_BLOCK_SIZE * 8 = 512 bytes of generator output per seed. Requires
    // fipsGenerator to have been set above.
    mixFipsOutput(digest);

    mixTimeAndMemory(digest);

    // Callers that pass null, such as generateSeed, get a seed built only from time, memory and
    // generator output.
    if (initializationInput != null) {
        // optionally mix in some additional data
        updateWithBytes(digest, initializationInput);

        mixTimeAndMemory(digest);
    }

    // generate the seed
    return digest.digest();
  }

  /**
   * This method generates a SEED by gathering random data,
   * digesting it, and returning the result.
   *
   * @return                     an array of bytes containing the collected random data.
   */
  static byte[] generateSeed()
  {
    return deriveSeed(null);
  }

  private static byte[] buildSeedMaterial(){
    int entropyBits = 0;

    mixTimeAndMemory(sha512Digest);

    // This is a magical number.  It is a constant value that needs to be
    // used by this class to determine how much entropy this source is
    // actually providing
    entropyBits += 10;

    mixSystemProperties();

    mixTimeAndMemory(sha512Digest);

    runSourceWithTimeout(
        new SecureRandomSeeder("SHA1PRNG", "SUN"),
        SECURE_RANDOM_SAMPLE_BYTES);

    mixTimeAndMemory(sha512Digest);

    // If the IBM JCE is not available we just don't add the entropy from
    // this source
    runSourceWithTimeout(
        new SecureRandomSeeder("IBMSecureRandom", "IBMJCE"),
        SECURE_RANDOM_SAMPLE_BYTES);

    mixTimeAndMemory(sha512Digest);

    // Sample the special random devices; if they time out, it is still safe
    // to continue.
    entropyBits += readDeviceRandomEntropy();

    mixTimeAndMemory(sha512Digest);

    // Try an optional random method looked up by reflection, if available
    entropyBits += mixMethodEntropy();

    mixTimeAndMemory(sha512Digest);

    //Add the seed constant bytes
    sha512Digest.update(SEED_CONSTANT);

    // If we haven't gotten enough entropy, collect the rest from the
    // timing generator.
    int neededEntropy = TARGET_ENTROPY_BITS - entropyBits;

    if(neededEntropy > 0) {
        updateWithBytes(sha512Digest, new TimingSeedGenerator().generate(neededEntropy));
        mixTimeAndMemory(sha512Digest);
    }

    // digest() also resets the shared sha512Digest, so it is empty again for other users once
    // seeding finishes.
    return sha512Digest.digest();
  }

  /**
   * Updates SHA-512 digest with random material from the FIPS generator
   *
   * @param digest Digest to update, non-null
   */
  private static void mixFipsOutput(MessageDigest digest) {
    // Block size times 8 gives a 512-byte buffer, which is wiped once hashed.
    byte[] fipsRandom = new byte[DIGEST_BLOCK_SIZE * 8];
    fipsGenerator.engineNextBytes(fipsRandom);

    updateWithBytes(digest, fipsRandom);
  }

  /**
   * Adds wall-clock time and free heap as two 8-byte values.
   */
  private static void mixTimeAndMemory(MessageDigest md){
    // a call to yield may move the current thread to another core, which
    //  ties non-deterministic OS scheduling to the time measurement.
    Thread.yield();
    updateWithLong(md, System.currentTimeMillis());
    // ask the Java run time how much memory is available
    updateWithLong(md, Runtime.getRuntime().freeMemory());
  }

    private static void mixSystemProperties() {


      // Read under doPrivileged so the properties can still be collected when a security manager
      // would deny direct access.
      Properties props = (Properties) AccessController.doPrivileged(
              new SystemPropertiesAction());

      // collect miscellaneous state information
      updateWithMap(sha512Digest, props);
      Runtime runtime = Runtime.getRuntime();
      updateWithLong(sha512Digest, runtime.totalMemory());
      updateWithLong(sha512Digest, runtime.maxMemory());
      updateWithInt(sha512Digest, runtime.availableProcessors());

      // grab system security related information if we can
      SecurityManager sm = System.getSecurityManager();
      // Each denied check throws, and its message text is hashed. A check that passes adds
      // nothing.
      if (sm != null) {
          try {
              sm.checkPermission(new java.awt.AWTPermission("accessEventQueue"));
          } catch (Exception e) {

              updateWithString(sha512Digest, e.toString());
          }

          try {
              sm.checkCreateClassLoader();
          } catch (Exception e) {

              updateWithString(sha512Digest, e.toString());
          }

          try {
              sm.checkPrintJobAccess();
          } catch (Exception e) {

              updateWithString(sha512Digest, e.toString());
          }

          try {
              sm.checkPropertiesAccess();
          } catch (Exception e) {

              updateWithString(sha512Digest, e.toString());
          }

          try {
              sm.checkSetFactory();
          } catch (Exception e) {

              updateWithString(sha512Digest, e.toString());
          }

          try {
              sm.checkPermission(new java.awt.AWTPermission("accessClipboard"));
          } catch (Exception e) {

              updateWithString(sha512Digest, e.toString());
          }
      }

      // collect locale information
      updateWithObject(sha512Digest, Locale.getDefault());

      // collect information about the default formating formats used
      // throughout the system
      updateWithObject(sha512Digest, NumberFormat.getCurrencyInstance());
      updateWithObject(sha512Digest, NumberFormat.getNumberInstance());
      updateWithObject(sha512Digest, NumberFormat.getPercentInstance());
      updateWithObject(sha512Digest, DateFormat.getDateInstance());
      updateWithObject(sha512Digest, DateFormat.getDateTimeInstance());
      updateWithObject(sha512Digest, DateFormat.getTimeInstance());

      // collect the list of installed security providers
      Provider[] installedProviders = Security.getProviders();
      if (installedProviders != null) {
          int numberOfProviders = installedProviders.length;

          if (numberOfProviders > 0) {
              // Hashes each provider's name, version and full algorithm table, so installing or
              // removing providers changes the seed.
              for (int i = 0; i < numberOfProviders; i++) {
                  Provider nextProvider = installedProviders[i];

                  if (nextProvider != null) {
                      updateWithString(sha512Digest, nextProvider.getName());
                      updateWithString(sha512Digest, String.valueOf(nextProvider.getVersion()));

                      // For the provider, collect all algorithm bindings
                      //  to provider specific implementations.
                      updateWithObject(sha512Digest, nextProvider.entrySet());
                  }
              }
          }
      }
    }

  /**
   * This method attempts run a source with the specified timeout
   *
   * @param sourceToRun the source to run
   * @param timeout the time in milliseconds to wait for the thread to finish
   * @return number of bits collected by source
   */
  private static int runSourceWithTimeout(SeedAccumulator sourceToRun, int timeout) {

    Thread thread = new Thread(sourceToRun);
    thread.setDaemon(true);
    // start the thread
    thread.start();

    // wait the specified amount of time for the thread to die
    try {
      // A timeout of 0 would make join wait without limit. Both callers pass a positive constant.
      thread.join(timeout);
    }
    catch(Exception e) {
        updateWithString(sha512Digest, e.toString());
    }

    // Collects from the source whether or not it finished within the timeout, so a slow source
    // contributes whatever it has so far.
    return sourceToRun.digestSeeds(sha512Digest);
  }

  /**
   * This method attempts run a source with the specified timeout
   *
   * @param sourceToRun the source to run
   * @param timeout the time in milliseconds to wait for the thread to finish
   * @return bytes obtained from source
   */
  private static byte[] runSourceBytesWithTimeout(
      SeedAccumulator sourceToRun, int timeout) {

    Thread thread = new Thread(sourceToRun);
    thread.setDaemon(true);
    // start the thread
    thread.start();

    // wait the specified amount of time for the thread to die
    try {
      thread.join(timeout);
    }
    catch(Exception e) {
    }

    // Returns whatever the source holds at this point, even if the thread is still running.
    return sourceToRun.getSeedBytes();
  }

  private static SeedAccumulator createSecureRandomSource() {
    SeedAccumulator source = null;
    try {
      // The provider is probed first, so a sampler is only created for an algorithm that exists.
      // If the first probe fails, the second provider is tried, and its failure text is hashed as
      // well.
      SecureRandom.getInstance("SHA1PRNG", "SUN");
      source = new SecureRandomSeeder("SHA1PRNG", "SUN");
    }
    catch (Throwable e) {
      updateWithString(sha512Digest, e.toString());

      try {
        SecureRandom.getInstance("IBMSecureRandom", "IBMJCE");
        source = new SecureRandomSeeder("IBMSecureRandom", "IBMJCE");
      }
      catch (Throwable e2) {
        updateWithString(sha512Digest, e2.toString());
      }
    }
    return source;
  }

  private static int mixMethodEntropy() {
    byte[] result;

    Method randomMethod = null;
    try {
      randomMethod = (Method)
          AccessController.doPrivileged(new RandomDataMethodLookup());
    }
    catch (Throwable e) {
      updateWithString(sha512Digest, e.toString());
      // Any failure in lookup or invocation is hashed instead and earns no credit.
      return 0;
    }

    try {
      // ask the method for 64 bytes of random data
      result = (byte[]) randomMethod.invoke(null,
          new Object[] { REFLECTION_ARGUMENT });
    }
    catch (Throwable e) {
      updateWithString(sha512Digest, e.toString());
      return 0;
    }
    updateWithBytes(sha512Digest, result);

    // return the estimated entropy generated
    int estimatedEntropy = result.length * 4;

    if(estimatedEntropy > 80) {
      estimatedEntropy = 80;
    }

    return estimatedEntropy;
  }

  /**
   * Only /dev/random earns credit. /dev/urandom is still mixed into the digest, but its count is
   * discarded.
   */
  private static int readDeviceRandomEntropy() {
    FileSeedReader source1 = new FileSeedReader("/dev/random");
    int estimatedEntropy = runSourceWithTimeout(source1, DEVICE_READ_TIMEOUT_MS);

    FileSeedReader source2 = new FileSeedReader("/dev/urandom");
    runSourceWithTimeout(source2, DEVICE_READ_TIMEOUT_MS);

    return estimatedEntropy;
  }

  //---- Private Utility Methods --------------------------------------------------------------------------
  static void updateWithBytes(MessageDigest digest, byte[] bytes)
  {
    // Wipes the caller's array after hashing, so no caller may use the array again after passing
    // it in.
    digest.update(bytes);
    SecureUtils.wipe(bytes);
    bytes = null;
  }

  /**
   * Each char is hashed as two bytes, high byte first, and the array is wiped afterwards. A null
   * array adds nothing.
   */
  private static void updateWithChars(MessageDigest digest, char[] chars)
  {
    if (chars == null) {
      return;
    }

    for (int i = 0; i < chars.length; i++) {
      digest.update((byte)(chars[i] >>> 8));
      digest.update((byte)(chars[i]));
    }
    SecureUtils.wipe(chars);
    chars = null;
  }

  /**
   * Hashed big-endian, matching longToBytes.
   */
  private static void updateWithLong(MessageDigest digest, long value)
  {
    digest.update((byte)(value >>> 56));
    digest.update((byte)(value >>> 48));
    digest.update((byte)(value >>> 40));
    digest.update((byte)(value >>> 32));
    digest.update((byte)(value >>> 24));
    digest.update((byte)(value >>> 16));
    digest.update((byte)(value >>> 8));
    digest.update((byte)value);
    value = 0;
  }

  private static void updateWithInt(MessageDigest digest, int value)
  {
    digest.update((byte) (value >>> 24));
    digest.update((byte) (value >>> 16));
    digest.update((byte) (value >>> 8));
    digest.update((byte) value);
    value = 0;
  }

  private static void updateWithBoolean(MessageDigest digest, boolean value)
  {
    if (value == true) {
      digest.update(ONE_BYTE);
    } else {
      digest.update(ZERO_BYTE);
    }
    value = false;
  }

  private static void updateWithString(MessageDigest digest, String value)
  {
    if (value == null) {
      return;
    }

    updateWithChars(digest, value.toCharArray());
    value = null;
  }

  static void updateWithObject(MessageDigest digest, Object value) {

    if (value == null) {
      return;
    }

    updateWithString(digest, value.toString());
    value = null;
  }

  /**
   * The entry count is hashed first, then each key and value as strings.
   */
  private static void updateWithMap(MessageDigest digest, Map value) {
    if (value == null) return;

    updateWithInt(digest, value.size());

    Set entrySet = value.entrySet();
    Iterator entries = entrySet.iterator();
    while (entries.hasNext()) {
        Map.Entry nextEntry = (Map.Entry) entries.next();
        if (nextEntry == null) continue;

        Object keyOrValue = null;
        try {
            keyOrValue = nextEntry.getKey();
            updateWithString(digest, (String)keyOrValue);

            keyOrValue = nextEntry.getValue();
            updateWithString(digest, (String)keyOrValue);
        } catch (ClassCastException e) {
            updateWithString(digest, keyOrValue.toString());
            updateWithString(digest, e.toString());
        }
    }
  }

  /**
   * An IOException stops collection at that point. Whatever was written before it is still
   * returned.
   */
  private static byte[] collectUnixEntropy() {
    ByteArrayOutputStream rawData = new ByteArrayOutputStream();

    try {
      ObjectOutputStream outputStream = new ObjectOutputStream(rawData);

      // list files in the user.home directory and store the information
      byte[] homeListing = listDirectoryEntropy(System.getProperty("user.home"));
      if (homeListing != null) {
        outputStream.write(homeListing);
      }

      // list files in /tmp and store the information
      byte[] tmpListing = listDirectoryEntropy("/tmp");
      if (tmpListing != null) {
        outputStream.write(tmpListing);
      }

      // run 'ulimit' and gather the output
      byte[] ulimitOutput = runCommand("ulimit -a");
      if (ulimitOutput != null) {
        outputStream.write(ulimitOutput);
      }

      // run 'ifconfig' and gather the output
      byte[] ifconfigOutput = runCommand("ifconfig -a");
      if (ifconfigOutput != null) {
        outputStream.write(ifconfigOutput);
      }

      // run 'netstat' and gather the output
      byte[] netstatOutput = runCommand("netstat -an");
      if (netstatOutput != null) {
        outputStream.write(netstatOutput);
      }

      // run 'df' and gather the output
      byte[] dfOutput = runCommand("df -l");
      if (dfOutput != null) {
        outputStream.write(dfOutput);
      }

      // call uname and store the output
      byte[] unameOutput = runCommand("uname -a");
      if (unameOutput != null) {
        outputStream.write(unameOutput);
      }

      // sample data from special system files
      byte[] urandomBytes = readFileBytes("/dev/urandom", DEVICE_BUFFER_SIZE);
      if (urandomBytes != null) {
        outputStream.write(urandomBytes);
      }
      byte[] statBytes = readFileBytes("/proc/stat", PROC_READ_LIMIT);
      if (statBytes != null) {
        outputStream.write(statBytes);
      }
      byte[] netDevBytes = readFileBytes("/proc/net/dev", PROC_READ_LIMIT);
      if (netDevBytes != null) {
        outputStream.write(netDevBytes);
      }
      byte[] interruptBytes = readFileBytes("/proc/interrupts", PROC_READ_LIMIT);
      if (interruptBytes != null) {
        outputStream.write(interruptBytes);
      }

      // Walks every directory under /proc and reads its psinfo and stat files if present. Entries
      // that cannot be read are skipped.
      File procDir = new File("/proc");
      File[] procFiles = procDir.listFiles();

      if (procFiles != null) {
        File nextFile;
        int numberOfFiles = procFiles.length;

        for (int i = 0; i < numberOfFiles; i++) {
          nextFile = procFiles[i];

          if (nextFile.isDirectory())
          {
            byte[] psinfoBytes = readFileBytes(
              nextFile.getAbsolutePath() + "/psinfo", PROC_READ_LIMIT);
            if (psinfoBytes != null) {
              outputStream.write(psinfoBytes);
            }

            byte[] procStatBytes = readFileBytes(
              nextFile.getAbsolutePath() + "/stat", PROC_READ_LIMIT);
            if (procStatBytes != null) {
              outputStream.write(procStatBytes);
            }
          }
        }
      }
      outputStream.flush();
    } catch (IOException e) {
    }

    // return what information we were able to collect before any exception
    return rawData.toByteArray();
  }

  private static byte[] collectWindowsEntropy() {
    ByteArrayOutputStream rawData = new ByteArrayOutputStream();

    try {
      ObjectOutputStream objOut = new ObjectOutputStream(rawData);

      // list files in the user.home directory and store the information
      byte[] homeListing = listDirectoryEntropy(System.getProperty("user.home"));
      if (homeListing != null) {
        objOut.write(homeListing);
      }

      // list files in /tmp and store the information
      byte[] tmpListing = listDirectoryEntropy("/tmp");
      if (tmpListing != null) {
        objOut.write(tmpListing);
      }

      Method getWinProcessInformationMethod = null;
      try {
        // look for a method that provides Windows process information
        getWinProcessInformationMethod = (Method) AccessController.doPrivileged(
            new RandomDataMethodFallbackLookup());
      }
      catch (Throwable e) {
        objOut.write(e.toString().getBytes());
      }

      try {
        // try to use the Windows process method to get process information
        objOut.write((byte[]) getWinProcessInformationMethod.invoke(null,
            new Object[] { REFLECTION_ARGUMENT }));
      }
      catch (Throwable e) {
        objOut.write(e.toString().getBytes());
      }
      objOut.flush();
    }
    catch (IOException e) {
    }

    return rawData.toByteArray();
  }

  /**
   * Free plus total heap in bytes, returned as one long.
   */
  static long memorySnapshot() {
    // ask the Java run time how much memory is available
    return Runtime.getRuntime().freeMemory() +
             Runtime.getRuntime().totalMemory();
  }

  /**
   * lastModified returns 0 when the home directory does not exist, so this then adds eight zero
   * bytes.
   */
  static byte[] fileTimestampEntropy() {
    ByteArrayOutputStream files = new ByteArrayOutputStream(1024);

    String usersHome = System.getProperty("user.home");
    File homeDir = new File(usersHome);

    try {
        files.write(longToBytes(homeDir.lastModified()));
    } catch (IOException e) {
    }

    return files.toByteArray();
  }

  /**
   * Output lines are concatenated without separators. The command string is split on whitespace by
   * exec, not run through a shell.
   */
  private static byte[] runCommand(String command) {
    try {
      // run a command to get some entropic information about the system in
      // general
      Runtime runtime = Runtime.getRuntime();
      Process ps = runtime.exec(command);
      BufferedReader in = new BufferedReader(new InputStreamReader(
          ps.getInputStream()));
      StringBuffer psOutput = new StringBuffer();
      String data = null;
      while ((data = in.readLine()) != null) {
        psOutput.append(data);
      }

      // toString never returns null, so an empty output gives an empty array, not null.
      if (psOutput.toString() == null) {
        return null;
      }

      return psOutput.toString().getBytes();
    }
    catch (IOException e) {
      return null;
    }
  }

  private static byte[] readFileBytes(String filePath, int readLimit)
  {
    try   {
      // read some data from  <filePath>
      FileInputStream fis = null;
      byte[] buffer = null;

      fis = new FileInputStream(filePath);
      try {
        buffer = new byte[readLimit];

        // Returns the whole readLimit buffer after a single read. A short read leaves trailing
        // zero bytes, and null means nothing could be read.
        if (fis.read(buffer) <= 0) {
          return null;
        }

        return buffer;
      }
      finally {
        try {
          fis.close();
        }
        catch (IOException e) {
        }
      }
    }
    catch (IOException e) {
    }

    return null;
  }

  /**
   * Returns null only on IOException. A missing or unreadable directory gives just the stream
   * header.
   */
  private static byte[] listDirectoryEntropy(String dirName)
  {
    try    {
      // add the name and status of files in the specified folder
      // into our entropy stream

      ByteArrayOutputStream rawStream = new ByteArrayOutputStream();
      ObjectOutputStream rawData = new ObjectOutputStream(rawStream);

      File dirFile = new File(dirName);
      File[] dirListing = dirFile.listFiles();

      if (dirListing != null)
      {
        int numberOfFiles = dirListing.length;

        for (int i = 0; i < numberOfFiles; i++) {
          rawData.write(dirListing[i].canRead() ? ONE_BYTE : ZERO_BYTE);
          rawData.write(dirListing[i].canWrite() ? ONE_BYTE : ZERO_BYTE);
          rawData.write(dirListing[i].getAbsolutePath().getBytes());
          rawData.write(dirListing[i].isDirectory() ? ONE_BYTE : ZERO_BYTE);
          rawData.write(dirListing[i].isHidden() ? ONE_BYTE : ZERO_BYTE);
          rawData.writeLong(dirListing[i].lastModified());
          rawData.writeLong(dirListing[i].length());
        }
      }
      rawData.flush();

      return rawStream.toByteArray();
    }
    catch (IOException e) {
    }

    return null;
  }

  /**
   * Big-endian: for example, 0x0102 becomes 00 00 00 00 00 00 01 02.
   */
  private static final byte[] longToBytes(long value) {
    byte[] bytes = new byte[8];
    bytes[0] = (byte)(value >>> 56);
    bytes[1] = (byte)(value >>> 48);
    bytes[2] = (byte)(value >>> 40);
    bytes[3] = (byte)(value >>> 32);
    bytes[4] = (byte)(value >>> 24);
    bytes[5] = (byte)(value >>> 16);
    bytes[6] = (byte)(value >>> 8);
    bytes[7] = (byte)(value);
    return bytes;
  }

  public static class TimingSeedGenerator
  {
      private static int HISTORY_SIZE = 16;
      private static int TABLE_SIZE = 16;
      private static int LEVEL_COUNT = 5;
      private static int MIN_LEVEL_COUNT = 4;
      private static int BITS_PER_SAMPLE = 10;

     /**
      * Entropy credit for the position of a sample in the history table
      */
      private static long[] DELTA_TABLE =
        {0, 0, 10, 16, 20, 23, 26, 28, 30, 32, 33, 35, 36, 37, 38, 39, 40, 41};

      private long[][]  sampleTimings = new long[LEVEL_COUNT][TABLE_SIZE];
      private long[]    sampleTotals = new long[LEVEL_COUNT];


      private long[][]  secondTimings = new long[LEVEL_COUNT][TABLE_SIZE];
      private long[]    secondTotals = new long[LEVEL_COUNT];

      private long[]    levelCounts = new long[LEVEL_COUNT];
      private long[]    levelTimingSums = new long[LEVEL_COUNT];
      private long[]    levelSecondSums = new long[LEVEL_COUNT];

      TimingSeedGenerator()
      {
      }


      // The same arrays are re-used on every call, hence the synchronization.
      synchronized byte[] generate(int targetBits)
      {

          long[] tempTimings = new long[HISTORY_SIZE + 1];
          long[] tempSeconds = new long[HISTORY_SIZE + 1];

          long[] levelSums = new long[LEVEL_COUNT];

          // The string of timing durations and timing intervals that are needed to compute
          //  the seed at the end
          StringBuffer output = new StringBuffer();
          // initialize all the variables to their defaults.
          // While the lack of initialization in Java would make this unnecessary,
          //  this is done so it can be re-used
          for(int levelCountIndex = 0; levelCountIndex < LEVEL_COUNT; ++levelCountIndex) {
              // Reset per call because the tables are instance fields. Without the reset, a second
              // call would start with credit left over from the first.
              sampleTotals[levelCountIndex] = 0;
              secondTotals[levelCountIndex] = 0;
              levelCounts[levelCountIndex] = 0;
              levelTimingSums[levelCountIndex] = 0;
              levelSecondSums[levelCountIndex] = 0;
              levelSums[levelCountIndex] = 0;
          }

          // Credits in DELTA_TABLE are compared against targetBits * 10. For a target of 550 bits,
          // some level must reach a credit of 5500.
          int totalBits = targetBits * BITS_PER_SAMPLE;

          // Grab the samples enough times so goal is reached
          do {
            sampleTimerDeltas(tempTimings, tempSeconds);

            // build a string of timing deltas
            for(int idx = 0; idx <= HISTORY_SIZE; idx++) {
                output.append(Long.toString(tempSeconds[idx]));
                output.append(Long.toString(tempTimings[idx]));
            }
          } while (collectSamples(levelSums, totalBits, tempTimings, tempSeconds) == false);

          // number of output bytes, at least one
          int outputLength = (totalBits / BITS_PER_SAMPLE + 7) / 8;
          if(outputLength == 0) {
              outputLength = 1;
          }

          SHA512 hasher = new SHA512();
          byte index = 0;

          // no matter how many bytes of entropy need to be generated, more
          //  than the digest length can be generated by concatenating
          //  digests with a running counter.
          ByteArray digestBytes = new ByteArray();
          // Each round hashes the full timing text plus a one-byte counter, then the text again,
          // because digest(byte[]) updates before finishing and resetting. The counter makes each
          // 64-byte block differ. For 69 bytes, two rounds give 128 bytes and the result is
          // truncated.
          while (digestBytes.getLength() < outputLength){
            hasher.update(output.toString().getBytes());
            hasher.update(index++);

            digestBytes.append( hasher.digest(output.toString().getBytes()));

          }

          digestBytes.truncate(outputLength);
          return digestBytes.getArray();
       }

        /**
         * For each slot, the spin count until the millisecond clock ticks goes in timings. The
         * size of the observed tick in milliseconds goes in seconds.
         */
        private void sampleTimerDeltas(long[] timings, long[] seconds) {
            /**
        HISTORY_SIZE + 1 time deltas will be calculated
        */

        for(int j = 0; j <= HISTORY_SIZE; j++)
        {
            timings[j] = 0;

            long timerStart;
            long timerEnd;

            timerStart = System.currentTimeMillis();

            // essentially a busy spin, waiting
            //  for the single millisecond timer to advance
            do {
              timings[j]++;
              timerEnd = System.currentTimeMillis();
            } while(timerStart == timerEnd);

            seconds[j] = timerEnd - timerStart;

        }
    }


    /**
     * Move-to-front table of recently seen deltas for one level. A delta already in the table is
     * shifted to slot 0 and credited by the slot it was found at. A new delta is pushed in at the
     * front and credited by the table length, so repeated values earn little and novel ones earn
     * more. For example, a delta found at slot 0 earns DELTA_TABLE[0] = 0, and a new delta after 5
     * distinct values earns DELTA_TABLE[5] = 23.
     */
    private boolean recordSample(int levelIndex, long[] levelSums,
            long bitsRequested, long timingDelta, long secondsDelta,
            long[] timingTable, long[] timingCounters,
            long[] secondTable, long[] secondCounters) {


        //while sample number is not found in table
        //keep shifting
        int pos = 0;
        long nextTiming = timingDelta;

        while(pos < timingCounters[levelIndex]) {
            if(timingDelta == timingTable[pos])
                break;

            long temp = timingTable[pos];
            timingTable[pos] = nextTiming;
            nextTiming = temp;
            ++pos;
        }

        // Once 16 distinct values are held, pos can reach TABLE_SIZE. The last value then drops
        // off the end and pos is still used as an index; DELTA_TABLE has 18 entries, so index 16
        // is in range.
        if( pos < TABLE_SIZE) {
            timingTable[pos] = nextTiming;

            if( pos == timingCounters[levelIndex]) {
                timingCounters[levelIndex]++;
            }
        }

        levelSums[levelIndex] += DELTA_TABLE[pos];

        int secondPos = 0;
        nextTiming = secondsDelta;

        while(secondPos < secondCounters[levelIndex]) {

            if(secondsDelta == secondTable[secondPos])
                break;

            long temp = secondTable[secondPos];
            secondTable[secondPos] = nextTiming;
            nextTiming = temp;
            ++secondPos;
        }

        if( secondPos < TABLE_SIZE) {
            secondTable[secondPos] = nextTiming;

            if( secondPos == secondCounters[levelIndex]) {
                secondCounters[levelIndex]++;
            }
        }

        levelSums[levelIndex] += DELTA_TABLE[secondPos];

        // The goal is met as soon as any single level's running credit reaches bitsRequested; credits
        // are not added across levels.
        if( levelSums[levelIndex] >= bitsRequested)
            return true;
        else
            return false;
    }

    /**
     *
     * Returns true is goal is reached
     *
     */

    private boolean collectSamples(long[] levelSums, long bitsRequested, long[] timings, long[] seconds) {
        // Index 0 is hashed into the output but never credited, so only HISTORY_SIZE of the
        // HISTORY_SIZE + 1 deltas count here.
        for(int index = 1; index <= HISTORY_SIZE; index++)
        {
           if( recordSample( 0, levelSums, bitsRequested,
                timings[index], seconds[index],
                sampleTimings[0], sampleTotals,
                secondTimings[0], secondTotals))
               return true;


           // Level 1 sums raw deltas. Every MIN_LEVEL_COUNT (4) entries a level is credited,
           // passed up and reset. Level 2 therefore sees sums of 4 raw deltas, level 3 sums of 16,
           // level 4 sums of 64. Level 4 is the top and passes nothing further.
           boolean propagate = true;
           levelTimingSums[1]+=timings[index];
           levelSecondSums[1]+=seconds[index];
           levelCounts[1]++;

           for(int levelIndex = 1;
                levelIndex < LEVEL_COUNT && propagate;
                levelIndex++) {

                // We need to fillup the sample list to profress it further
                if(levelCounts[levelIndex] <  MIN_LEVEL_COUNT)
                {
                    propagate =false;
                    break;
                }

                // pass the sums on to the next level
                if(levelIndex < LEVEL_COUNT - 1) {
                    levelTimingSums[levelIndex+1] +=  levelTimingSums[levelIndex];
                    levelSecondSums[levelIndex+1] +=  levelSecondSums[levelIndex];
                    levelCounts[levelIndex+1]++;
                }

                // The same sampleTotals and secondTotals arrays serve every level, because each
                // level reads and writes only its own index.
                if(recordSample( levelIndex, levelSums, bitsRequested,
                        levelTimingSums[levelIndex], levelSecondSums[levelIndex],
                        sampleTimings[levelIndex], sampleTotals,
                        secondTimings[levelIndex], secondTotals))  {
                    return true;
                }

                levelCounts[levelIndex] = 0;
                levelTimingSums[levelIndex] = 0;
                levelSecondSums[levelIndex] = 0;
            }
        }

        // the goal has not been reached yet
        return false;
    }

  }

}
