package com.solrator.toolkit.util;

import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * This class holds character data in a {@link SecureByteArray}, encoded
 * as pairs of bytes per character, so that the data can be wiped once it
 * is no longer needed.
 *
 * @see SecureByteArray
 */
public class SecureStringBuffer extends Object
    implements Cloneable, Serializable
{
    /* The associated data storage */
    private SecureByteArray data = null;

    /**
     * Base sensitivity level.
     */
    public static final int BASE = 0;
    /**
     * Medium sensitivity level.
     */
    public static final int MEDIUM = 1;
    /**
     * High sensitivity level. Objects with this sensitivity cannot be
     * serialized.
     */
    public static final int HIGH = 2;

    
    /*********************************************************************
     * Constructors
     *********************************************************************/

    /**
     * Constructs a <tt>SecureStringBuffer</tt> from a char array.
     * The input char array is wiped by this constructor.
     * Uses BASE sensitivity level.
     *
     * @param ca the char array holding the data.
     */
    public SecureStringBuffer(char[] ca)
    {
        // Delegates so the input array is wiped on the same path as the two-argument form.
        this(ca, BASE);
    }

    /**
     * Constructs a <tt>SecureStringBuffer</tt> from a char array.
     * The input char array is wiped by this constructor.
     *
     * @param ca the char array holding the data.
     * @param sl sensitivity level of this object. See BASE, MEDIUM, HIGH.
     */
    public SecureStringBuffer(char[] ca, int sl)
    {
        super();
        // Null is rejected before encoding, because encodeChars would dereference it. The
        // sensitivity level is passed to SecureByteArray without a range check here.
        if(ca == null)
        {
            throw(new IllegalArgumentException("'ca' cannot be null"));
        }
        // encodeChars wipes ca after copying it, so the caller's array holds only zero chars on
        // return.
        byte[] ba = encodeChars(ca);
        this.data = new SecureByteArray(ba, sl);
    }

    /**
     * Constructs a <tt>SecureStringBuffer</tt> from the data currently
     * available on an <tt>InputStream</tt>.
     * Uses BASE sensitivity level.
     */
    public SecureStringBuffer(InputStream is)
        throws IOException
    {
        super();
        if(is == null)
        {
            throw(new IllegalArgumentException("'is' cannot be null"));
        }

        // Starts empty, so a stream with nothing available yields an empty buffer. Only bytes
        // already reported by available() are collected, and the loop never waits for more to
        // arrive.
        byte[] ba = new byte[0];
        while(is.available() > 0)
        {
            byte[] inputData = new byte[is.available()];
            int bytesRead = is.read(inputData);
            if(bytesRead < 0)
                break;
            if(bytesRead < inputData.length)
            {
                byte[] readBytes = new byte[bytesRead];
                System.arraycopy(inputData, 0, readBytes, 0, bytesRead);
                inputData = readBytes;
            }
            
            // append this partial block to the existing blocks
            ba = SecureUtils.append(ba, inputData);
        }
        // The collected bytes become chars through the platform default charset, and those chars
        // are then re-encoded as two bytes each.
        byte[] ca = encodeChars(new String(ba).toCharArray());
        this.data = new SecureByteArray(ca, BASE);
    }

    /**
     * Creates a new instance of this object by copying an existing one.
     */
    public SecureStringBuffer(SecureStringBuffer other)
    {
        if(other == null)
        {
            throw(new IllegalArgumentException("'ssb' cannot be null"));
        }
        // toCharArray returns a fresh array, which encodeChars wipes once it is encoded. The copy
        // keeps the sensitivity of the source.
        byte[] ba = encodeChars(other.toCharArray());
        this.data = new SecureByteArray(ba, other.getSensitivity());
    }

    /**
     * Constructs a <tt>SecureStringBuffer</tt> from a
     * <tt>StringBuffer</tt>.
     * The input StringBuffer is wiped by this constructor.
     * Uses BASE sensitivity level.
     */
    public SecureStringBuffer(StringBuffer sb)
    {
        this(sb, BASE);
    }

    /**
     * Constructs a <tt>SecureStringBuffer</tt> from a
     * <tt>StringBuffer</tt>.
     * The input StringBuffer is wiped by this constructor.
     *
     * @param sb the StringBuffer holding the character data.
     * @param sl sensitivity level of this object. See BASE, MEDIUM, HIGH.
     */
    public SecureStringBuffer(StringBuffer sb, int sl)
    {
        super();
        if(sb == null)
        {
            throw(new IllegalArgumentException("'sb' cannot be null"));
        }
        char[] ca = null;
        int len = sb.length();
        ca = new char[len];
        // getChars is skipped for an empty buffer. A zero-length array still encodes to an empty
        // byte array.
        if(len > 0)
        {
            sb.getChars(0, len, ca, 0);
        }
        byte[] ba = encodeChars(ca);
        // The characters are copied and encoded before the StringBuffer is wiped. In the reverse
        // order, only zeroed data would be stored.
        this.data = new SecureByteArray(ba, sl);
        // Zap the StringBuffer so none of the data remains on the heap
        SecureUtils.wipe(sb);
    }

    /**
     * Constructs a <tt>SecureStringBuffer</tt> from a String.
     * @param s the String to be used. <b>String</b> data cannot be zeroed
     * securely.
     */
    public SecureStringBuffer(String s)
    {
        super();
        if(s == null)
        {
            throw(new IllegalArgumentException("'s' cannot be null"));
        }
        // Unlike the other constructors, this one leaves its source untouched. Only the temporary
        // char array is wiped.
        byte[] ba = encodeChars(s.toCharArray());
        this.data = new SecureByteArray(ba, BASE);
    }

    
    /*********************************************************************
     * "Command" Methods
     *********************************************************************/
    
    public Object clone()
    {
        // Goes through the copy constructor, so the clone has its own storage and the same
        // sensitivity.
        return(new SecureStringBuffer(this));
    }

    public boolean equals(Object other)
    {
        if(this == other)
        {
            return(true);
        }
        // Requires the exact same class, so a subclass instance never equals a SecureStringBuffer.
        // The comparison is on the encoded bytes held by SecureByteArray.
        if(other != null && other.getClass() == getClass())
        {
            SecureStringBuffer otherBuffer = (SecureStringBuffer)other;
            return(data.equals(otherBuffer.data));
        }
        return(false);
    }

    public int hashCode()
    {
        // SecureByteArray hashes the recovered bytes, so equal buffers hash alike.
        return(data.hashCode());
    }

    /**
     * Gets the sensitivity level of this object.
     * @return <b>HIGH</b>, <b>MEDIUM</b> or <b>BASE</b>
     */
    public int getSensitivity()
    {
        return(data.getSensitivity());
    }

    /**
     * Creates and returns a {@link String} representation of this buffer.
     * This is not as secure as the other methods since the string returned
     * contains an immutable copy of the sensitive data.
     */
    public String toString()
    {
        // The temporary StringBuffer is wiped once the String is built, but the returned String
        // itself cannot be wiped.
        StringBuffer sb = getStringBuffer();
        String s = sb.toString();
        SecureUtils.wipe(sb);
        return(s);
    }

    /**
     * Gets a copy of the <tt>StringBuffer</tt> represented
     * by this <tt>SecureStringBuffer</tt>.
     * You should zero the returned StringBuffer
     * (see {@link SecureUtils}) after finishing with it.
     */
    public StringBuffer getStringBuffer()
    {
        StringBuffer sb = new StringBuffer();
        char[] caTemp = toCharArray();
        // append copies the characters into the StringBuffer
        sb.append(caTemp);
        // append copies the chars, so wiping caTemp leaves the returned buffer intact.
        SecureUtils.wipe(caTemp);
        return sb;
    }

    /**
     * Gets a copy of the <tt>StringBuffer</tt> represented
     * by this <tt>SecureStringBuffer</tt>.
     * Synonym for getStringBuffer.
     * You should zero the returned StringBuffer
     * (see {@link SecureUtils}) after finishing with it.
     */
    public StringBuffer toStringBuffer()
    {
        return(getStringBuffer());
    }

    /**
     * Gets a copy of the <tt>byte[]</tt> array representation
     * of this <tt>SecureStringBuffer</tt>, as produced by
     * {@link SecureUtils#charToByte(char[])}.
     * You should zero the returned array (see {@link SecureUtils}) after 
     * finishing with it.
     */
    public byte[] toByteArray()
    {
        char[] ca = toCharArray();
        byte[] ba = new byte[0];
        // An empty buffer returns a zero-length array without calling charToByte.
        if(ca.length > 0)
        {
            ba = SecureUtils.charToByte(ca);
        }
        return(ba);
    }
   
    /**
     * Gets a copy of the <tt>byte[]</tt> array representation
     * of this <tt>SecureStringBuffer</tt> in an ASCII compatible encoding.
     * A <code>RuntimeException</code> is thrown if that encoding is not
     * supported.
     * You should zero the returned array (see {@link SecureUtils}) after 
     * finishing with it.
     */
    public byte[] toASCIIByteArray()
    {
      // Turns the checked encoding exception into an unchecked one, so callers need no throws
      // clause.
      try {
        return(toByteArray(Util.getASCIIEncoding()));
      } catch (java.io.UnsupportedEncodingException e) {
        throw new RuntimeException("ASCII compatible character encoding is not supported: "+e.toString());
      }
    }
            
    /**
     * Gets the UTF-8 byte representation of this 
     * <tt>SecureStringBuffer</tt>.
     * A <code>RuntimeException</code> is thrown if the encoding is not
     * supported.
     * <p>
     * You should zero the returned array (see {@link SecureUtils}) after 
     * finishing with it.
     */
    public byte[] toUTF8ByteArray()
    {
        return(toEncodedBytes("UTF-8"));
    }
    
    /**
     * Gets the US-ASCII byte representation of this 
     * <tt>SecureStringBuffer</tt>.
     * A <code>RuntimeException</code> is thrown if the encoding is not
     * supported.
     * <p>
     * You should zero the returned array (see {@link SecureUtils}) after 
     * finishing with it.
     */
    public byte[] toUSASCIIByteArray()
    {   
        return(toEncodedBytes("US-ASCII"));
    }
    
    /**
     * Gets the ISO-8859-1 byte representation of this 
     * <tt>SecureStringBuffer</tt>.
     * A <code>RuntimeException</code> is thrown if the encoding is not
     * supported.
     * <p>
     * You should zero the returned array (see {@link SecureUtils}) after 
     * finishing with it.
     */    
    public byte[] toISO88591ByteArray()
    {
        return(toEncodedBytes("ISO-8859-1"));
    }
        
    /**
     * Does the encoding of the StringBuffer, deals with exceptions and returns
     * a byte array.
     */
    private byte[] toEncodedBytes(String charset)
    { 
      // Callers pass only standard charset names. The checked exception becomes a RuntimeException
      // that names the charset.
      try {
         return(this.toByteArray(charset));
      } catch (java.io.UnsupportedEncodingException e) {
        throw new RuntimeException("The '"+charset+"' character encoding is not supported by this " +
                                  "JVM; Sun states that any implementation of the Java 2 platform, Standard Edition, v. 1.3 or higher is " +
                                  "required to support this encoding");
      }
    }
    
    /**
     * Get a byte array representation of this SSB using the specified encoding.
     * @param encoding The Java String name of the character encoding to use 
     * when converting this SSB to a byte array.
     * @return This SSB as a byte array.
     */
    public byte[] toByteArray(String encoding)
        throws UnsupportedEncodingException
    {
        char[] ca = toCharArray();
        byte[] ba = new byte[0];
        if(ca.length > 0)
        {
            ba = SecureUtils.charToByte(ca, encoding);
        }
        return(ba);
    }

    /**
     * Gets a copy of the <tt>char[]</tt> array held by
     * this <tt>SecureStringBuffer</tt>.
     * You should zero the returned array (see {@link SecureUtils}) after 
     * finishing with it.
     */
    public char[] toCharArray()
    {
        // decodeChars wipes the array it is given once the chars are built.
        byte[] ba = data.getByteArray();
        char[] ca = new char[0];
        // Empty storage skips decoding and returns a zero-length array.
        if(ba.length > 0)
        {
            ca = decodeChars(ba);
        }
        return(ca);
    }
    
    /**
     * Returns a <b>SecureByteArray</b> that contains the byte encoding
     * returned by {@link #toByteArray()}, with the sensitivity of this SSB.
     * The caller is responsible for wiping it when finished.
     */
    public SecureByteArray toSecureByteArray()
    {
      return(new SecureByteArray(this.toByteArray(), this.getSensitivity()));
    }
    
    /**
     * Returns a <b>SecureByteArray</b> that contains a byte encoding
     * in the specified character encoding of the String represented by 
     * this SSB.
     * The caller is responsible for wiping it when finished.
     * @param encoding The Java String name of the character encoding to use 
     * when converting this SSB to a byte array.
     * @return A <b>SecureByteArray</b> that contains a byte encoding
     * in the specified encoding of the String represented by this 
     * <b>SSB</b>.
     */
    public SecureByteArray toSecureByteArray(String encoding)
        throws UnsupportedEncodingException
    {
      return(new SecureByteArray(this.toByteArray(encoding), this.getSensitivity()));
    }

    /**
     * Zaps out the data.
     */
    public void wipe()
    {
        // Only the storage is wiped. Char arrays and StringBuffers returned earlier are separate
        // objects and keep their contents.
        data.wipe();
    }

    /**
     * Encodes a char array to a byte array as pairs of bytes.
     */
    private byte[] encodeChars(char[] ca)
    {
        // 2 bytes per char
        byte[] resultBytes = new byte[2*ca.length];

        // Split each character into a hi and a lo byte.
        for(int i = 0; i<ca.length; i++)
        {
            // High byte first. For example, U+20AC becomes 0x20 then 0xAC, and 'A' (0x0041)
            // becomes 0x00 then 0x41.
            resultBytes[2*i] = (byte)(0xff & (ca[i]>>8));
            resultBytes[2*i + 1] = (byte)(0xff & ca[i]);
        }

        // Wipe the ca since we've turned it into bytes
        SecureUtils.wipe(ca);
        return(resultBytes);
    }

    /**
     * Decodes a byte array into a char array assuming that each pair of
     * bytes is one char.
     */
    private char[] decodeChars(byte[] ba)
    {
        // Allocate the right size of char[]
        char[] resultChars = new char[ba.length/2];

        // Join each pair of bytes into a char.  This is the reverse of
        // encodeChars().
        for(int i = 0; i<resultChars.length; i++)
        {
            // Reverses encodeChars, so bytes 0x20 and 0xAC join to U+20AC. An odd trailing byte is
            // dropped, since the result length is ba.length/2 rounded down.
            resultChars[i] = (char)(((0xff&ba[2*i])<<8)
                                   | (0xff&ba[2*i + 1]));
        }

        // Wipe the ba since we've turned it into chars
        SecureUtils.wipe(ba);

        // Return the char[]
        return(resultChars);
    }

    /**
     * Do not allow serialization if our data is HIGH sensitivity.
     */
    private void writeObject(ObjectOutputStream os)
        throws IOException
    {
        // The check runs before defaultWriteObject, so a HIGH buffer writes none of its fields to
        // the stream.
        if(getSensitivity() == HIGH)
        {
            throw(new IOException("Serialization of this SecureStringBuffer is "
                                + "not permitted because its sensitivity is 'HIGH'"));
        }
        os.defaultWriteObject();
    }
}
