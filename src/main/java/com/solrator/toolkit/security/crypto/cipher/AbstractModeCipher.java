/*
 * Implements a block cipher's modes of operation and padding on top of single-block encrypt and
 * decrypt methods that subclasses supply. setMode picks a BlockMechanism (ECB by default) and
 * setPadding a PaddingMechanism; init then loads the key, checks the IV parameters and prepares
 * the mechanism. processUpdate streams data through the mechanism one whole block at a time and
 * keeps any partial block in blockBuffer for the next call. processFinal runs one last update
 * before the padding, the final block and, for GCM, the tag, then wipes the buffers. For GCM,
 * additional authenticated data goes through processInPlaceCore before any data, and during
 * decryption the trailing tag bytes are held in tagBuffer.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

abstract class AbstractModeCipher extends CipherEngine {
    /**
     * Input bytes not yet processed because they don't fill a block. Its length is the block size,
     * or the feedback size for CFB and OFB with a different feedback size, and it sets the unit
     * that processUpdate and the size methods count in.
     */
    private byte[] blockBuffer;
    /**
     * Partial block of additional authenticated data, kept between processInPlaceCore calls until
     * a whole block can go to the GCM mechanism.
     */
    private byte[] aadBuffer;
    /**
     * Count of valid bytes at the start of blockBuffer; init and processFinal set it back to zero.
     */
    private int bufferedLength;
    /**
     * Count of valid bytes at the start of aadBuffer; processFinal zeroes it.
     */
    private int aadLength;
    /**
     * Set by the first data update once it has flushed the buffered AAD, after which more AAD is
     * refused; init clears it for GCM.
     */
    private boolean aadProcessed;
    private byte[] tag;
    /**
     * Wraps tag, so its position counts the trailing input bytes held back as the possible tag
     * during GCM decryption; processUpdate shifts bytes through it so it holds the last ones seen.
     */
    private ByteBuffer tagBuffer;
    /**
     * Tag length in bytes, taken from the GCM mechanism in init and zero for other modes.
     */
    private int tagLength;
    private BlockMechanism mechanism;
    /**
     * null means no padding.
     */
    private PaddingMechanism padding;

    /**
     * Both buffers start at size bytes, and the cipher runs ECB with no padding until setMode and
     * setPadding are called.
     */
    AbstractModeCipher(int size, String name) {
        super(size, name);
        this.blockBuffer = new byte[size];
        this.aadBuffer = new byte[size];
        this.mechanism = new EcbBlockMechanism(this);

    }

    final String getModeName() {
        return this.mechanism.getMechanismName();
    }

    final BlockMechanism getMechanism(){
        return this.mechanism;
    }

    @Override
    final void setMode(String mode) throws NoSuchAlgorithmException {
        // Mode names are matched in upper case. GCM is offered only when the algorithm is AES, so
        // GCM for any other algorithm falls through to the error below.
        boolean isAES = "AES".equalsIgnoreCase(this.getAlgorithmName());
        mode = mode.toUpperCase();
        if ("ECB".equals(mode)) {
            this.mechanism = new EcbBlockMechanism(this);
        } else if ("CBC".equals(mode)) {
            this.mechanism = CbcBlockMechanism.create(this);
        } else if ("OPENPGPCFB".equals(mode)) {
            this.mechanism = OpenPgpCfbBlockMechanism.create(this);
        } else if (("GCM".equals(mode)) && (isAES)) {
            this.mechanism = new GcmBlockMechanism(this);
        } else if (mode != null) {
            // Any NoSuchAlgorithmException here is caught and rethrown with the algorithm and mode
            // name. That covers the supported-modes error thrown below and any failure to parse
            // the feedback size.
            try {
                int blockSize = getBlockSize();
                int feedbackSize;
                if (mode.startsWith("CFB")) {
                    feedbackSize = SymmetricBlockCipher.parseFeedbackSize(mode, "Cipher Feedback", blockSize);
                    this.mechanism = CfbBlockMechanism.create(this, feedbackSize);
                } else if (mode.startsWith("OFB")){
                    feedbackSize = SymmetricBlockCipher.parseFeedbackSize(mode, "Output Feedback", blockSize);
                    this.mechanism = OfbBlockMechanism.create(this, feedbackSize);
                } else {

                    throw new NoSuchAlgorithmException("supported: [" + "'ECB', 'CBC', 'CFB', 'CFB<size>, " + (isAES ? "'GCM', " : "" ) + "'OFB', 'OFB<size>', 'OpenPGPCFB']");
                }
                // When the parsed feedback size differs from the block size, blockBuffer is
                // resized to it, so buffering and the size methods count whole feedback units
                // rather than whole cipher blocks.
                if (this.blockSize != feedbackSize) {
                    this.blockBuffer = new byte[feedbackSize];
                }
            } catch (NoSuchAlgorithmException e) {
                throw new NoSuchAlgorithmException("Unsupported mode of operation for the '" + getAlgorithmName() + "' symmetric cipher; found: '" + mode + "'", e);
            }
        }
    }

    @Override
    final void setPadding(String name) throws NoSuchPaddingException {
        // The GCM check reads the mechanism already chosen, so setMode must run before setPadding
        // for GCM to refuse padding.
        boolean isGCMMode = "GCM".equalsIgnoreCase(this.mechanism.getMechanismName());
        if ("NOPADDING".equals(name = name.toUpperCase(Locale.ROOT))) {
            this.padding = null;
        } else if (isGCMMode){
            throw new NoSuchPaddingException("Unsupported padding type for the '" + getAlgorithmName() + "/" + getModeName()  + "' symmetric cipher; found: '" + name +"'; supported: ['NoPadding']");
        } else if ("PKCS5PADDING".equals(name) || ("ISO10126PADDING".equals(name))) {
            this.padding = new Pkcs5PaddingMechanism();
        } else if ("SP80083APADDING".equals(name)) {
            this.padding = new Sp80038aPaddingMechanism();
        } else {
            throw new NoSuchPaddingException("Unsupported padding type for the '" + getAlgorithmName() + "/" + getModeName()  + "' symmetric cipher; found: '" + name + "'; supported: ['ISO10126Padding', 'NoPadding', 'PKCS5Padding', 'Sp80083aPadding']");
        }
    }

    @Override
    final byte[] getIV2() {
        byte[] iv = this.mechanism.getIv();
        // A copy is returned so callers cannot change the IV held by the mechanism; the result is
        // null when the mechanism has none.
        return iv == null ? null : iv.clone();
    }

    @Override
    final int getKeySize(Key key) throws InvalidKeyException {
        // The key is checked as in init, and its bytes go to setKeyMaterial, whose return value is
        // the size reported.
        byte[] keyBytes = getKeyBytes(key);
        return setKeyMaterial(keyBytes);
    }

    /**
     * encrypting is set for ENCRYPT and WRAP, and clear for DECRYPT and UNWRAP. GCM cannot be
     * used with WRAP or UNWRAP. With neither spec nor params, decryption needs a stateless
     * mechanism. With either one, the mechanism must be stateful, and params replace spec when
     * both are given. ivSpec stays null when nothing is supplied.
     */
    @Override
    final void init(int opmode, Key key, AlgorithmParameterSpec spec, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Cleared first so that a non-GCM init keeps no tag length from an earlier GCM setup.
        tagLength =0;
     if((opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE) && (mechanism instanceof GcmBlockMechanism)) {
         throw new IllegalStateException("GCM mode is not supported by key wrap algorithms");
     }
     if ((opmode == Cipher.ENCRYPT_MODE) || (opmode == Cipher.WRAP_MODE)) {
         this.encrypting = true;
     } else {
         this.encrypting = false;
     }
     this.random = random;

     AlgorithmParameterSpec ivSpec = null;
     if ((spec == null) && (params == null)) {
          if (!this.encrypting) {
               checkDecryptParams();
              }
          } else {
             checkNoParameters();
             if (params != null) {
              spec = specFromParameters(params);
         }
     ivSpec = extractIvSpec(spec);
    }
    byte[] keyBytes = getKeyBytes(key);
    setKeyMaterial(keyBytes);
    // Zeroed so that bytes left over from an unfinished earlier operation are dropped.
    this.bufferedLength = 0;
    // The block cipher is set up in the encrypting direction when encrypting or when the mechanism
    // reports isPadded, and in the decrypting direction otherwise.
    initMechanism(this.mechanism.isPadded() || this.encrypting, keyBytes);
    // ivSpec is null here when neither spec nor params was given.
    this.mechanism.initParams(ivSpec, this.encrypting);
    // For GCM the tag buffer is rebuilt at the mechanism's tag length, so tag bytes held from an
    // earlier decryption are discarded, and AAD may be supplied again.
    if ("GCM".equalsIgnoreCase(mechanism.getMechanismName())){
        this.tagLength = ((GcmBlockMechanism) mechanism).getTagLength();
        this.tag = new byte[tagLength];
        this.tagBuffer = ByteBuffer.wrap(tag);
        aadProcessed =false;
     }
    }
    /**
     * Only keys whose format is RAW are accepted, and their encoded bytes are returned.
     */
    private byte[] getKeyBytes(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("The key cannot be null");
        }
        if (!"RAW".equalsIgnoreCase(key.getFormat())) {
            throw new InvalidKeyException("Only keys that exist in 'RAW' format are supported");
        }
        return key.getEncoded();
    }

    @Override
    final int processUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
        int bufCount;
        byte[] inputData = null;
        int InBufferOffset = 0;
        int totalInBufferLength = 0;
        ByteBuffer bb = null;
        // GCM needs the AAD flushed before the first data. The first update therefore passes the
        // partial AAD block still held to finishAad, and from then on AAD is refused.
        if ("GCM".equalsIgnoreCase(this.mechanism.getMechanismName())) {
            if(!aadProcessed) {
                ((GcmBlockMechanism) this.mechanism).finishAad(this.aadBuffer, 0,aadLength);
                aadProcessed = true;
            }
            // when decrypting, the trailing tag-length bytes seen so far are held back in tagBuffer
            if(!encrypting){
                // A null input during GCM decryption produces no output and changes nothing.
                if(in== null){
                    bufCount = 0;
                    return bufCount;
                }              bb = ByteBuffer.wrap(in,inOff,inLen);
                // If the room left in tagBuffer can take the whole input, all of it may still be
                // tag, so nothing is released.
                if (this.tagBuffer.remaining() >= bb.remaining())
                {
                    this.tagBuffer.put(bb); //fill tagBuffer
                    bufCount = 0;
                    return bufCount;
                } else {
                    // Otherwise the data is the input length minus the room left in tagBuffer. For
                    // example, with a 16-byte tag, 10 bytes held (room 6) and 20 input bytes, 14
                    // bytes become data and the last 16 input bytes are held.
                    totalInBufferLength = inLen - this.tagBuffer.remaining();
                    inputData = new byte[totalInBufferLength ];
                    InBufferOffset =0;
                    ByteBuffer dataBuffer = ByteBuffer.wrap(inputData);
                    totalInBufferLength = inputData.length; //new post tag length
                    // the input is shorter than the tag: the oldest held bytes become data
                    if (inLen < this.tagBuffer.capacity())
                    {
                        // Example with a 16-byte tag, 12 bytes held and 10 input bytes: data is 6
                        // bytes. After the rewind, the limit of 6 releases the 6 oldest held
                        // bytes, compact moves the other 6 to the front, and the 10 input bytes
                        // fill the buffer back to 16.
                        int heldLength = this.tagBuffer.position();
                        this.tagBuffer.limit(bb.remaining() - this.tagBuffer.remaining());
                        this.tagBuffer.rewind();
                        dataBuffer.put(this.tagBuffer);
                        this.tagBuffer.limit(heldLength);
                        this.tagBuffer.compact();
                        this.tagBuffer.put(bb);
                    } else
                    {  // all held bytes are data; the last tag-length input bytes are held
                        this.tagBuffer.flip();
                        dataBuffer.put(this.tagBuffer);

                        // The input's limit is pulled in by the tag length so that only the bytes
                        // before the last tag-length ones go to data. It is then restored so those
                        // last bytes can go into tagBuffer.
                        bb.limit(bb.limit() - this.tagBuffer.capacity());
                        dataBuffer.put(bb);
                        bb.limit(bb.limit() + this.tagBuffer.capacity());

                        this.tagBuffer.clear();
                        this.tagBuffer.put(bb);
                    }
               }
            } else  {
                    inputData = new byte[inLen];
                    CryptoUtils.arraycopy(in, inOff, inputData, 0, inputData.length);
                    totalInBufferLength = inputData.length;
                    InBufferOffset = 0;
                }

        } else  {
            // Non-GCM modes, like GCM encryption above, copy the input into a fresh array so that
            // the block loop starts from offset zero of one array.
            inputData = new byte[inLen];
            CryptoUtils.arraycopy(in, inOff, inputData, 0, inputData.length);
            totalInBufferLength = inputData.length;
            InBufferOffset = 0;
        }
            bufCount = 0;
            // For mechanisms without plain update support, encryption first has setCounter write
            // getBlockOffset bytes to the output ahead of the data. Decryption has finalizeLength
            // consume count leading input bytes, and nothing is produced while the mechanism still
            // lacks update support.
            if (!this.mechanism.supportsUpdate()) {
                    if (this.encrypting) {
                    this.mechanism.setCounter(out, outOff);
                    bufCount = this.mechanism.getBlockOffset();
                    outOff += bufCount;
                } else {

                    int count = this.mechanism.finalizeLength(inputData, InBufferOffset, totalInBufferLength);
                    if (!this.mechanism.supportsUpdate()) {
                            return 0;
                        }
                    InBufferOffset += count;
                    totalInBufferLength -= count;
                }
                }
            int fullBlockCount;
            int lastBlockLength = this.blockBuffer.length;
            if (this.bufferedLength != 0) {
                    int length = lastBlockLength - this.bufferedLength;
                    // A buffered partial block is topped up first. If the input cannot fill it, or
                    // fills it exactly during a padded decryption, the bytes are only buffered,
                    // because a padded decryption must keep its last block for processFinal to
                    // strip the padding.
                    if ((length > totalInBufferLength) || ((length == totalInBufferLength) && (!this.encrypting) && (this.padding != null))) {
                        CryptoUtils.arraycopy(inputData, InBufferOffset, this.blockBuffer, this.bufferedLength, totalInBufferLength);
                        this.bufferedLength += totalInBufferLength;
                        fullBlockCount = 0;
                        return 0;
                         }
                    CryptoUtils.arraycopy(inputData, InBufferOffset, this.blockBuffer, this.bufferedLength, length);
                    if (this.encrypting) {
                        this.mechanism.encryptBlock(this.blockBuffer, 0, out, outOff);
               } else {
                        this.mechanism.decryptBlock(this.blockBuffer, 0, out, outOff);
                       }
                    InBufferOffset += length;
                    totalInBufferLength -= length;
                    fullBlockCount = 0;
                    outOff += lastBlockLength;
                    bufCount += lastBlockLength;
                }
            fullBlockCount = totalInBufferLength / lastBlockLength;
            int remainingBytes = totalInBufferLength % lastBlockLength;
            // During a padded decryption where the data ends on a block boundary, the last block
            // is held back rather than decrypted. For example, with 16-byte blocks and 48 bytes,
            // two blocks are decrypted and 16 bytes stay in blockBuffer.
            if ((!this.encrypting) && (this.padding != null) && (remainingBytes == 0) && (fullBlockCount > 0)) {
                fullBlockCount--;
                remainingBytes = lastBlockLength;
                   }
            while (--fullBlockCount >= 0) {
                if (this.encrypting) {
                    this.mechanism.encryptBlock(inputData, InBufferOffset, out, outOff);
                } else {
                    this.mechanism.decryptBlock(inputData, InBufferOffset, out, outOff);
                      }
                InBufferOffset += lastBlockLength;
                // The output offset and count advance only once the mechanism reports its key
                // stream ready; before that, blocks are processed but add nothing to the result.
                if (this.mechanism.isKeyStreamReady()) {
                    outOff += lastBlockLength;
                    bufCount += lastBlockLength;
                   }
            }
            // The remainder (a partial block, or the held-back padded block) is kept for the next
            // update or for processFinal.
            CryptoUtils.arraycopy(inputData, InBufferOffset, this.blockBuffer, 0, remainingBytes);
            this.bufferedLength = remainingBytes;
            return bufCount;
        }

    @Override
    void processInPlaceCore(byte[] aadInput, int aadOffset, int aadLength) {
        if (aadInput == null)
            throw new IllegalArgumentException("null byte array parameter");
        // All AAD must come before the first data update, which sets aadProcessed.
        if (aadProcessed)
            throw new IllegalStateException("updateAAD may not be called after a call to update or doFinal");
        aadProcessed = false; //This will need to be reset at the start of each encryption/decryption
        // AAD goes to the GCM mechanism in whole blocks; the casts mean this works only when the
        // mechanism is GCM.
        int blockSize = this.aadBuffer.length;
        int fullBlockCount;
        int remainingBytes;
        if (this.aadLength != 0) {
                    int length = blockSize - this.aadLength;
                    // Unlike processUpdate, a held AAD block that is filled exactly is sent at
                    // once. For example, with 16-byte blocks, 10 bytes held and 20 new bytes, 6
                    // bytes complete the block, which goes to updateAad, and the other 14 are
                    // kept.
                    if (length <= aadLength) {
                        CryptoUtils.arraycopy(aadInput, aadOffset, this.aadBuffer, this.aadLength, length);
                        ((GcmBlockMechanism) mechanism).updateAad(aadBuffer, 0, blockSize);
                        aadOffset += length;
                        aadLength -= length;
                        fullBlockCount = 0;
                        this.aadLength = 0;
                } else {
                         CryptoUtils.arraycopy(aadInput, aadOffset, this.aadBuffer, this.aadLength, aadLength);
                         this.aadLength +=aadLength;
                        return;
                  }
                }
        fullBlockCount = (aadLength) / blockSize;
        remainingBytes = (aadLength) % blockSize;
        while (--fullBlockCount >= 0){
            ((GcmBlockMechanism) mechanism).updateAad(aadInput, aadOffset, blockSize);
            aadOffset += blockSize;
        }
        // Leftover AAD shorter than a block stays in aadBuffer until the next call or the
        // finishAad call in processUpdate.
        CryptoUtils.arraycopy(aadInput, aadOffset, this.aadBuffer,0, remainingBytes);
        this.aadLength = remainingBytes;
    }

    @Override
    final int getUpdateOutputSize(byte[] in, int inOff, int inLen) {
        // Nothing is predicted until the key stream is ready, matching processUpdate, which adds
        // no output before then.
        if (!this.mechanism.isKeyStreamReady()) {
            return 0;
        }
        int lengthOffset = 0;
        // Mirrors the prefix handling in processUpdate. Encryption adds the getBlockOffset prefix
        // bytes, decryption adjusts by the feedback size minus the block offset, and a negative
        // result means no output yet.
        if (!this.mechanism.supportsUpdate()) {
            if (this.encrypting) {
                    lengthOffset = mechanism.getBlockOffset();
                } else {
                    inLen += mechanism.getFeedbackSize() - mechanism.getBlockOffset();
                    if (inLen < 0) {
                        return 0;
                         }
                    }
                }

        int totalLength = inLen;
                 if ((!this.encrypting) && "GCM".equalsIgnoreCase(this.mechanism.getMechanismName()))
        {
                    int leftOverInTagCapacity = this.tagBuffer.remaining();
                    if(leftOverInTagCapacity >= inLen){
                        totalLength = 0; //all input will be held in tagBuffer
                             } else {
                        totalLength -= leftOverInTagCapacity; //part of the input is held in tagBuffer, the rest is data
                          }
            }
        totalLength += this.bufferedLength;   // total is the new data + buffered
        int leftOver = totalLength % this.blockBuffer.length;
        // During a padded decryption where the total ends on a block boundary, one block is held
        // back. For example, with 16-byte blocks, nothing buffered and 32 input bytes, the result
        // is 16.
        if ((!this.encrypting) && (leftOver == 0) && (this.padding != null) && (inLen != 0)) {
            return totalLength - this.blockBuffer.length;
        }
        // Otherwise only whole blocks are output. For example, encrypting with 5 bytes buffered
        // and 20 new bytes gives 25, leftover 9, so 16 plus any prefix.
        return totalLength - leftOver + lengthOffset;
    }

    @Override
    final int processFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws BadPaddingException {
        // The final input goes through processUpdate first, so only the bytes left in blockBuffer
        // (and, for GCM decryption, the held tag) remain for the steps below.
        int outputLength = processUpdate(in, inOff, inLen, out, outOff);
        try {
            // Final processing runs when there is padding or when the mode accepts a partial last
            // block; otherwise the last update must have used every byte.
            if ((this.padding != null) || (!this.mechanism.isBlockAligned())) {
                boolean keyStreamReady = this.mechanism.isKeyStreamReady();
                if (this.encrypting) {
                    if ((this.padding != null) && (keyStreamReady)) {
                        // The padded block is then treated as a full block of blockBuffer.length
                        // bytes for the final encryption.
                        this.padding.addPadding(this.blockBuffer, this.bufferedLength);
                        this.bufferedLength = this.blockBuffer.length;
                    }
                    this.mechanism.encryptFinal(this.blockBuffer, 0, out, outOff + outputLength, this.bufferedLength);
                    if (keyStreamReady) {
                        outputLength += this.bufferedLength;
                       }
                    // GCM appends the mechanism's tag right after the ciphertext, and the tag
                    // length is added to the result.
                    if ("GCM".equalsIgnoreCase(mechanism.getMechanismName())){

                        byte[] tempTag = ((GcmBlockMechanism) this.mechanism).getTag();
                        System.arraycopy(tempTag,0,out,outOff+outputLength,tempTag.length);
                        outputLength +=  tempTag.length;
                    }
                } else {
                    // For GCM decryption, the bytes held in tagBuffer are given to the mechanism
                    // as the expected tag before the final decryption.
                    if ("GCM".equalsIgnoreCase(this.mechanism.getMechanismName())){
                        ((GcmBlockMechanism) this.mechanism).setTag(tag);
                    }
                    if (this.padding != null) {
                        // processUpdate holds back a full last block during a padded decryption,
                        // so a full block is expected here.
                        if (this.bufferedLength != this.blockBuffer.length) {
                            throw new EntrustLogicError("Final block should not yet have been processed");
                        }
                        // The block is decrypted in place so the padding can be removed before the
                        // plaintext is copied out.
                        this.mechanism.decryptFinal(this.blockBuffer, 0, this.blockBuffer, 0, this.blockBuffer.length);
                        if (keyStreamReady) {
                                int plainLength = this.padding.removePadding(this.blockBuffer);
                                CryptoUtils.arraycopy(this.blockBuffer, 0, out, outOff + outputLength, plainLength);
                                outputLength += plainLength;
                            }
                    } else {
                          this.mechanism.decryptFinal(this.blockBuffer, 0, out, outOff + outputLength, this.bufferedLength);
                          if (keyStreamReady) {
                                outputLength += this.bufferedLength;
                            }
                    }
                }
            } else if (this.bufferedLength != 0) {
                // With no padding and a block-aligned mode, any buffered bytes left here mean the
                // input was not a whole number of blocks.
                throw new EntrustLogicError("Final block should have already been processed");
            }
        } finally {
            // This runs even when an exception is thrown: it resets the mechanism and wipes both
            // buffers, so no data bytes remain and the next operation starts empty.
            this.mechanism.reset();
            SecureUtils.wipe(this.blockBuffer);
            SecureUtils.wipe(this.aadBuffer);
            this.bufferedLength = 0;
            this.aadLength=0;
        }
        return outputLength;
    }

    @Override
    final int getFinalOutputSize(byte[] in, int inOff, int inLen) throws IllegalBlockSizeException, BadPaddingException {
        if (!this.mechanism.isKeyStreamReady()) {
            return 0;
        }
        int lengthOffset = 0;
        if (!this.mechanism.supportsUpdate()) {
            if (this.encrypting) {
                lengthOffset = this.mechanism.getBlockOffset();
            } else {
                inLen += this.mechanism.getFeedbackSize() - this.mechanism.getBlockOffset();
                if (inLen < 0) {
                    return 0;
                }
            }
        }
        int totalLength = inLen + this.bufferedLength;
        int leftOver = totalLength % this.blockBuffer.length;
        // A size is given when the total is a whole number of blocks, when encrypting with
        // padding, or when an unpadded mode accepts a partial block; any other case is a partial
        // final block.
        if ((leftOver == 0) || ((this.encrypting) && (this.padding != null)) || ((!this.mechanism.isBlockAligned()) && (this.padding == null))) {
             if ("GCM".equalsIgnoreCase(this.mechanism.getMechanismName())){

                if (this.encrypting) {
                    return totalLength + lengthOffset + tagLength;
                } else {
                    // For GCM decryption, the input must at least fill the room left in tagBuffer,
                    // and those bytes are not plaintext. For example, a 16-byte tag, an empty
                    // tagBuffer and 40 input bytes give 24.
                    int len = this.tagBuffer.remaining();
                    if (inLen < len) {
                          throw new IllegalBlockSizeException("Not enough data for Authentication Tag");
                           }
                    return totalLength + lengthOffset - len;


                }
            }
            if (this.padding == null) {
                return totalLength + lengthOffset;
            }
            if (this.encrypting) {
                // Padded encryption rounds up to the next block and adds a full block when the
                // total is already aligned. For example, with 16-byte blocks, 20 bytes give 32 and
                // 32 give 48.
                return totalLength + this.blockBuffer.length - leftOver + lengthOffset;
            }
            // A padded decryption of nothing is rejected. Otherwise the result is one less than
            // the total, since the plaintext length is known only once the padding is removed.
            if (totalLength == 0)
                throw new BadPaddingException("Padding was expected but not found");
            return totalLength - 1;
        }
        throw new IllegalBlockSizeException("The total length of the input data processed must be a multiple of the cipher mode block size (" + this.blockBuffer.length + " bytes); final input block was only a partial block containing " + leftOver
                + " bytes");
    }

    /**
     * Parameters given to a stateless mechanism are rejected.
     */
    void checkNoParameters() throws InvalidAlgorithmParameterException {
        if (!this.mechanism.isStateful()) {
            throw new InvalidAlgorithmParameterException("Algorithm parameters are not used with this cipher in '" + this.mechanism.getMechanismName() + "' block mode");
        }
    }

    /**
     * Loads the key into the algorithm and returns the value that getKeySize reports.
     */
    abstract int setKeyMaterial(byte[] key) throws InvalidKeyException;

    /**
     * Prepares the block cipher in the direction given by encrypt.
     */
    abstract void initMechanism(boolean encrypt, byte[] key);

    abstract void encryptBlock(byte[] plainBytes, int inOff, byte[] cipherBytes, int outOff);

    /**
     * One block through the forward cipher, as the feedback mechanisms call it.
     */
    final void encrypt(byte[] in, int inOff, byte[] out, int outOff) {
        encryptBlock(in, inOff, out, outOff);
    }

    abstract void decryptBlock(byte[] cipherBytes, int inOff, byte[] plainBytes, int outOff);

    /**
     * Only IvParameterSpec (or the IV of CAST-128 parameters, as the CAST5 callers give them) is
     * accepted. Any other type becomes InvalidAlgorithmParameterException.
     */
    AlgorithmParameterSpec extractIvSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        byte[] iv = null;
        try {
            iv = (spec instanceof iaik.security.cipher.CAST128ParameterSpec) ? ((iaik.security.cipher.CAST128ParameterSpec) spec).getIV() : ((IvParameterSpec) spec).getIV();
        } catch (ClassCastException e) {
            throw new InvalidAlgorithmParameterException("Only the following types of algorithm parameters are allowed: [" + IvParameterSpec.class.getName() + "]");
        }
        return createIvSpec(iv);
    }

    final IvParameterSpec createIvSpec(byte[] iv) throws InvalidAlgorithmParameterException {
        // The IV must be exactly blockSize bytes; for example, a 12-byte IV with a 16-byte block
        // is rejected.
        if (iv.length != this.blockSize) {
            throw new InvalidAlgorithmParameterException("The size of the provided initialization vector must match the cipher block size; IV size = " + iv.length + ", cipher block size = " + this.blockSize);
        }
        return new IvParameterSpec(iv);
    }

    void checkDecryptParams() throws InvalidAlgorithmParameterException {
        // Decryption without parameters is allowed only for a stateless mechanism, because a
        // stateful one needs parameters to start.
        if (this.mechanism.isStateful()) {
            throw new InvalidAlgorithmParameterException("Algorithm parameters are required during decryption; found: null, supported: [IvParameterSpec]");
        }
    }

    AlgorithmParameterSpec specFromParameters(AlgorithmParameters params) throws InvalidAlgorithmParameterException {
        try {
            // Any failure converting params to IvParameterSpec ends in the same
            // InvalidAlgorithmParameterException.
            return params.getParameterSpec(IvParameterSpec.class);
        } catch (Exception e) {
        }
        throw new InvalidAlgorithmParameterException("The algorithm parameters in opaque representation are not supported; only algorithm parameters that can be converted to the following transparent representations are allowed: [IvParameterSpec]");
    }

    @Override
    AlgorithmParameters engineGetParameters() {
        // Returns null when the mechanism has no parameter spec. Otherwise the spec is wrapped in
        // IV parameters from the named provider, and a missing algorithm, a missing provider or a
        // rejected spec becomes a runtime error.
        AlgorithmParameterSpec spec = this.mechanism.getParameterSpec();
        if (spec != null) {
            AlgorithmParameters params = null;
            try {
                params = AlgorithmParameters.getInstance("IV", "Entrust");
            } catch (NoSuchAlgorithmException e) {
                throw new EntrustProviderTamperedException("AlgorithmParameters", e);
            } catch (NoSuchProviderException e) {
                throw new EntrustProviderMissingException();
            }
            try {
                params.init(spec);
            } catch (InvalidParameterSpecException e) {
                throw new EntrustLogicError(e);
            }
            return params;
        }
        return null;
    }
}
