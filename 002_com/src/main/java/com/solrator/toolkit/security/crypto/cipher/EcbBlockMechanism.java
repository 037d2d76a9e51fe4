/*
 * ECB mode hands each block straight to the cipher's own encryptBlock or decryptBlock, with no IV
 * and no chaining between blocks, so equal input blocks give equal output blocks.
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class EcbBlockMechanism extends DirectBlockMechanism {

  EcbBlockMechanism(SymmetricBlockCipher cipher) {
    super(cipher);
  }

  @Override
  String getModeName() {
    return "ECB";
  }

  @Override
  void encryptBlock(byte block[],int blockStart,byte result[],int resultStart) {
    cipher.encryptBlock(block, blockStart, result, resultStart);
    }

  @Override
  void decryptBlock(byte block[],int blockStart,byte result[],int resultStart) {
    cipher.decryptBlock(block, blockStart, result, resultStart);
    }
}
