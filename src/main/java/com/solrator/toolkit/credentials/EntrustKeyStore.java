package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import java.security.KeyStore;

/**
 * An <code>EntrustKeyStore</code> represents a <code>User</code> with a
 * Entrust Default Credential.  Instances of <code>EntrustKeyStore</code>
 * allow access to the <code>User</code>'s <code>PrivateKey</code>s
 * and <code>Certificate</code>s for use in cryptographic operations.
 *
*/

public class EntrustKeyStore extends KeyStore {


  /** Returns a CollectionCS stored by the EntrustKeyStore.
   *
   * @return  CollectionCS
   * @exception UserNotLoggedInException
   */

  public CollectionCS getCertStore() throws UserNotLoggedInException {

    // Delegates to the user; throws UserNotLoggedInException when the user is not logged in.
    return user.getCertificateStore();
  }

  /**
   * Returns the user this key store represents.
   */
  public User getUser() {
    return user;
  }

  /**
   * Read only by getCertStore(); key and certificate access goes through the SPI.
   */
  private User user = null;

  /**
   * The alias of the encryption key pair.
   */

  public static final String ENCRYPTION_KEY_PAIR_JTK_VERSION_6 = "encryption";


  /**
   * The alias of the signing key pair.
   */

  public static final String SIGNING_KEY_PAIR_JTK_VERSION_6 = "signing";


  /**
   * The alias of the certificate authority certificate.
   */

  public static final String CA_CERTIFICATE = "CA";


  /**
   * The alias of the encryption certificate.
   */

  public static final String ENCRYPTION_CERTIFICATE = "encryptionCertificate";


  /**
   * The alias of the verification certificate.
   */

  public static final String VERIFICATION_CERTIFICATE = "verificationCertificate";


  /**
   * The alias of the decryption key.
   */

  public static final String DECRYPTION_KEY = "decryptionKey";


  /**
   * The alias of the signing key.
   */

  public static final String SIGNING_KEY = "signingKey";



  /**
   * Constructs an <code>EntrustKeyStore</code> object from the underlying
   * implementation.  The implementation is provided by the SPI.
   *
   * @param user                    <code>User</code> that requested the <code>EntrustKeyStore</code>.
   * @param keyProtectionRequested  boolean value indicating whether default KeyProtectionParameters should be used when manipulating PrivateKeys
   */

  public EntrustKeyStore(User user, boolean keyProtectionRequested) {

    // Like any java.security.KeyStore, this must still be loaded with load() before most methods
    // work, or they throw KeyStoreException.
    super(new EntrustKeyStoreSpi(user,keyProtectionRequested), new Entrust(),"EntrustKeyStore" );
    // Assigned after super(), as Java requires; the SPI has already received the same User
    // directly.
    this.user = user;
  }


}
