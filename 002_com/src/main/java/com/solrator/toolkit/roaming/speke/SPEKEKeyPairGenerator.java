package com.solrator.toolkit.roaming.speke;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

public class SPEKEKeyPairGenerator
    extends KeyPairGenerator
  {
  private BigInteger s, p;
  /**
   * R always has exactly this many bits, so maxSizeBytes is 25.
   */
  private final int privateKeyBits = 200;
  private final int maxSizeBytes = (privateKeyBits / 8); // k in bytes
  private SecureRandom random;
  private KeyPair verificationPair = null;


  /**
   *  Constructs a SPEKE key pair generator.
   */
  public SPEKEKeyPairGenerator()
    {
    super( "SPEKE" );
    }


  /**
   *  Initializes this key pair generator with given SPEKE parameters.
   *
   * @param  spec  The SPEKE parameter specification.
   * @exception  InvalidParameterException 
   */
  @Override
  public void initialize( AlgorithmParameterSpec spec ) throws InvalidParameterException
    {

    SPEKEParameterSpec specS;
    try
      {
      specS = (SPEKEParameterSpec) spec;
      }
    catch ( ClassCastException ex )
      {
      throw new InvalidParameterException ( "Unsupported SPEKE key generation parameter specification;" +
          " This SPEKE key generation algorithm implementation only supports" +
          " the following SPEKE key generation parameter specifications:" +
          " ['" + SPEKEParameterSpec.class.getName() + "'], found: '" +
          spec.getClass().getName() + "'" );
      }

    // A 200-bit S with its top bit set encodes as 26 bytes because toByteArray adds a zero sign
    // byte, hence the allowance of one over 25.
    if ( specS.getS().toByteArray().length > (maxSizeBytes+1) ) // + 1 as may be 1 longer than max size
      {
    	throw new InvalidParameterException("Invalid byte size of parameter S: " + specS.getS().toByteArray().length);
      }
    else
      {
    	s = specS.getS();
    	p = specS.getP();
    	// Clearing the reference pair makes the next consistency test start again with the new p
    	// and s.
    	verificationPair = null;
      }
    }


  /*
   *  Initializes this key pair generator with the given source of randomness. The key size is ignored.
   *
   * @param  keysize  The size of the key - not used.
   * @param  random  The source of randomness.
   */
  @Override
  public void initialize( int keySize, SecureRandom random )
    {
    this.random = random;

    // A new random source also restarts the consistency test pairing.
    verificationPair = null;

  }


  /**
   * Generates a key pair using the previously initialized parameters.
   *
   * @return the generated key pair
   *
   * @exception  InvalidParameterException if the parameters have not been set
   * @exception  SecurityException 
   */
  @Override
  public KeyPair generateKeyPair() throws InvalidParameterException
    {
    SecurityEngine.assertCryptoOperationsAllowed();

    if ( random == null )
    {
      random = Entrust.getDefaultSecureRandomInstance();
    }
    KeyPair result = null;
    SPEKEPrivateKey privateKey;

    if ((p != null) && (s != null)) {
      SPEKEParameterSpec speckParams = new SPEKEParameterSpec(p, s);

      BigInteger R;
      do
        {
            // new BigInteger(200, random) is uniform below 2^200; requiring a bit length of 200
            // keeps only values with the top bit set, so about half the draws are rejected.
            R = new BigInteger(privateKeyBits, this.random);
        }
      while (R.bitLength() != privateKeyBits); // Ensure private key 'R' has size of 'privateKeyBits'.

      privateKey = new SPEKEPrivateKey(R, speckParams);
      // The public value is Q = s^R mod p.
      BigInteger Q = s.modPow(R, p);

      SPEKEPublicKey publicKey = new SPEKEPublicKey(Q, speckParams);

      result = new KeyPair(publicKey, privateKey);

      if ( (SecurityEngine.isInFIPSMode()) || // if in FIPS mode
           (SecurityEngine.getState() == 1) ) // or in test mode
        {
        // perform a pair-wise consistency test - for a PCT of key establishment scheme
        if ( verificationPair == null ) // if the verification pair does not exist yet
          {
          verificationPair = result;
          // The first pair made in FIPS or test mode is kept only as a reference and never
          // returned. The recursive call finds verificationPair set, so it recurses at most once,
          // and every later pair is tested against that reference.
          return generateKeyPair(); // generate the new key pair to be checked
          }
        runPairwiseConsistencyTest( result );
        }
      return result;
      }
    else
      throw new InvalidParameterException("Null parameters");

    }

  /**
   * Runs the agreement both ways, new private with reference public and reference private with new
   * public; the two secrets must be equal or the engine is put into an error state.
   */
  private void runPairwiseConsistencyTest(KeyPair keyPair) {
    KeyAgreement aliceKeyAgreement = null;
    try {
      aliceKeyAgreement = KeyAgreement.getInstance("SPEKE", "Entrust");
    } catch (GeneralSecurityException e) {
      SecurityEngine.setErrorState(
          "Unable to perform DH pair-wise consistency test - please ensure all required Providers are registered:" +
          e.toString());
      return;
    }

    byte[] AliceKA_secret1 = null;
    byte[] AliceKA_secret2 = null;
    try {
      SPEKEParameterSpec speppp = new SPEKEParameterSpec(p,s);
      aliceKeyAgreement.init(keyPair.getPrivate(), speppp);
      aliceKeyAgreement.doPhase(verificationPair.getPublic(), true);
      AliceKA_secret1 = aliceKeyAgreement.generateSecret();
      aliceKeyAgreement.init(verificationPair.getPrivate(), speppp);
      aliceKeyAgreement.doPhase(keyPair.getPublic(), true);
      AliceKA_secret2 = aliceKeyAgreement.generateSecret();
    } catch (GeneralSecurityException e) {
      SecurityEngine.setErrorState("SPEKE pair-wise consistency test failed: error occurred during key agreement operation: " + e.toString());
    }
    if (!(Arrays.equals(AliceKA_secret1, AliceKA_secret2))) {
      SecurityEngine.setErrorState("SPEKE pair-wise consistency test failed");
    }
  }
}
