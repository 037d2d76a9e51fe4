/*
 * Implements ElGamal as a JCE cipher over Diffie-Hellman keys, with PKCS #1 type 02 padding.
 * Initialization takes a public key for encrypt or wrap and a private key for any other mode.
 * Update calls only buffer input; doFinal takes the buffered bytes plus the final input as one
 * block. Encryption turns at most k-11 bytes into 2k bytes (c1 then c2, each k bytes). Decryption
 * splits 2k bytes, recovers the padded block and strips the padding. processBlock wipes the buffer
 * and resets its length after each doFinal, success or failure, so one initialization serves
 * repeated blocks.
 */
package com.solrator.toolkit.security.crypto.elgamal;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

public final class ElGamalCipher extends CipherSpi
{
/**
 * Set by setKey. True selects encryption sizing and encrypt; false selects decryption sizing and
 * decrypt.
 */
private boolean usingPublicKey;

/**
 * Holds bytes from update calls until doFinal. It is sized k for encryption and 2k for decryption,
 * and it only grows across initializations.
 */
private byte[] buffer;
/**
 * Counts every byte passed to update, including bytes not copied because they would overflow, so
 * the total checked in processBlock stays correct.
 */
private int bufferLength;

private SecureRandom random;
private SecureRandom defaultRandom; // Used if 'random' is not set

private BigInteger prime;
private BigInteger generator;
private BigInteger privateValue;
private BigInteger publicValue;

/**
 * k, the byte length of the prime's magnitude, which sets every block size here.
 */
private int modulusSize;

public ElGamalCipher() {}

/**
 * Only "None" is accepted, in any letter case.
 */
protected void engineSetMode(String mode) throws NoSuchAlgorithmException 
{
if("None".equalsIgnoreCase(mode) == false)
{
throw new NoSuchAlgorithmException("Unsupported mode of operation '" + mode + "'; Supported modes of operation ['None']");
}
}

/**
 * Only PKCS1Padding is accepted, in any letter case.
 */
protected void engineSetPadding(String padding) throws NoSuchPaddingException 
{
if("PKCS1PADDING".equalsIgnoreCase(padding) == false)
{
throw new NoSuchPaddingException("Unsupported padding '" + padding + "'; Supported padding types ['PKCS1Padding']");
}
}

protected AlgorithmParameters engineGetParameters() 
{
SecurityEngine.assertCryptoOperationsAllowed();
return null; // No algorithm parameters are needed and thus are not supported
}

protected byte[] engineGetIV() 
{
SecurityEngine.assertCryptoOperationsAllowed();
return null;
}

protected int engineGetBlockSize() 
{
SecurityEngine.assertCryptoOperationsAllowed();
// Zero is the JCE value for a cipher that is not a block cipher.
return 0;
}

protected int engineGetOutputSize(int inputLength) 
{
SecurityEngine.assertCryptoOperationsAllowed();
if(inputLength < 0){throw new IllegalArgumentException("'inputLen' cannot be a negative number");}
return computeOutputSize(inputLength);
}

/**
 * Example with a 1024-bit prime (k = 128): encryption with at most 117 bytes in total reports 256;
 * decryption with exactly 256 reports 117, an upper bound that engineDoFinal trims. Sizes that do
 * not fit return 0 and are rejected later by processBlock.
 */
private int computeOutputSize(int inputLength)
{
int total = inputLength + this.bufferLength;
if(usingPublicKey)
{
if(total <= (modulusSize - 11)){return (modulusSize << 1);}
else{return 0;}
}
else
{
if(total == (modulusSize << 1)){return (modulusSize - 11);}
else{return 0;}
}
}

protected int engineGetKeySize(Key key) throws InvalidKeyException 
{
SecurityEngine.assertCryptoOperationsAllowed();
if(key == null) {throw new InvalidKeyException("The key cannot be null");}
if((key instanceof DHKey) == false)
{
throw new InvalidKeyException("The ElGamal asymmetric cipher only operates with ElGamal (Diffie-Hellman) keys (Expected: instance of" + DHKey.class.getName() + ", Actual: " + key.getClass().getName() + ")");
}

// Reported in bits of p, for example 1024.
return ((DHKey)key).getParams().getP().bitLength();
}

protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException 
{
SecurityEngine.assertCryptoOperationsAllowed();
setKey(opmode, key, random);
}

protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
{
SecurityEngine.assertCryptoOperationsAllowed();
if(params != null){throw new InvalidAlgorithmParameterException("Algorithm parameters are not used with this cipher");}
setKey(opmode, key, random);
}

protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)throws InvalidKeyException, InvalidAlgorithmParameterException
{
SecurityEngine.assertCryptoOperationsAllowed();
if(params != null){throw new InvalidAlgorithmParameterException("Algorithm parameters are not used with this cipher");}
setKey(opmode, key, random);
}

/**
 * ENCRYPT_MODE and WRAP_MODE take the public-key branch; every other opmode is treated as a
 * private-key operation. Each call drops any buffered input and stores random, which may be null,
 * in which case getRandom falls back to a default.
 */
private void setKey(int opmode, Key key, SecureRandom random) throws InvalidKeyException
{
int bufferSize = 0;
if(key == null){throw new InvalidKeyException("The key cannot be null");}
if(opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE)
{
this.usingPublicKey = true;
DHPublicKey pubKey;
try{pubKey = (DHPublicKey)key;}
catch(ClassCastException cce){throw new InvalidKeyException("When initializing for encryption or key-wrapping an ElGamal (Diffie-Hellman) public key is required (Expected: instance of " + DHPublicKey.class.getName() + ", Actual: " + key.getClass().getName() + ")");}

this.prime = pubKey.getParams().getP();
this.modulusSize = CryptoUtils.getMagnitudeSize(this.prime);
this.generator = pubKey.getParams().getG();
this.publicValue = pubKey.getY();

// Fewer than 64 magnitude bytes means p is under 512 bits.
if(this.modulusSize < 64){throw new InvalidKeyException("The prime modulus must be at least 512-bits in length (1024-bits is recommended)");}
// With g = 1, g^k is 1 for every k, so c1 would be constant.
if(this.generator.equals(BigInteger.ONE) == true){throw new InvalidKeyException("The base generator cannot be equal to 1 (message would be encrypted with a predictable value and thus easy to decrypt)");}
// With g = p-1, g^k is only ever 1 or p-1.
if(this.generator.equals(this.prime.subtract(BigInteger.ONE)) == true){throw new InvalidKeyException("The base generator cannot be equal to p - 1 (message would be encrypted with a predictable value and thus easy to decrypt)");}
if(this.generator.signum() == -1){throw new InvalidKeyException("The public value must be a positive integer");}

// Encryption buffers at most k bytes; the tighter k-11 limit is enforced in encrypt.
bufferSize = this.modulusSize;
}
else
{
this.usingPublicKey = false;
DHPrivateKey privKey;
try{privKey = (DHPrivateKey)key;}
catch(ClassCastException cce){throw new InvalidKeyException("When initializing for encryption or key-wrapping an ElGamal (Diffie-Hellman) private key is required (Expected: instance of" + DHPrivateKey.class.getName() + ", Actual: " + key.getClass().getName() + ")");}

this.prime = privKey.getParams().getP();
this.modulusSize = CryptoUtils.getMagnitudeSize(this.prime);
this.generator = privKey.getParams().getG();

this.privateValue = privKey.getX();

if(this.generator.signum() == -1){throw new InvalidKeyException("The private value must be a positive integer");}

// A ciphertext is always exactly 2k bytes.
bufferSize = (this.modulusSize << 1);
}

if(this.prime.signum() == -1){throw new InvalidKeyException("The prime modulus must be a positive integer");}
if(this.generator.signum() == -1){throw new InvalidKeyException("The base generator must be a positive integer");}

if(this.buffer == null || this.buffer.length < bufferSize)
{
this.buffer = new byte[bufferSize];
}

this.bufferLength = 0;
this.random = random;
}

protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength) 
{
SecurityEngine.assertCryptoOperationsAllowed();
bufferInput(input, inputOffset, inputLength);
return null;
}

protected int engineUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) 
{
SecurityEngine.assertCryptoOperationsAllowed();
bufferInput(input, inputOffset, inputLength);
return 0;
}

/**
 * Bytes that would overflow the buffer are dropped but still counted, so the following doFinal
 * fails its size check instead of processing a truncated block.
 */
private void bufferInput(byte[] input, int inputOffset, int inputLength)
{
if((inputLength + this.bufferLength) <= this.buffer.length)
{
CryptoUtils.arraycopy(input, inputOffset, this.buffer, this.bufferLength, inputLength);
}

this.bufferLength += inputLength;
}

protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength) throws BadPaddingException, IllegalBlockSizeException 
{
SecurityEngine.assertCryptoOperationsAllowed();
byte[] output;
int outputLength;
int returnLength;

// Decryption usually returns fewer bytes than the reported bound, so the array is trimmed and the
// longer copy is wiped.
outputLength = computeOutputSize(inputLength);
output = new byte[outputLength];

returnLength = processBlock(input, inputOffset, inputLength, output, 0);
if(outputLength == returnLength) {return output;}

byte[] shortOutput = new byte[returnLength];
CryptoUtils.arraycopy(output, 0, shortOutput, 0, returnLength);
SecureUtils.wipe(output);
return shortOutput;
}

protected int engineDoFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)throws BadPaddingException, IllegalBlockSizeException, ShortBufferException 
{
SecurityEngine.assertCryptoOperationsAllowed();
int outputLength = computeOutputSize(inputLength);
// Space is only checked when a size is known; a 0 means the input does not fit, and processBlock
// then throws.
if(outputLength > 0 && (output == null || outputLength > output.length - outputOffset))
{
throw new ShortBufferException("Output buffer must be (at least) " + outputLength + " bytes long");
}

return processBlock(input, inputOffset, inputLength, output, outputOffset);
}

private int processBlock(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws BadPaddingException, IllegalBlockSizeException
{
try
{
// The buffered bytes plus the final input must fit in the buffer sized for the mode (k or 2k).
if((this.bufferLength + inputLength) > this.buffer.length){throw new IllegalBlockSizeException("Invalid input, the input is too large for the current operation");}
if(this.usingPublicKey)
{
// With nothing buffered, the caller's array is used directly and no copy is made.
if(this.bufferLength == 0)
{
return encrypt(input, inputOffset, inputLength, output, outputOffset);
}
else
{
CryptoUtils.arraycopy(input, inputOffset, buffer, this.bufferLength, inputLength);
return encrypt(buffer, 0, (this.bufferLength + inputLength), output, outputOffset);
}
}
else
{
if(this.bufferLength == 0)
{
return decrypt(input, inputOffset, inputLength, output, outputOffset);
}
else
{
CryptoUtils.arraycopy(input, inputOffset, buffer, this.bufferLength, inputLength);
return decrypt(buffer, 0, (this.bufferLength + inputLength), output, outputOffset);
}
}
}
finally
{
// Runs on success and on failure, so leftover input never joins the next block.
SecureUtils.wipe(buffer);
this.bufferLength = 0;
}
}

/**
 * Encrypts the key's encoded form as one block, so the encoding must fit in k-11 bytes. Only
 * decrypt throws BadPaddingException, so its appearance here is reported as a logic error.
 */
protected byte[] engineWrap(Key key) throws InvalidKeyException 
{
byte [] encodedKey;
if(key == null){throw new IllegalArgumentException("'key' cannot be null");}
try{encodedKey = key.getEncoded();}
catch(Exception e){throw new InvalidKeyException("Unable to convert the key being wrapped to encoded representation",e);}
if(encodedKey == null){throw new InvalidKeyException("Unable to convert the key being wrapped to encoded representation");}

try
{
return engineDoFinal(encodedKey, 0, encodedKey.length);
}
catch(BadPaddingException bpe)
{
throw new EntrustLogicError("During key wrapping a padding problem occurred that should not have", bpe);
}
catch(IllegalBlockSizeException ibse)
{
throw new InvalidKeyException("The key being wrapped is too large; it cannot be wrapped using the " +
                              "key that the cipher was initialized with, a larger (stronger) " +
                              "wrapping key is required", ibse);
}
}

/**
 * Decrypts the block, then rebuilds a key: SECRET_KEY becomes a SecretKeySpec; PRIVATE_KEY and
 * PUBLIC_KEY go through the KeyFactory for wrappedAlgorithm as PKCS#8 or X.509 encodings; any
 * other type is rejected.
 */
protected Key engineUnwrap(byte[] wrappedKey, String wrappedAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
{
byte[] unwrappedKey = null;
PKCS8EncodedKeySpec pkcs8KeySpec;
X509EncodedKeySpec x509KeySpec;
SecretKeySpec secretKeySpec;
KeyFactory keyFactory;
Key key = null;

if(wrappedKey == null){throw new IllegalArgumentException("'wrappedKey' cannot be null");}
if(wrappedAlgorithm == null){throw new IllegalArgumentException("'wrappedKeyAlgorithm' cannot be null");}

try{unwrappedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);}
catch(GeneralSecurityException gse)
{
throw new InvalidKeyException("The wrapped key could not be unwrapped; it does not represent a valid wrapped key (encrypted key)", gse);
}

if(wrappedKeyType == Cipher.SECRET_KEY) 
{
secretKeySpec = new SecretKeySpec(unwrappedKey, wrappedAlgorithm);                
key = secretKeySpec;
} 
else 
{
keyFactory = SecureUtils.getKeyFactory(wrappedAlgorithm); 
try
{
if(wrappedKeyType == Cipher.PRIVATE_KEY) 
{
pkcs8KeySpec = new PKCS8EncodedKeySpec(unwrappedKey);
key = keyFactory.generatePrivate(pkcs8KeySpec);
} 
else if(wrappedKeyType == Cipher.PUBLIC_KEY) 
{
x509KeySpec = new X509EncodedKeySpec(unwrappedKey);
key = keyFactory.generatePublic(x509KeySpec);
} 
else 
{
throw new InvalidKeySpecException("Unknown encoded key format: " + wrappedKeyType);
}
}
catch(InvalidKeySpecException ikse){throw new InvalidKeyException("The unwrapped key does not represent a known encoded key format", ikse);}
}

return key;
}

/**
 * Prefers the random given at initialization; otherwise it fetches the default instance once and
 * keeps it for later operations.
 */
private SecureRandom getRandom()
{
if(this.random != null){return this.random;}
if(this.defaultRandom == null)
{
this.defaultRandom = Entrust.getDefaultSecureRandomInstance();
}

return this.defaultRandom;
}

/**
 * Builds the block 0x00 || 0x02 || nonzero random padding || 0x00 || message of k bytes as the
 * integer m. It then picks a random k in [1, p-2] for which neither g^k nor y^k is 1, and writes
 * c1 = g^k mod p and c2 = y^k·m mod p, each right-aligned in a k-byte half.
 */
private int encrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IllegalBlockSizeException
{
BigInteger c1; 
BigInteger c2;
BigInteger k;
BigInteger gk;
BigInteger yk;
int partialMessageLength;
int padEnd;
byte[] paddedInput;
byte[] oneByte = new byte[1];
byte[] partialMessageBytes;
BigInteger message;
int shiftBy;

// The 11 bytes cover the two header bytes, at least eight padding bytes and the separator. For k =
// 128 the most plaintext is 117 bytes.
if(inputLength > (this.modulusSize - 11)){throw new IllegalBlockSizeException("Invalid plaintext, the plaintext is too large; for ElGamal encryption, the input cannot be consist of more than k-11 bytes (where k is the length of the prime modulus in bytes)");}

paddedInput = new byte[this.modulusSize];
// padEnd is the index of the zero separator. Example: k = 128 and 100 input bytes give padEnd =
// 27, padding at indexes 2 to 26 (25 bytes) and the message at 28 to 127. The input limit keeps
// padEnd at 10 or more, so there are always at least eight padding bytes.
padEnd = (this.modulusSize - 1) - inputLength;
try
{
// Index 0 stays zero from allocation, so m is below 2^(8(k-1)), which is at most p because p's
// magnitude fills k bytes.
paddedInput[1] = 0x02;

SecureRandom random = getRandom();
for(int i = 2; i < padEnd; i++)
{
random.nextBytes(oneByte);
// A zero byte is redrawn by repeating the index, so no padding byte can be mistaken for the
// separator during decryption.
if(oneByte[0] != 0){paddedInput[i] = oneByte[0];}
else{i--;}
}

CryptoUtils.arraycopy(input, inputOffset, paddedInput, padEnd + 1, inputLength);
message = new BigInteger(1, paddedInput);
}
finally
{
oneByte[0] = 0;
SecureUtils.wipe(paddedInput);
}

BigInteger pMinus1 = this.prime.subtract(BigInteger.ONE);
while(true)
{
// The draw has as many bits as p; zero and values of p-1 or more are redrawn, leaving k in [1,
// p-2].
k = new BigInteger(this.prime.bitLength(), getRandom());
if(k.equals(BigInteger.ZERO) == false && 
k.compareTo(pMinus1) < 0) 
{
gk = this.generator.modPow(k, this.prime);
// Either power being 1 is redrawn; a y^k of 1 would make c2 equal the padded message.
if(gk.equals(BigInteger.ONE)){continue;}
yk = this.publicValue.modPow(k, this.prime);
if(yk.equals(BigInteger.ONE)){continue;}
break;
}
}

c1 = gk; 
c2 = yk.multiply(message).mod(this.prime);

// Zeroing the whole 2k-byte region first left-pads any value shorter than k bytes.
Arrays.fill(output, outputOffset, outputOffset + (this.modulusSize << 1), (byte)0);
shiftBy = this.modulusSize; 
partialMessageLength = CryptoUtils.getMagnitudeSize(c1);
partialMessageBytes = c1.toByteArray();
// Copies the last partialMessageLength bytes of toByteArray so that c1 ends at the end of the
// first half.
CryptoUtils.arraycopy(partialMessageBytes,(partialMessageBytes.length-partialMessageLength), output, (shiftBy-partialMessageLength)+outputOffset,partialMessageLength);
SecureUtils.wipe(partialMessageBytes);

shiftBy = this.modulusSize;
partialMessageLength = CryptoUtils.getMagnitudeSize(c2);                
partialMessageBytes = c2.toByteArray();
// c2 ends at the end of the second half, at offset 2k minus its length.
CryptoUtils.arraycopy(partialMessageBytes,(partialMessageBytes.length-partialMessageLength) ,
                      output, (shiftBy+shiftBy-partialMessageLength)+outputOffset,partialMessageLength); 
SecureUtils.wipe(partialMessageBytes);

return (this.modulusSize << 1);
} 

/**
 * Splits the input into c1 and c2 of k bytes each and computes c1^(-x) mod p. BigInteger.modPow
 * with a negative exponent inverts c1^x modulo p. The message is recovered as that value times c2
 * mod p and then checked against the type 02 layout.
 */
private int decrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IllegalBlockSizeException, BadPaddingException
{
BigInteger c1;
BigInteger c2;
BigInteger ci1;
BigInteger message;
byte[] partialMessageBytes;
byte[] magnitude;
int magnitudeLength;
int plaintextLength;

if(inputLength != (this.modulusSize << 1))
{
throw new IllegalBlockSizeException("Invalid ciphertext, the ciphertext is not the correct size; for ElGamal decryption, the input must be exactly 2k bytes in length (where k is the length of the prime modulus in bytes)");
}

partialMessageBytes = new byte[this.modulusSize];
CryptoUtils.arraycopy(input, inputOffset, partialMessageBytes, 0, this.modulusSize);
c1 = new BigInteger(1, partialMessageBytes);
CryptoUtils.arraycopy(input, inputOffset + this.modulusSize, partialMessageBytes, 0, this.modulusSize);
c2 = new BigInteger(1, partialMessageBytes);

ci1 = c1.modPow(this.privateValue.negate(), this.prime);
// Both values are reported with the same padding exception as the later checks, so every failure
// looks the same to the caller.
if(ci1.equals(BigInteger.ONE) || ci1.equals(this.prime.subtract(BigInteger.ONE))){throw new BadPaddingException("Invalid PKCS-1 block type 02 padding");}
message = ci1.multiply(c2).mod(this.prime);

// As an integer, the block's leading 0x00 disappears, so a valid block has k-1 magnitude bytes
// starting with 0x02.
magnitude = CryptoUtils.getMagnitude(message);
magnitudeLength = magnitude.length;
try
{
if(magnitudeLength == this.modulusSize){throw new BadPaddingException("Invalid PKCS-1 block type 02 padding");}
if(magnitudeLength < (this.modulusSize - 1)){throw new BadPaddingException("Invalid PKCS-1 block type 02 padding");}
if(magnitude[0] != 2){throw new BadPaddingException("Invalid PKCS-1 block type 02 padding");}
int i;
// Indexes 1 to 8 are the minimum eight padding bytes and must all be nonzero.
for(i = 1; i < 9; i++){if(magnitude[i] == 0){throw new BadPaddingException("Invalid PKCS-1 block type 02 padding");}}
// Stops just past the first zero separator. If there is none, i ends at magnitudeLength, and the
// check below sees the nonzero last byte.
for(; i < magnitudeLength; i++){if(magnitude[i] == 0){i++;break;}}
if(magnitude[i - 1] != 0){throw new BadPaddingException("Invalid PKCS-1 block type 02 padding");}
// Example: k = 128, 127 magnitude bytes and a separator at index 26 give i = 27 and a 100-byte
// plaintext.
plaintextLength = (magnitudeLength - i);
CryptoUtils.arraycopy(magnitude, i, output, outputOffset, plaintextLength);
}
finally
{
// The recovered block holds plaintext, so it is wiped once copied out.
SecureUtils.wipe(magnitude);
}

return plaintextLength;
}    

}
