/*
 * Buffers input for a block cipher and drives a pluggable block mechanism (the mode of operation)
 * plus an optional padding mechanism over it. init records the direction and random source, checks
 * any parameters against the mechanism, applies the IV and key, resets the mechanism and
 * initialises the engine. doUpdate then feeds whole units to the mechanism while holding any
 * partial unit in buffer, and finishFinal runs one more doUpdate before padding, unpadding or
 * transforming what is still held. The two size methods repeat the same arithmetic so callers can
 * size output arrays. buffer and bufferedLength are shared by all of these, so init must run
 * before update and finish.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

abstract class AbstractBlockCipher extends BaseCipher
{
    /**
     * Starts as ECB; setMode replaces it.
     */
    private BlockMechanism blockMechanism;
    private PaddingMechanism paddingMechanism;
    /**
     * Holds bytes not yet transformed; its length, not the block size, is the unit every method
     * here works in.
     */
    private byte[] buffer;
    /**
     * Count of valid bytes at the front of buffer.
     */
    private int bufferedLength;

    AbstractBlockCipher( int blockSize )
    {
        super( blockSize );
        // paddingMechanism stays null until setPadding runs, so a fresh instance behaves as
        // unpadded ECB with a one-block buffer.
        this.buffer = new byte[blockSize];
        blockMechanism = new EcbBlockMechanism( this );
    }

    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.cipher.BaseCipher#setMode(java.lang.String)
     */
    @Override
    void setMode( String mode ) 
            throws NoSuchAlgorithmException
    {
        // Matching is case-insensitive, so "cbc" selects the same mechanism as "CBC".
        String canonical = mode.toUpperCase();

        if ( "ECB".equals( canonical ) ) 
        {
            blockMechanism = new EcbBlockMechanism( this );
        }
        
        else if ( "CBC".equals( canonical ) ) 
        {
            blockMechanism = CbcBlockMechanism.create( this );
        }
        
        else if ( "OPENPGPCFB".equals( canonical ) )
        {
            blockMechanism = OpenPgpCfbBlockMechanism.create( this );
        }

        else if ( canonical == null )
        {
            /*
             * No mechanism specified; leave the Cipher as it is.
             */
        }
        
        else
        {
            try
            {
                // The block size is passed to parseFeedbackSize as the default feedback size for
                // the CFB and OFB forms.
                int feedbackSize = getBlockSize();

                if ( canonical.startsWith( "CFB" ) )
                {
                    feedbackSize = SymmetricBlockCipher.parseFeedbackSize( canonical, "Cipher Feedback", feedbackSize );         
                    blockMechanism = CfbBlockMechanism.create( this, feedbackSize );
                }
                
                else if ( canonical.startsWith( "OFB" ) ) 
                {
                    feedbackSize = SymmetricBlockCipher.parseFeedbackSize( canonical, "Output Feedback", feedbackSize );
                    blockMechanism = OfbBlockMechanism.create( this, feedbackSize ); 
                }

                else
                    throw new NoSuchAlgorithmException( "Supported modes of operation ['ECB', 'CBC', 'CFB', 'CFB<size>, 'OFB', 'OFB<size>', 'OpenPGPCFB']" );

                // A differing feedback size resizes buffer, so doUpdate, finishFinal and both size
                // methods then count in feedback-size units because they all read buffer.length.
                if ( blockSize != feedbackSize )
                {
                    buffer = new byte[feedbackSize];
                }
            }
            
            catch ( NoSuchAlgorithmException e )
            {
                // Rewraps the mode error, including the one thrown just above, so the message
                // names the mode that was asked for.
                throw new NoSuchAlgorithmException( "Unsupported mode of operation '" + canonical + "'", e );
            }
        }
    }

    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.cipher.BaseCipher#setPadding(java.lang.String)
     */
    @Override
    void setPadding( String padding ) 
            throws NoSuchPaddingException
    {
        final String canonical = padding.toUpperCase();
        
        // A null mechanism is the test doUpdate and finishFinal use to decide whether a final
        // block must be held back and unpadded.
        if ( "NOPADDING".equals( canonical ) )
            paddingMechanism = null;
        
        else if ( "PKCS5PADDING".equals( canonical ) || "ISO10126PADDING".equals( canonical ) )
            paddingMechanism = new Pkcs5PaddingMechanism();
        
        else if ( "SP80083APADDING".equals( canonical ) )
            paddingMechanism = new Sp80038aPaddingMechanism();
        
        else
            throw new NoSuchPaddingException( "Unsupported padding '" + canonical + "'; " + 
                    "Supported padding types ['ISO10126Padding', 'NoPadding', 'PKCS5Padding', 'Sp80083aPadding']" );
    }

    @Override
    int getKeyLength2( Key key ) 
            throws InvalidKeyException
    {
        // The security engine is checked first; the raw key bytes then go to the subclass, whose
        // return value is the result.
        SecurityEngine.assertCryptoOperationsAllowed();
        return setKeyBytes( getKeyBytes( key ) );
    }
    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.cipher.BaseCipher#init(int, java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.AlgorithmParameters, java.security.SecureRandom)
     */
    @Override
    void init( int CipherMode, Key cKey, AlgorithmParameterSpec spec, AlgorithmParameters params, SecureRandom random ) 
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        switch ( CipherMode )
        {
            // Wrap counts as encryption; unwrap and any unknown mode fall through to decryption.
            case Cipher.ENCRYPT_MODE:
            case Cipher.WRAP_MODE:
                encrypt = true;
                break;

            case Cipher.DECRYPT_MODE:
            case Cipher.UNWRAP_MODE:
            default:
                encrypt = false;
        }

        this.random = random;

        if ( spec != null || params != null )
        {
            // Explicit parameters are refused when the mechanism's isEncrypting() is false;
            // AlgorithmParameters, when given, replace the spec before the IV is applied.
            requireNoParameters();
            
            if ( params != null )
                spec = getParameterSpec( params );
            
            applyIv( spec, blockMechanism.isEncrypting() );
        }
        
        else // Null Parameters
        {
            // Without parameters, encryption passes the mechanism's flag to the inherited check,
            // while decryption uses the no-argument check below.
            if ( encrypt )
                requireParameters( blockMechanism.isEncrypting() );
            else
                requireParameters();
        }

        byte[] keyBytes = getKeyBytes( cKey );
        // The key is set before the mechanism is reset with the current iv, and bufferedLength is
        // cleared so bytes from an earlier operation are not mixed into this one.
        setKeyBytes( keyBytes );
        blockMechanism.reset( iv );

        bufferedLength = 0;
        // Feedback mechanisms get true even when decrypting, so their engine always runs in the
        // encrypt direction.
        initEngine( blockMechanism.isFeedback() || encrypt, keyBytes );
    }
    
    private byte[] getKeyBytes( Key cKey ) 
            throws InvalidKeyException
    {
        if ( cKey == null )
            throw new InvalidKeyException( "The key cannot be null" );

        // Only RAW-format keys are accepted; the encoded bytes are returned as given.
        if ( !"RAW".equalsIgnoreCase( cKey.getFormat() ) )
            throw new InvalidKeyException( "Only keys that exist in 'RAW' format are supported" );

        return cKey.getEncoded();
    }
    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.cipher.BaseCipher#doUpdate(byte[], int, int, byte[], int)
     */
    @Override
    int doUpdate( byte cIn[], int inOffset, int inLength, byte cOut[], int outOffset )
    {
        int bytesStored = 0;
        int processed = 0;
        
        // Until primed, encryption first writes the mechanism's prefix to cOut and counts it as
        // output, while decryption consumes prefix bytes from the input and returns 0 if the
        // prefix is still incomplete.
        if ( !blockMechanism.isPrimed() )
        {
            if ( encrypt )
            {
                blockMechanism.writePrefix( cOut, outOffset );
                bytesStored = blockMechanism.getBufferSize(); // The prefix counts towards the returned output length
                outOffset += bytesStored;       // The offset used to copy output data to
            }
            
            else // Decrypting
            {
                // Process as much of any encrypted prefix as possible (some or all may still need to be supplied)
                processed = blockMechanism.processPartial( cIn, inOffset, inLength );
                
                if ( !blockMechanism.isPrimed() ) // No decrypted data to return
                    return 0;
                
                // Adjust the offset and length to account for consumed input
                inOffset += processed;
                inLength -= processed;
            }
        }
        
        final int blockSize = buffer.length;

        if ( bufferedLength != 0 )
        {
            int trailingBytes = blockSize - bufferedLength;

            // The input cannot complete the held unit, or exactly completes it while decrypting
            // with padding; it is stored and nothing is output. Example: block 16, 10 held, 6
            // arriving when decrypting padded data gives bufferedLength 16, kept for finishFinal
            // to unpad.
            if ( trailingBytes > inLength
                    || ( trailingBytes == inLength && !encrypt && paddingMechanism != null ) )
            {
                /*
                 * Decrypting with padding MUST not process the final block with this method
                 * (finish must be called after this for the final block to be removed and returned) 
                 */
                CryptoUtils.arraycopy( cIn, inOffset, buffer, bufferedLength, inLength );
                this.bufferedLength += inLength;
                return 0;
            }

            // The held unit is completed and transformed before any aligned input, preserving
            // stream order.
            CryptoUtils.arraycopy( cIn, inOffset, buffer, bufferedLength, trailingBytes );
            if ( encrypt )
                blockMechanism.encryptBlock( buffer, 0, cOut, outOffset );
            else
                blockMechanism.decryptBlock( buffer, 0, cOut, outOffset );

            inOffset += trailingBytes;
            inLength -= trailingBytes;
            outOffset += blockSize;
            bytesStored += blockSize;
            bufferedLength = 0;
        }
        
        int totalBlocks = inLength / blockSize;
        int remainderLength = inLength % blockSize;
        // Padded decryption never transforms the last whole block here. Example: block 16,
        // inLength 32 gives 2 blocks and 0 remainder, so only 1 block is processed and 16 bytes
        // stay in buffer.
        if ( !encrypt && paddingMechanism != null && remainderLength == 0 && totalBlocks > 0 )
        {
            // All blocks are exactly divisible by block size
            // Do not process the last block
            totalBlocks--;
            remainderLength = blockSize;
        }

        // Whole blocks go straight from cIn to cOut without passing through buffer.
        while ( --totalBlocks >= 0 )
        {
            if (encrypt)
                blockMechanism.encryptBlock( cIn, inOffset, cOut, outOffset);
            else
                blockMechanism.decryptBlock( cIn, inOffset, cOut, outOffset);
            
            inOffset += blockSize;
            outOffset += blockSize;
            bytesStored += blockSize;
        }

        // bufferedLength is 0 at this point, so leftover bytes always land at the start of buffer.
        CryptoUtils.arraycopy( cIn, inOffset, buffer, 0, remainderLength );
        bufferedLength = remainderLength;

        return bytesStored;
    }
    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.cipher.BaseCipher#getUpdateOutputSize(byte[], int, int)
     */
    @Override
    int getUpdateOutputSize( byte[] in, int inOffset, int inLength )
    {
        final int blockSize = buffer.length;
        int maxGets = 0;
        
        // Follows the same rules as doUpdate without changing any state.
        if ( !blockMechanism.isPrimed() )
        {
            if ( encrypt )
                maxGets = blockMechanism.getBufferSize(); // Determine how much space we need for the IV
            else
            {
                /*
                 * We may not have enough data to return anything because a prefix is required to set the IV
                 */
                inLength += ( blockMechanism.getBufferedCount() - blockMechanism.getBufferSize() );

                if ( inLength < 0 )
                    return 0;
            }
        }
        
        int totalBuffered = inLength + bufferedLength;
        int remainderLength = totalBuffered % blockSize;
        // Padded decryption of an aligned total keeps the last block back, e.g. 32 bytes in gives
        // 16 out.
        if ( !encrypt && remainderLength == 0 && paddingMechanism != null && inLength != 0 )
        {
            // All blocks are exactly divisible by block size, do not process the last block
            return totalBuffered - blockSize;
        }
        
        // Only whole units plus any prefix are reported. Example: block 16, 5 held, 20 in gives
        // total 25, remainder 9, so 16 plus the prefix size.
        return totalBuffered - remainderLength + maxGets;
    }

    @Override
    int finishFinal( final byte cIn[], final int inOffset, final int inLength, final byte cOut[], final int outOffset )
            throws BadPaddingException
    {
        // Pending input is pushed through doUpdate first, leaving at most one unit in buffer;
        // processed is the output already written, and later bytes go after it.
        int processed = doUpdate(cIn, inOffset, inLength, cOut, outOffset);
        try
        {
            /*
             * The last operation behaves as follows
             * No padding, block-aligned mode
             *   the previous update already processed all data
             * Padding
             *  Encrypt - pad final block then encrypt
             *  Decrypt - decrypt final block, unpad
             * No padding, non-aligned mode
             *  Encrypt/Decrypt - transform the remaining buffered bytes
             */
            if ( paddingMechanism == null && blockMechanism.isBlockAligned() )
            {
                /*
                 * The previous doUpdate() handled any block aligned data already
                 */
                if ( bufferedLength != 0 )
                    throw new RuntimeException("Internal Logic Error - This should never happen: Final block should have already been processed");
            }
            else if ( encrypt )
            {
                if ( paddingMechanism != null )
                {
                    // Padding fills the unit, so a full unit is encrypted. Example: block 16 with
                    // 5 held yields 16 output bytes; unpadded non-aligned modes write only the
                    // bytes held.
                    paddingMechanism.pad( buffer, bufferedLength );
                    bufferedLength = buffer.length;
                }
                blockMechanism.encryptBlock( buffer, 0, cOut, outOffset + processed, bufferedLength );
                processed += bufferedLength;
            }
            else
            {
                // we are decrypting
                if ( paddingMechanism != null )
                {
                    // doUpdate always holds one whole block back for padded decryption of aligned
                    // input.
                    if ( bufferedLength != buffer.length )
                    {
                        // This can only happen on decrypting if input is not aligned
                        throw new RuntimeException("Internal Logic Error - This should never happen: Final block should not yet have been processed");
                    }
                    
                    // Decrypted in place so unpad can read it; only the unpadded length is copied
                    // after the earlier output.
                    blockMechanism.decryptBlock( buffer, 0, buffer, 0, buffer.length );
                    
                    int unpaddedLength = paddingMechanism.unpad( buffer );
                    CryptoUtils.arraycopy( buffer, 0, cOut, outOffset + processed, unpaddedLength );
                    processed += unpaddedLength;
                }
                else
                {
                    // No padding in a non-aligned mode: decrypt the remaining buffered bytes
                    blockMechanism.decryptBlock( buffer, 0, cOut, outOffset + processed, bufferedLength );
                    processed += bufferedLength;
                }
            }
        }
        finally
        {
            // Clear the buffer and reset the mechanism for the next operation, even on failure
            SecureUtils.wipe( buffer );
            // Runs even when unpadding throws: the buffer is wiped and the mechanism reset with
            // the same iv, so the instance can start a new message without init.
            bufferedLength = 0;
            blockMechanism.reset( iv );
        }

        return processed;
    }
    
    /* (non-Javadoc)
     * @see com.solrator.toolkit.security.crypto.cipher.BaseCipher#getFinalOutputSize(byte[], int, int)
     */
    @Override
    int getFinalOutputSize( byte[] in, int inOffset, int inLength ) 
            throws IllegalBlockSizeException, BadPaddingException
    {
        int maxGets = 0;
        // Uses the same prefix adjustment as getUpdateOutputSize, but counts the final unit as
        // well.
        if ( !blockMechanism.isPrimed() )
        {
            if ( encrypt )
                maxGets = blockMechanism.getBufferSize();   // Determine how much space we need for the IV
            else
            {
                inLength += ( blockMechanism.getBufferedCount() - blockMechanism.getBufferSize() );
                if ( inLength < 0 )
                    return 0;
            }
        }

        int total = inLength + bufferedLength;
        int remainingBytes = total % buffer.length;
        // A partial final unit is rejected when decrypting or unpadded, unless the mode is not
        // block aligned and there is no padding. Example: block 16, total 20, decrypting CBC
        // leaves 4 bytes and throws.
        if ( remainingBytes != 0 && ( !encrypt || paddingMechanism == null )
                && ( blockMechanism.isBlockAligned() || paddingMechanism != null ) )
            throw new IllegalBlockSizeException( "The total length of the input data "
                    + "processed must be a multiple of the cipher mode block size ("
                    + buffer.length + " bytes); final input block was only a"
                    + " partial block containing " + remainingBytes + " bytes" );
            
        if ( paddingMechanism != null )
        {
            if ( encrypt )
            {
                // Padding always adds between 1 and a full unit: total 20 gives 32, and total 32
                // gives 48.
                remainingBytes = buffer.length - remainingBytes; // Bytes available to consume in output buffer

                // When padding is enabled, doFinal() will always output at least 1 byte
                return total + remainingBytes + maxGets;
            }
            else if ( total == 0 )
                throw new BadPaddingException( "Padding was expected but not found" );

            // decrypting  
            return total - 1;
        }
        
        // Unpadded output matches the input plus any prefix.
        return total + maxGets;
    }

    void requireNoParameters() 
            throws InvalidAlgorithmParameterException
    {
        // Throws when isEncrypting() is false, naming the current mode.
        if ( !blockMechanism.isEncrypting() )
            throw new InvalidAlgorithmParameterException( "Algorithm parameters "
                    + "are not used with this cipher in '"
                    + blockMechanism.getModeName() + "' block mode" );
    }

    void requireParameters() 
            throws InvalidAlgorithmParameterException
    {
        // Throws when decryption of a mechanism whose isEncrypting() is true was started without
        // parameters.
        if ( blockMechanism.isEncrypting() )
        {
            throw new InvalidAlgorithmParameterException(
                    "Algorithm parameters that specify the initialization vector are required during decryption: [IvParameterSpec]" );
        }
    }

    /**
     * Subclasses validate and store the key, returning the value getKeyLength2 reports;
     * initEngine's flag is computed in init.
     */
    abstract int setKeyBytes( byte[] keyBytes ) 
            throws InvalidKeyException;

    abstract void initEngine( boolean e, byte[] keyBytes );
    abstract void encryptBlock( final byte cIn[], final int inOffset, final byte rawCipherData[], final int outOffset );
    abstract void decryptBlock( final byte cIn[], final int inOffset, final byte rawPlainData[], final int outOffset );
}
