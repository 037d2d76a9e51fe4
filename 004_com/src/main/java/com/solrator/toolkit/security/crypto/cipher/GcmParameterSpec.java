package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.util.Version;

import java.lang.reflect.Constructor;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Holds a GCM IV and tag length and turns them into a javax.crypto.spec.GCMParameterSpec through
 * reflection, so this class loads without the Java 1.7 API. Tag lengths are limited to 12..16
 * bytes (96..128 bits).
 */
public class GcmParameterSpec
    implements AlgorithmParameterSpec
{

/** Minimum supported length value: 12-bytes, 96-bits. */
    final static int MIN_TAG_LENGTH_BYTES = 12;

/** Maximum supported length value: 16-bytes, 128-bits. */
    final static int MAX_TAG_LENGTH_BYTES = 16;

    private byte[] iv;
    private int    ivLengthBytes;
    private int    tagLengthBytes;
    private int    tagLengthBits;

// GCM algorithm parameters are only available via the java 1.7 API; the
// javax.crypto.spec.GCMParameterSpec class is loaded dynamically.
// These two attributes are used to encapsulate the GCMParameterSpec class
    private Object gcmSpec      = null;
    private Class  gcmSpecClass = null;


/** Default constructor: 96 bit iv value and 128 bit authentication tag. */
    public GcmParameterSpec()
        throws InvalidAlgorithmParameterException
    {
    // MIN_TAG_LENGTH_BYTES is used here as the IV length, giving a 12-byte IV and a 16-byte tag.
    this(MIN_TAG_LENGTH_BYTES, MAX_TAG_LENGTH_BYTES);
    }

/**
 * Creates a new [GcmParameterSpec] object, initialized with the specified iv and
 * authentication tag lengths.
 *
 * @param    ivLengthBytes
 *     8-bit based iv length
 *
 * @param    tagLengthBytes
 *     8-bit based authentication tag length
 *
 */
    public GcmParameterSpec(int ivLengthBytes, int tagLengthBytes)
    {
        // Runs before any validation, so a missing Java 1.7 API is reported ahead of bad lengths.
        checkJavaVersion();

        // The iv stays null here; toAlgorithmParameterSpec allocates one of ivLengthBytes when it
        // first builds the spec.
        validateIvLength(ivLengthBytes);
        validateTagLengthBytes(tagLengthBytes);

        setIvLengthBytes(ivLengthBytes);
        setTagLengthBytes(tagLengthBytes);
    }

/**
 * Creates a new [GcmParameterSpec] object from the given spec: the values of another
 * [GcmParameterSpec] are copied; a [javax.crypto.spec.GCMParameterSpec] is kept and its
 * IV and tag length are read and validated. Any other spec is rejected.
 */
    public GcmParameterSpec(AlgorithmParameterSpec spec, boolean defaultIvLen)
        throws InvalidAlgorithmParameterException
    {
        checkJavaVersion();

        try
        {
            // The class is loaded before the argument is inspected, so a missing class fails even
            // when spec is a GcmParameterSpec.
            gcmSpecClass = Class.forName("javax.crypto.spec.GCMParameterSpec");
        }
        catch(ClassNotFoundException e)
        {
            throw new InvalidAlgorithmParameterException("Unable to load [javax.crypto.spec.GCMParameterSpec]");
        }

// test whether spec is one of ours; if not, it must be a javax.crypto.spec.GCMParameterSpec
        if(spec instanceof GcmParameterSpec)
        {// copy values from spec
            GcmParameterSpec s = (GcmParameterSpec)spec;
            copyFrom(s);
        }
        else
        {
            if(gcmSpecClass.isInstance(spec))
            {
                // The caller's spec object is kept and later returned unchanged by
                // toAlgorithmParameterSpec.
                gcmSpec = spec;

                try
                {
                    initFromGcmSpec(spec,  defaultIvLen);
                }
                catch(Throwable t)
                {
                    // Any reflection failure or IllegalArgumentException from validation is
                    // reported as InvalidAlgorithmParameterException.
                    throw new InvalidAlgorithmParameterException("Unable to parse the IV and TLen parameters", t);
                }

            }
            else
            {
                throw new InvalidAlgorithmParameterException
                    ("Unsupported algorithm parameters; when operating in the 'GCM' block mode, only [javax.crypto.spec.GCMParameterSpec] parameters are allowed ");
            }
        }
    }

/**
 * Creates a new [GcmParameterSpec] object, initialized with the specified iv and
 * authentication tag length.
 *
 * @param     iv
 *     the iv value.
 *
 * @param    tagLengthBytes
 *     8-bit based authentication tag length
 *
 */
    GcmParameterSpec(byte[] iv, int tagLengthBytes)
    {
        checkJavaVersion();

        validateTagLengthBytes(tagLengthBytes);
        validateIv(iv);

        // The array is stored as given, so later changes by the caller are visible here.
        this.iv = iv;
        ivLengthBytes = iv.length;
        setTagLengthBytes(tagLengthBytes);
    }


/**
 * Returns the length, in bytes, of the authentication tag for this GCM parameter.
 *
 * @return the length, in bytes, of the authentication tag for this GCM parameter
 */
    public int getAtLengthBytes()
    {
        return tagLengthBytes;
    }

    public int getIvLengthBytes()
    {
        return ivLengthBytes;
    }

    int getTagLengthBits()
    {
        return tagLengthBits;
    }

    public byte[] getIv()
    {
        return iv;
    }

    void copyFrom(GcmParameterSpec spec)
    {
        setIv(spec.getIv());
        setIvLengthBytes(spec.getIvLengthBytes());
        setTagLengthBytes(spec.getAtLengthBytes());
    }

    void initFromGcmSpec(Object gcmSpec, boolean defaultIvLen)
        throws Exception
    {
        byte[] iv = (byte[])(byte[])gcmSpecClass.getMethod("getIV").invoke(gcmSpec);
        validateIvLength(iv.length);
        int tLen = ((Integer)gcmSpecClass.getMethod("getTLen").invoke(gcmSpec)).intValue();
        // The tag length is in bits. A value such as 100 passes; setTagLengthBits then stores 12
        // bytes (100/8) while keeping 100 bits.
        validateTagLengthBits(tLen);

        ivLengthBytes = iv.length;

        validateIv(iv);

        this.iv = iv;
        setTagLengthBits(tLen);
    }

/**
 * check that an iv length is at least 1 byte
 */
    void validateIvLength(int ivLengthBytes)
    {
        if (ivLengthBytes < 1)
        {
            throw new IllegalArgumentException("Invalid initialization vector length; must be >= 1, found: " + ivLengthBytes);
        }
    }
    /**
 * check that a value supplied as IV is valid
 *
 *
 */
    void validateIv(byte[] iv)
    {
        if(iv == null)
        {
            throw new IllegalArgumentException("Invalid initialization vector; the initialization vector is required (cannot be null)");
        }

        validateIvLength(iv.length);
    }

/**
 * check that a value supplied as tag length is valid
 *
 *
 */
    void validateTagLengthBytes(int tLen)
    {
        // The range is inclusive. The message lists "12, 13, 14, 15, 16]".
        if(tLen < MIN_TAG_LENGTH_BYTES || tLen > MAX_TAG_LENGTH_BYTES)
        {
            StringBuilder s = new StringBuilder("Invalid authentication tag length; found: ").append(tLen).append(", supported: [");
            for (int i=MIN_TAG_LENGTH_BYTES; i<=MAX_TAG_LENGTH_BYTES; i++)
            {
                s.append(i);
                if(i<MAX_TAG_LENGTH_BYTES)
                {
                    s.append(", ");
                }
                else
                {
                    s.append("]");
                }
            }
            throw new IllegalArgumentException(s.toString());
        }
    }

    void validateTagLengthBits(int tLen)
    {
        // Any bit count from 96 to 128 passes, although the message lists only the multiples of 8:
        // 96, 104, ..., 128.
        if ((tLen < MIN_TAG_LENGTH_BYTES*8 || tLen > MAX_TAG_LENGTH_BYTES*8))
        {
            StringBuilder s = new StringBuilder("Invalid authentication tag length; found: ").append(tLen).append(", supported: [");
            for (int i=MIN_TAG_LENGTH_BYTES; i<=MAX_TAG_LENGTH_BYTES; i++)
            {
                s.append((i*8));
                if(i<MAX_TAG_LENGTH_BYTES)
                {
                    s.append(", ");
                }
                else
                {
                    s.append("]");
                }
            }

            throw new IllegalArgumentException(s.toString());
        }
    }

    void checkJavaVersion()
    {
// Java 1.7 available ?
        if (Version.JAVA_17_API_AVAILABLE)
        {
            return;
        }
        // Unchecked, so the constructors do not need to declare it.
        throw new UnsupportedOperationException("Java 1.7 not available; only java 1.7 and later are supportedwhen operating in the 'GCM' block mode ");
    }

    void setIv(byte[] iv)
    {
        this.iv = iv;
    }

    AlgorithmParameterSpec toAlgorithmParameterSpec()
        throws Exception
    {
        // Built only once and cached. Later setter calls do not change a spec that has already
        // been returned.
        if(gcmSpec == null)
        {
            gcmSpecClass = Class.forName("javax.crypto.spec.GCMParameterSpec");
            Class[] argClasses = {int.class, byte[].class};


            Constructor c = gcmSpecClass.getConstructor(argClasses);
            if(iv == null)
            {
                // Stored in the field, so getIv returns this array from now on.
                iv = new byte[ivLengthBytes];
                new SecureRandom().nextBytes(iv);
            }
            // The constructor takes the tag length in bits, for example 128 for a 16-byte tag.
            gcmSpec = c.newInstance(tagLengthBits, iv);

        }

        return (AlgorithmParameterSpec)gcmSpec;
    }
    

    static Class loadGcmSpecClass()
        throws ClassNotFoundException
    {
        return Class.forName("javax.crypto.spec.GCMParameterSpec");

    }

    void setTagLength(int tLen)
    {
        setTagLengthBits(tLen);
    }

    /**
     * Keeps both fields in step: 16 bytes gives 128 bits.
     */
    void setTagLengthBytes(int tLen)
    {
        tagLengthBytes = tLen;
        tagLengthBits = tLen*8;
    }

    /**
     * Integer division: 128 bits gives 16 bytes.
     */
    void setTagLengthBits(int tLen)
    {
        tagLengthBytes = tLen/8;
        tagLengthBits = tLen;
    }

    void setIvLengthBytes(int ivLengthBytes)
    {
        this.ivLengthBytes = ivLengthBytes;
    }

}
