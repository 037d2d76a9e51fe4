package com.solrator.toolkit.roaming.speke;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.security.dh.DHKeyAgreement;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Each side raises the peer's public value Q to its own private R modulo p.
 */
public class SPEKEKeyAgreement
    extends DHKeyAgreement
  {

  private SPEKEPrivateKey privateKey;
  private BigInteger s, p;
  private byte[] sharedSecret;

  /**
   *  Initializes this key agreement with given key and source of randomness. The given key has to contain the required 
   * SPEKE parameters. If it does not, an <code>InvalidKeyException</code> is thrown.
   *
   * @param  key  The party's private information.
   * @param  random  The source of randomness - not used!
   *
   * @exception  InvalidKeyException
   */
  @Override
  public void engineInit( Key key, SecureRandom random ) throws InvalidKeyException
    {
    // Only a SPEKE private key carries p and s; the random source is ignored.
    if ( key instanceof SPEKEPrivateKey )
      {
      privateKey = (SPEKEPrivateKey) key;

      // now get the SPEKE parameters
      p = privateKey.getParams().getP();
      s = privateKey.getParams().getS();
      }
    else
      {
      throw new InvalidKeyException ( "Only SPEKE private key allowed" );
      }
    }


  /**
   * Initializes this key agreement with given key and SPEKE parameters. The given key is required to be a SPEKE
   * private key and the parameters are required to be SPEKE parameters. If not, an <code>InvalidKeyException</code>
   * is thrown.
   *
   * @param  key  The party's private information.
   * @param  params  The speke parameters.
   * @param  random  The source of randomness - not used!
   *
   * @exception  InvalidKeyException
   */
  @Override
  public void engineInit( Key key, AlgorithmParameterSpec params, SecureRandom random ) throws InvalidKeyException
    {
    if ( !(key instanceof SPEKEPrivateKey) )
      {
      throw new InvalidKeyException ( "Only SPEKE private key allowed" );
      }

    if ( !(params instanceof SPEKEParameterSpec) )
      {
      throw new InvalidKeyException ( "Only SPEKE parameters allowed" );
      }

    privateKey = (SPEKEPrivateKey) key;

    // now get the SPEKE parameters
    p = ((SPEKEParameterSpec) params).getP();
    // p and s come from params, not from the key's parameters; doPhase compares the peer's values
    // against these.
    s = ((SPEKEParameterSpec) params).getS();
    }


  /**
   * Executes the next phase of this key agreement with the given key that has (or is) to be received from the other
   * party. The given key is required to be an SPEKE public key whose parameters match those of this key agreement.
   * If it does not match the parameters or if it is not an SPEKE public key, an <code>InvalidKeyException</code> is
   * thrown. Note, that this method must be called at least once.
   *
   * @param  key  The key for this phase.
   * @param  lastPhase  Flag which indicates whether or not this is the last phase of this key agreement.
   * @return   <code>null</code> for the last phase, otherwise the calculated public key
   * 
   * @exception  InvalidKeyException
   * @exception  SecurityException 
   */
  @Override
  public Key engineDoPhase( Key key, boolean lastPhase ) throws InvalidKeyException, SecurityException
    {
    SecurityEngine.assertCryptoOperationsAllowed();

    if ( key instanceof SPEKEPublicKey )
      {
      SPEKEPublicKey spekeKey = (SPEKEPublicKey) key;
      SPEKEParameterSpec spekeParams = spekeKey.getParams();

      // p and s are set only by engineInit, so an init must come before any phase.
      if (p.equals(spekeParams.getP()) && s.equals(spekeParams.getS())) {
        // the other party's public value Q has to satisfy 1 < Q < p - 1
        BigInteger Q = spekeKey.getQ();
        // Rejecting 0, 1, p-1 and anything at or above p keeps the result from collapsing to 1 or
        // p-1, whatever the private exponent.
        if (Q == null || Q.compareTo(BigInteger.ONE) <= 0 || Q.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
          throw new InvalidKeyException("SPEKE public value out of range.");
        }
        //public value D (aka Q) mod p
        BigInteger D = Q.modPow(privateKey.getR(), p); //R is empheral
        if (lastPhase){
          // pad or truncate the secret to exactly SPEKEParameterSpec.d bytes
          sharedSecret = D.toByteArray();
          int d = Math.max(SPEKEParameterSpec.d, (p.bitLength() + 7) / 8);
          // Shorter encodings get leading zero bytes; with a d of 4, bytes 0A 0B 0C become 00 0A
          // 0B 0C.
          if (sharedSecret.length < d) {
            byte[] secret = new byte[d];
            System.arraycopy(sharedSecret, 0, secret, d - sharedSecret.length, sharedSecret.length);
            sharedSecret = secret;
          } else if (sharedSecret.length > d) {
            byte[] secret = new byte[d];
            // Longer encodings keep their last d bytes, dropping leading bytes such as the zero
            // sign byte that toByteArray adds when the top bit is set.
            System.arraycopy(sharedSecret, sharedSecret.length - secret.length, secret, 0, secret.length);
            sharedSecret = secret;
          }
          return null;
        } else {
          // A non-final phase returns the intermediate value with the private key's own
          // parameters, which can differ from those given to the three-argument init.
          return new SPEKEPublicKey(D, privateKey.getParams());
        }
      } else {
        throw new InvalidKeyException("SPEKE parameters are not equal.");
      }
    } else
      {
      throw new InvalidKeyException ( "SPEKE public key needed." );
      }
    }


  /**
   *  Returns the shared secret computed in the last phase. The secret is always of the size
   * <code>SPEKEParameterSpec.d</code> bytes.
   *
   * @return  the shared secret.
   *
   * @exception  SecurityException
   */
  @Override
  public byte[] engineGenerateSecret() throws SecurityException
    {
    SecurityEngine.assertCryptoOperationsAllowed();

    // Null until a last phase has run; the stored array itself is returned, so a caller that
    // changes it changes the kept secret.
    return sharedSecret;
    }

  }
