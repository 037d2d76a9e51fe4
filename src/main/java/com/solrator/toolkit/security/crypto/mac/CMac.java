package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.spec.MacParameterSpec;
import com.solrator.toolkit.util.CryptoUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the <code>CMac</code> algorithm using an underlying 
 * block cipher with a 64-bit or 128-bit block size (e.g. AES).
 * 
 **/
public abstract class CMac extends MacSpi
{
    /**
     * Only the first blockSize bytes serve as the CBC IV, so the array just has to cover 16.
     */
    private static final byte[] zeroIvBuffer   = { 
                                                     0, 0, 0, 0, 0, 0, 0, 0,
                                                     0, 0, 0, 0, 0, 0, 0, 0,
                                                     0, 0, 0, 0, 0, 0, 0, 0,
                                                     0, 0, 0, 0, 0, 0, 0, };
    
    private static final byte[] zeroBlock      = { 0, 0, 0, 0, 0, 0, 0, 0, 
                                                   0, 0, 0, 0, 0, 0, 0, 0, };
    
    private static final byte[] zeroBlockShort = { 0, 0, 0, 0, 0, 0, 0, 0, };

    /**
     * 0x87 and 0x1B are the CMAC reduction constants for 128-bit and 64-bit blocks. They are XORed
     * in when doubling shifts out a set top bit.
     */
    private static final byte rb128 = (byte)135;
    private static final byte rb64 = (byte) 27;

    private Cipher cipher;
    private int    processedLength;
    private int    blockSize;
    private int    macLength;
    private Key    key;
    private byte[] subkey1;
    private byte[] subkey2;
    private AlgorithmParameterSpec ivSpec; 
    private byte lastBlockFlag = 0;

    // bits of last block that requires manual zero bit padding
    private byte[] buffer;
    /**
     * buffer[0..bufferedLength) holds input not yet given to the cipher. After any non-empty
     * update it holds 1 to blockSize bytes, because the last block must wait for doFinal to be
     * XORed with a subkey.
     */
    private int    bufferedLength;

    protected CMac(String encryptionAlgorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
        /* Here is where we instantiate an underlying <code>Cipher</code> 
         * object
         */
        String transformation = encryptionAlgorithm + "/CBC/NoPadding";

        try {
            // Providers are tried in order: Entrust, then IAIK, then any installed one. Only the
            // last failure escapes the constructor.
            cipher = Cipher.getInstance(transformation, "Entrust");
        } catch(GeneralSecurityException e1) {
            try {
                cipher = Cipher.getInstance(transformation, "IAIK");
            } catch(GeneralSecurityException e2) {
                cipher = Cipher.getInstance(transformation);
            }
        }
 
        // blockSize is checked only in engineInit, so a cipher with another block size constructs
        // but cannot be initialised.
        blockSize = cipher.getBlockSize();
        macLength = blockSize;
        buffer = new byte[blockSize];
    }

    /**
     * @return the MAC length (the length of the MAC values produced by this 
     *         <code>MacSpi</code> class in <b>bytes</b>.
     **/
    @Override
    protected final int engineGetMacLength()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        return macLength;
    }

    /**
     * @param key the <code>Key</code> to initialize this <code>MacSpi</code> 
     *            with.
     * @param aps the initialization parameters for this <code>MacSpi</code> (a
     *            (<code>MacParameterSpec</code>).
     **/
    @Override
    protected final void engineInit(Key key, AlgorithmParameterSpec aps)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        if(key == null) {
            throw new IllegalArgumentException("'key' cannot be null");
        }            

        //block size must be 128 or 64 bits
        if(blockSize != 16 && blockSize != 8) {
            throw new IllegalArgumentException("BlockSize must be either 8 or 16 bytes");
        }
        
        processedLength = 0;
        bufferedLength = 0;
        this.key = key;       
        byte doublePicker = CMac.rb128;
        byte encryptedZeroBlock[] = null;

        //subkeys are generate by encrypting the zero block with the cipher
        //K1 and K2
        //K1 is the leftShift (with corrections per the specification) of the 
        //   encryption   of the Zero vector using the 'block cipher' and the
        //   shared-secret key
        //K2 is the leftShift (with corrections per the specification) of K1

        try {
            if(blockSize == 16) {
                // CBC with a zero IV over one block is a plain encryption of the zero block, L =
                // E(K, 0).
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(CMac.zeroBlock));
                encryptedZeroBlock = cipher.doFinal(CMac.zeroBlock);
            }
            else {
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(CMac.zeroBlockShort));
                encryptedZeroBlock = cipher.doFinal(CMac.zeroBlockShort);
                doublePicker = CMac.rb64;
            }
        }catch(BadPaddingException e){
            throw new RuntimeException("Logic Error: padding error can only occur on decryption, MACing must only used encryption");
        }catch(IllegalBlockSizeException e){
            throw new RuntimeException("Logic Error: internal padding routine must ensure a proper block size");
        }

        // K2 is derived from K1, so the order of these two lines is fixed.
        subkey1 = doubleBlock(encryptedZeroBlock,doublePicker);
        subkey2 = doubleBlock(subkey1,doublePicker);
        
        //initialize with a Zero IV 
        ivSpec = new IvParameterSpec(CMac.zeroIvBuffer,0,blockSize);
        // Restarts the CBC chain at the zero IV, so the subkey encryption above does not enter the
        // MAC state.
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        
        // Without parameters the MAC length goes back to a full block, even if an earlier init set
        // a shorter one.
        if(aps == null) {
            this.macLength = blockSize;
        }
        else {
            applyParameterSpec(aps);
        }
    }

    /**
     * Multiplies the block by x in the CMAC field: a one-bit left shift across the block, with
     * lastByteMask XORed into the last byte when a set top bit is shifted out. Example: a 16-byte
     * block of 0x80 followed by zeros becomes all zeros except a last byte of 0x87.
     */
    private byte[] doubleBlock(byte[] block,byte lastByteMask) { 

        //left returns a new array of byte[] 
        byte[] newBlock = new byte[blockSize];
        boolean bit8 = (block[0] & 0x80) != 0;

        for (int j = 0; j < blockSize - 1; j++)   { 
            // Each byte takes its own bits shifted left plus the top bit of the next byte. The &
            // 0xFF stops sign extension.
            newBlock[j] = (byte) (((block[j] << 1)) | ((block[j + 1] & 0xFF) >>> 7));
        }
        
        newBlock[blockSize - 1] = (byte)((block[blockSize - 1] << 1) ^ (bit8 ? lastByteMask : 0));

        return newBlock;    
    }

    /**
     * Returns a new array and leaves both inputs unchanged, so the subkeys survive repeated MACs.
     */
    private byte[] xorBlocks(byte[] block1,byte[] block2){
        //returns a new array of byte[] 
        byte[] newBlock = new byte[blockSize];
        for (int j = 0; j < blockSize; j++)   { 
            newBlock[j] = (byte) (block1[j] ^ block2[j]);
        }        
        return newBlock;
    }

    /**
     * @param b a byte of input data that is going to be MACd 
     **/
    @Override
    protected final void engineUpdate(byte b) {
        engineUpdate(new byte[]{b},0,1);
    }

    /**
     * @param input the array of bytes to use as input to the MACging
     *              operation.
     * @param offset the index in the input array to start at. (must be greater
     *               than 0)
     * @param length the number of bytes in the input array. 
     **/
    @Override
    protected final void engineUpdate(byte[] input, int offset, int length)
    {
        SecurityEngine.assertCryptoOperationsAllowed();

        if (bufferedLength != 0 ) {

            int spaceForMore = blockSize - bufferedLength;
            // The buffer is flushed only when more input follows. A buffer filled exactly is held
            // back as the possible last block.
            if(spaceForMore >= length) {
                //simple copy to back of buffer
                CryptoUtils.arraycopy(input,offset,buffer,bufferedLength,length);
                bufferedLength += length;
                return;
            }
            else {
                CryptoUtils.arraycopy(input,offset,buffer,bufferedLength,spaceForMore);
                // The cipher's update output is discarded. The MAC depends only on the CBC
                // chaining state and the block returned by doFinal.
                cipher.update(buffer,0,blockSize);
                offset += spaceForMore;
                length -= spaceForMore;
                processedLength+=blockSize;
                bufferedLength = 0;
            }
        }
        
        // Example with 16-byte blocks: 32 bytes encrypt one block and buffer the other 16, 35
        // bytes encrypt two and buffer 3, and 5 bytes are all buffered.
        int numBlocks = length / blockSize;
        lastBlockFlag = 0; 
        int finalBlockSize = length % blockSize;
        if(numBlocks > 0) {
            if(finalBlockSize > 0) { 
                //special case
                lastBlockFlag = Byte.MIN_VALUE;
            } 
            else {
                // keep the last full block buffered for the final step
                --numBlocks;
                finalBlockSize = blockSize;
            }
        }

        while(--numBlocks >= 0){
           cipher.update(input,offset,blockSize);
           offset += blockSize;
           processedLength+=blockSize;
        }

        CryptoUtils.arraycopy(input,offset,buffer,0,finalBlockSize);
        bufferedLength = finalBlockSize;
    }

    /**
     * @return the computed MAC value.
     **/
    @Override
    protected final byte[] engineDoFinal() {
        
        SecurityEngine.assertCryptoOperationsAllowed();

        byte[] retValue = null;
        try {
            // Zero means the held block is full or nothing was given. Non-zero means a partial
            // block that needs padding.
            int finalBlockSize = (processedLength + bufferedLength) % blockSize;

            // Empty input leaves bufferedLength at 0, so the padding below gives 0x80 followed by
            // zeros, XORed with K2.
            if((processedLength == 0) && (finalBlockSize == 0) && (bufferedLength == 0)) { 
                //empty message: a single padded block is MACed using K2
                if(blockSize == 16) {
                    buffer = zeroBlock.clone();
                }
                else {
                    buffer = zeroBlockShort.clone();
                }
                finalBlockSize = buffer.length;
            }

            // A full last block is XORed with K1 and not padded.
            if(finalBlockSize == 0) {
                //prepare and use the XOR'ed buffer as the final input to be 
                //MACed
                buffer = xorBlocks(buffer,subkey1);
                retValue = cipher.doFinal(buffer); 
            }
            else {
                //finalBlockSize will always be > 0
                //append 0x80 to end of buffered data
                buffer[bufferedLength] = Byte.MIN_VALUE; //0x80
                //zero rest of buffer
                for(int j = bufferedLength + 1;j < buffer.length; j++) {
                    buffer[j] = 0;
                }

                // A padded partial block is XORed with K2.
                buffer = xorBlocks(buffer,subkey2);

                retValue = cipher.doFinal(buffer); 
            }

        }catch(IllegalBlockSizeException e){
            throw new RuntimeException("Logic Error: internal padding routine must ensure a proper block size");
        }catch(BadPaddingException e){
            throw new RuntimeException("Logic Error: padding error can only occur on decryption, MACing must only used encryption");
        }
        
        int resultLen = retValue.length;
        if(resultLen == 0) { //Mac was computed directly on buffer
            retValue = buffer;
            resultLen = retValue.length;
        } 

        // Reset before returning, so the same key can MAC the next message without a new init.
        // This also zeroes the buffer holding the XORed last block.
        engineReset();

        if(resultLen == macLength) { 
            return retValue;
        }
        else {
            byte mac[] = new byte[macLength];
            // The final block is blockSize bytes, so this keeps its leftmost macLength bytes; a
            // 64-bit AES MAC takes bytes 0..7.
            System.arraycopy(retValue,resultLen - blockSize,mac,0,macLength);
            return mac;
        }
    }

    /**
     * Resets this <code>MacSpi</code> class to the state that it was in 
     * right after initialization or the previous call to <code>doFinal</code>.
     **/
    @Override
    protected final void engineReset() {

        SecurityEngine.assertCryptoOperationsAllowed();
        
        processedLength = 0;
        bufferedLength = 0;

        for(int i = 0; i < buffer.length; i++){            
            buffer[i] = 0;
        }
        
        try {
            // Uses the key and IV that engineInit already accepted, so the checked exceptions
            // below are rethrown as unchecked logic errors.
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        } 
        catch (InvalidKeyException e) {
            throw new RuntimeException("Logic Error: key should have already been checked for validity in a previous initialize operation");               
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Logic Error: algorithm parameters should have already been checked for validity in a previous initialize operation");               
        }

    }

    /*
     * If Sublcasses wish to support more or other properties in subsequent
     * results to this class' <code>engineInit</code> method than by accepting
     * just a <code>MacParameterSpec</code>  then they can override this method.
     * Subclasses are not required to override this method simply to accept
     * <code>MacParameterSpec</code> objects.
     * 
     */
    void applyParameterSpec(AlgorithmParameterSpec aps) throws InvalidAlgorithmParameterException {
        try {
            MacParameterSpec mps = (MacParameterSpec)aps;
            setMacLength(mps.getLength());
         }
         catch (ClassCastException e) {
            throw new InvalidAlgorithmParameterException("Only MacParameterSpec is supported");
         }
     }
    
     final void setMacLength(int macLengthRequested) throws InvalidAlgorithmParameterException {
        // The length arrives in bits. Example: 64 bits gives 8 bytes; with AES the accepted range
        // is 16 to 128 bits in steps of 8.
        if (macLengthRequested % 8 != 0)
            throw new InvalidAlgorithmParameterException(
                    "MAC length must be a mutlitple of 8 bits (byte oriented)");
        int macByteLen = macLengthRequested / 8;
        if (macByteLen < 2)
            throw new InvalidAlgorithmParameterException("MAC length must be at least 16 bits");
        if (macByteLen > blockSize) /* size of block of underlying cipher */
        throw new InvalidAlgorithmParameterException(
                "MAC length cannot be larger than the underlying Symmetric Cipher block size, "
                        + (blockSize << 3) + " bits");
        macLength = macByteLen;
     }
    
}
