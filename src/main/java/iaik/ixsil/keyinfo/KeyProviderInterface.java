package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.KeyProviderException;

import java.security.Key;

import org.w3c.dom.Element;

/**
 * Interface to be implemented by a KeyProvider.
 * KeyProviders represent methods on how to establish a process
 * specific trust relationship between signer and verifier.
 * They could, for example, represent the DSIG KeyInfo element.
 */
public interface KeyProviderInterface {

  /**
   * Returns verifier key for signature verification
   * where selection of the verifier key depends on
   * the underlying KeyProvider implementation technique.
   * 
   * @return Verifier key.
   * @throws KeyProviderException
   */
  public Key getVerifierKey() throws KeyProviderException;

  /**
   * Returns array of sub-Elements suitable for
   * assignment to a Signature KeyInfo structure.
   * 
   * @return Element[]
   * @throws KeyProviderException
   */
  public Element[] getKeyInfoSubelements() throws KeyProviderException;

  /**
   * Sets specific key information using sub-Elements of
   * a DOM Element conforming to a Signature KeyInfo structure.
   *
   * @param subElements
   *            sub-Elements of a KeyInfo structure.
   * @throws KeyProviderException
   */
  public void setKeyInfoSubelements(Element[] subElements)
      throws KeyProviderException;
}
