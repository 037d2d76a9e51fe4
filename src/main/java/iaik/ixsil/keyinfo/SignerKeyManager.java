package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.KeyManagerException;

import org.w3c.dom.Element;

/**
 * Interface for a SignerKeyManager.
 * SignerKeyManager objects contain possibly more than one KeyProvider.
 * In signing operations the SignerKeyManager provides means to
 * encapsulate the KeyInfo element as specified in the XML-DSIG Core.
 */
public interface SignerKeyManager {

  /**
   * Returns KeyInfo element as specified in the XML-DSIG Core
   * according to the <O>KeyProviderInterface</O>'s given within this
   * SignerKeyManager.
   *
   * @return Element
   * @throws KeyManagerException
   */
  public abstract Element getKeyInfo() throws KeyManagerException;

  /**
   * Returns id for this SignerKeyManager.
   * Interface application might use this
   * ID for differentiating between multiple SignerKeyManagers.
   *
   * @return id for this SignerKeyManager.
   */
  public abstract String getId();

  /**
   * Returns KeyProviderInterface's encapsulated in this SignerKeyManager.
   *
   * @return KeyProviderInterface[]
   */
  public abstract KeyProviderInterface[] getKeyProviders();
}
