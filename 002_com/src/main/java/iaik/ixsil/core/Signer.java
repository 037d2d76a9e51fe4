package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.SignerException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class Signer works as an XML Signature generator.
 * It creates the Signature element, either as root of a new signature document or inserted into an existing
 * document at a given position, and provides methods to create manifests and signature properties
 * within the signature document.
 */

public class Signer extends SignatureHandler
{


  // // XML Signature data

  /**
   * Signature data structure that is maintained by this.
   */
  protected SignerSignature signature_;


  // constructors / destructors

  /**
   * Creates a new signature document whose root element is an empty Signature element.
   */
  public Signer(URI resourceURI) throws SignatureHandlerException
  {
    super(resourceURI);  // call super constructor
    useCase_ = true;

    try {
      Element signatureStructure =
        signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
      		                              IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
        		                            + "Signature");
      // declare the XML Signature namespace prefix
      String XMLPrefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
      // The prefix property is expected to end in its separator: "dsig:" gives the declaration
      // xmlns:dsig, and an empty prefix declares the default namespace with xmlns.
      signatureStructure.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                        ("".equals(XMLPrefix)) ? "xmlns" : "xmlns:" +
                                        XMLPrefix.substring(0, XMLPrefix.length() - 1),
                                        "http://www.w3.org/2000/09/xmldsig#");

      // add signature element as root of the signature document
      signatureDocOM_.appendChild(signatureStructure);
      // initialize signature_ structure for this handler
      signature_ = new Signature2(signatureStructure, this);

    }
    catch (Exception e) {
      // should not happen
      throw new SignerException("Signer.01", e);
    }

  }


  /**
   * Creates a Signer over the given document and inserts the signature at the given position.
   * @param signer The document DOM instance.
   * @param resourceURIOfDocument The resource URI of the XML document that is passed to this as DOM document instance.
   * @param signaturePosition The position where the signature shall be inserted into the document.
   * @exception SignatureHandlerException Can be thrown, if the signature cannot be inserted at the given position.
   */
  public Signer(Document signer, URI resourceURIOfDocument, Position signaturePosition)
    throws SignatureHandlerException
  {
   super(signer, resourceURIOfDocument);
   Utils.checkArgForNull(signaturePosition, "signaturePosition");
   useCase_ = true;
   insertSignature(signaturePosition);
  }


  /**
   * Creates a Signer over the document of the given element and inserts the signature as child of that element.
   * @param documentContainerElem The document Element where the signature shall be added as child to.
   * @param resourceURIOfDocument The resource URI of the XML document.
   * @param insertionPointIndex The index of the child node where the signature shall be added to within the given parent.
   *                            If -1 is given here, the signature structure is appended as last child node.
   * @exception SignatureHandlerException Can be thrown, if the signature cannot be added to the given element.
   */
  public Signer(Element documentContainerElem, URI resourceURIOfDocument, int insertionPointIndex)
    throws SignatureHandlerException
  {
    super(documentContainerElem.getOwnerDocument(), resourceURIOfDocument);
    useCase_ = true;
    insertSignature(documentContainerElem, insertionPointIndex);
  }


  /**
   * Creates a Signer over the document read from the given stream and inserts the signature at the given position.
   */
  public Signer(InputStream documentStream, URI resourceURIOfDocument, Position signaturePosition)
    throws SignatureHandlerException
  {
    this(documentStream, resourceURIOfDocument, signaturePosition, null, null);
  }


  /**
   * Creates a Signer over the document read from the given stream and inserts the signature at the given position.
   * The two string options are passed on for reading the document.
   */
  public Signer(InputStream documentStream, URI resourceURIOfDocument, Position signaturePosition, String parseOption, String additionalParseOption)
    throws SignatureHandlerException
  {
    super(documentStream, resourceURIOfDocument, parseOption, additionalParseOption);
    Utils.checkArgForNull(signaturePosition, "signaturePosition");
    useCase_ = true;
    insertSignature(signaturePosition);
  }


  public SignerManifest createManifest()
  {
    // create a new entity of a Manifest
    SignerManifest manifest = null;
    try
    {
      Element manifestElement =
        signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Manifest");
      // The manifest is created in the signature document but not inserted anywhere here.
      manifest = new SignatureManifest(manifestElement, this);
    }
    catch (ManifestException me) {
      // should not happen
      throw new IXSILRuntimeException("IXSILRuntime.01", me);
    }
    return manifest;
  }


  public SignatureProperties createSignatureProperties()
  {
    // Created without an Id and not attached to the signature.
    SignatureProperties signatureProperties = new SignatureProperties(signatureDocOM_, null);
    return signatureProperties;
  }


  public SignerSignature getSignature()
  {
    return signature_;
  }


  /**
   * Withdraws distributed namespace declarations and returns the signature document.
   */
  public Document toDocument()
  {
    // Mutates the held document before returning it; the same instance is returned, not a copy.
    withdrawDistributedNSDeclarations();
    return signatureDocOM_;
  }



  // // Signature object generation methods

  protected void insertSignature(Element documentContainerElem, int insertionPointIndex)
    throws SignatureHandlerException
  {
    try {
      Element container = documentContainerElem;

      // create a new signature root element for storing the signature document
      Element signatureElem =
        signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");
      // declare the XML Signature namespace prefix
      String XMLPrefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
      signatureElem.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                        ("".equals(XMLPrefix)) ? "xmlns" : "xmlns:" +
                                        XMLPrefix.substring(0, XMLPrefix.length() - 1),
                                        "http://www.w3.org/2000/09/xmldsig#");


      // get the position where the signature shall be added to the document
      NodeList nChildren = container.getChildNodes();
      Node insertionPointNode = signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                                                IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");
      int nChildrenCount = nChildren.getLength();
      // The valid range is -1 to the child count. With three children, 0 puts the signature first,
      // 2 puts it before the last child, 3 or -1 appends, and -2 or 4 gives Signer.02.
      if(insertionPointIndex < -1 || insertionPointIndex > nChildrenCount)
      {
        Object[] embedArgs = {documentContainerElem.getNodeName(), new Integer(insertionPointIndex)};
        throw new SignerException("Signer.02", embedArgs);
      }
      else if(insertionPointIndex < nChildrenCount && insertionPointIndex >= 0)
      {
        // insert signature element between the other existing children
        insertionPointNode = nChildren.item(insertionPointIndex);
        container.insertBefore(signatureElem, insertionPointNode);
      }
      else
      {
        // index -1 or the child count: append the signature element as last child
        container.appendChild(signatureElem);
      }

      // create signature entity for this handler
      signature_ = new Signature2(signatureElem, this);
    }
    catch (Exception e) {
      // A SignerException, including the range error above, passes through unwrapped; anything
      // else becomes Signer.03.
      if(e instanceof SignerException)
      {
        throw (SignerException) e;
      }
      else
      {
        throw new SignerException("Signer.03", e);
      }
    }

  }

  protected void insertSignature(Position signaturePosition)
    throws SignatureHandlerException
  {
    try {
      // search for the container element
      XPathUtilsInterface xpath = XPathUtilsInterface.getInstance();
      // The container is found by evaluating the position's XPath expression from the document
      // element, with its prefix bindings.
      xpath.setupContext(signaturePosition.containerXPathExpr_, signatureDocOM_.getDocumentElement(), signaturePosition.containerXPathPrefixes_, null);
      Element container = xpath.selectElement(signatureDocOM_.getDocumentElement());

      // create a new signature root element for storing the signature document
      Element signatureElem =
        signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");
      // declare the XML Signature namespace prefix
      String XMLPrefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
      signatureElem.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                        ("".equals(XMLPrefix)) ? "xmlns" : "xmlns:" +
                                        XMLPrefix.substring(0, XMLPrefix.length() - 1),
                                        "http://www.w3.org/2000/09/xmldsig#");


      // get the position where the signature shall be added to the document
      NodeList nChildren = container.getChildNodes();
      Node insertionPointNode = signatureDocOM_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                                                IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");
      // Unlike the element variant, -1 is rejected here. Valid offsets run from 0 to the child
      // count, counting all child nodes, and an offset equal to the count appends.
      if(signaturePosition.containerOffset_ < 0 || signaturePosition.containerOffset_ > nChildren.getLength())
      {
        Object[] embedArgs = {signaturePosition.containerXPathExpr_, new Integer(signaturePosition.containerOffset_)};
        throw new SignerException("Signer.02", embedArgs);
      }
      else if(signaturePosition.containerOffset_ < nChildren.getLength())
      {
        // insert Signature element between the other existing children
        insertionPointNode = nChildren.item(signaturePosition.containerOffset_);
        container.insertBefore(signatureElem, insertionPointNode);
      }
      else
      {
        // append at the end
        container.appendChild(signatureElem);
      }

      // create signature entity for this handler
      signature_ = new Signature2(signatureElem, this);

    }
    catch (Exception e) {
      // As above, the range error keeps its own code instead of becoming Signer.03.
      if(e instanceof SignerException)
      {
        throw (SignerException) e;
      }
      else
      {
        throw new SignerException("Signer.03", e);
      }
    }

  }


}
