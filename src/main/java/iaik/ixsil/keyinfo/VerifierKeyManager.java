package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.KeyManagerException;

import java.security.Key;

import org.w3c.dom.Element;

/**
 * Interface for a VerifierKeyManager.
 * VerifierKeyManager objects contain possibly more than one KeyProvider.
 * In verification operations the VerifierKeyManager provides only the
 * relevant KeyProvider using setKeyInfo().
 */
public interface VerifierKeyManager {

  /**
   * Sets KeyInfo object as specified in the XML-DSIG Core
   * to provide the correct KeyProvider
   * according to the <O>KeyProviderInterface</O>'s given within this
   * VerifierKeyManager.
   *
   * @param keyInfo
   *          whole KeyInfo object
   * @throws KeyManagerException
   */
  public abstract void setKeyInfo(Element keyInfo) throws KeyManagerException;

  /**
   * Returns final Verifier Key
   * according to the <O>KeyProviderInterface</O>s available in this
   * VerifierKeyManager.
   * @return Key
   * @throws KeyManagerException
   */
  public abstract Key getVerifierKey() throws KeyManagerException;

  /**
   * Returns id for this VerifierKeyManager.
   * Interface application might use this
   * ID for differentiating between multiple VerifierKeyManagers.
   *
   * @return id for this VerifierKeyManager.
   */
  public abstract String getId();

  /**
   * Returns KeyProviderInterface's encapsulated in this VerifierKeyManager.
   *
   * @return KeyProviderInterface[]
   */
  public abstract KeyProviderInterface[] getKeyProviders();

  /**
   * Returns KeyProviderInterface used to retrieve the Verifier Key.
   *
   * @return KeyProviderInterface
   */
  public abstract KeyProviderInterface getKeyProvider();
}
