package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

import org.w3c.dom.NodeList;

/**
 * This class represents an abstract model of a <code>Transform</code> XML
 * signature element.
 */
public abstract class Transform extends Algorithm {

  /**
   * A <code>URI</code> specifying an input resource.
   */
  protected URI inputURI_;

  /**
   * The input node set of the transform.
   */
  protected NodeList inputNodeSet_;

  /**
   * The input stream for the transform.
   */
  protected InputStream inputOctetStream_;

  /**
   * Sets the octets represented by this <code>URI</code> or the node-set
   * retrieved from the document specified by this <code>URI</code>.
   *
   * @param input the node set that serves as input for the transform
   * @param inputURI the URI specifying the node set
   */
  public void setInput(NodeList input, URI inputURI) {

    Utils.checkArgForNull(input, "input");
    inputNodeSet_     = input;
    inputURI_         = inputURI;
  }

  /**
   * Sets the octets represented by the <code>URI</code> specified by this
   * <code>Reference</code> object or the node-set retrieved from the document
   * specified by this <code>URI</code>.
   *
   * @param input the octet stream serving as input for the transform
   * @param inputURI the URI specifying the node set
   */
  public void setInput(InputStream input, URI inputURI) {

    Utils.checkArgForNull(input, "input");
    inputOctetStream_ = input;
    inputURI_ = inputURI;
  }

  /**
   * Performs the transformation.
   *
   * @return an <code>InputStream</code> or <code>Document</code> object
   *         (depending on the algorithm, see the algorithm descriptions for
   *         detailed information)
   * @throws AlgorithmException if the transformation fails
   */
  public abstract Object transform() throws AlgorithmException;
}
