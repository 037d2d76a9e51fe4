package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExternalReferenceResolverImpl;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.InternalReferenceResolverInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPointerReferenceResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Base class for input data processing of signers and verifiers.
 *
 */
abstract class SignatureHandlerBase {

   /**
    * Base URI used in case that no BaseURI has been set.
    */
   private static final String DEFAULT_BASE_URI = "null://null/null";


   /**
    * Verifying mode.
    */
   protected static final boolean VERIFYING_ = false;


   /**
    * Signing mode.
    */
   protected static final boolean SIGNING_ = true;


   /**
    * <code>true</code> if this SignatureHandler handles a
    * Signer object.
    */
   protected boolean useCase_;


   /**
    * Attribute containing the internal and external
    * ReferenceResolvers and the signature BaseURI.
    */
   protected UriResolverParameters uriResolverParameters_;


   /**
    * The related signature document.
    */
   protected Document signatureDocOM_;



   /**
    * True if the XMLSignature document could be parsed with validation.
    */
   protected boolean validated_;


   /**
    * Add the default implementations of the <code>InteralReferenceResolverInterface</code>
    * and of the <code>ExternalReferenceResolverInterface</code>.
    *
    * These implementations are used if the application doesn't set
    * own resolvers via <code>setInternalRefResolver</code> and
    * <code>setExternalRefResolver</code>.
    */
   protected void initResolvers() {
      uriResolverParameters_.internalRefResolver = new XPointerReferenceResolver();
      // The external resolver is built from the base URI as it stands now, so baseUri must be set
      // before this call. A later change to baseUri does not reach this resolver.
      uriResolverParameters_.externalRefResolver = new ExternalReferenceResolverImpl(uriResolverParameters_.baseUri);
   }


   /**
    * Sets the <code>ExternalReferenceResolverInterface</code>
    * implementation to use while input data processing.
    *
    * @param externalRefResolver the ExternalReferenceResolverInterface
    *        implementation to use with this signature document.
    */
    public void setExternalRefResolver(ExternalReferenceResolverInterface externalRefResolver) {

       // A null resolver is rejected here, which keeps resolver lookups during reference
       // processing from failing on null.
       Utils.checkArgForNull(externalRefResolver, "externalRefResolver");
       uriResolverParameters_.externalRefResolver = externalRefResolver;
   }


    /**
     * Sets the <code>InternalReferenceResolverInterface</code>
     * implementation to use while input data processing.
     *
     * @param internalRefResolver the InternalReferenceResolverInterface
     *        implementation to use with this signature document.
     */
    public void setInternalRefResolver(InternalReferenceResolverInterface internalRefResolver) {

       Utils.checkArgForNull(internalRefResolver, "internalRefResolver");
       uriResolverParameters_.internalRefResolver = internalRefResolver;
   }


   /**
    * Initializes the handler with the given signature document and
    * sets the signature BaseURI.
    *
    * @param signatureDocOM the OM representation of an XMLSignature
    *                       instance
    * @param signatureDocBaseURI BaseURI to use when processing References,
    *                       or <code>null</code> to use the default Base URI.
    */
   protected SignatureHandlerBase(Document signatureDocOM, URI signatureDocBaseURI) {

      Utils.checkArgForNull(signatureDocOM, "signatureDocOM");

      if (signatureDocBaseURI == null) {
         try {
            signatureDocBaseURI = new URI(DEFAULT_BASE_URI);
         } catch (URIException ex) {
            // ignored; the base URI is checked for null below
         }

      }
      Utils.checkArgForNull(signatureDocBaseURI, "signatureDocBaseURI");
      // The condition is true for a relative base URI, so only absolute base URIs get past this
      // check.
      Utils.checkArgForCondition("signatureDocBaseURI", (!signatureDocBaseURI.isAbsolute()));


      signatureDocOM_ = signatureDocOM;

      // A supplied DOM is marked as validated without any parse or check taking place here.
      validated_ = true;
      uriResolverParameters_ = new UriResolverParameters();
      // baseUri is set before initResolvers, which reads it.
      uriResolverParameters_.baseUri = signatureDocBaseURI;

      initResolvers();
   }


   /**
    * Initializes the handler by parsing the given signature document
    * stream and sets the signature BaseURI. The document is first parsed
    * with validation; if that fails, it is parsed again without
    * validation.<br><br>
    *
    * <b>Remark:</b> Using this constructor can cause that parsing of
    * the signature document is made twice.
    *
    * @param signatureDocStream the XMLSignature document as stream
    * @param signatureDocBaseURI BaseURI to use when processing
    *               References or <code>null</code> to use the
    *               default Base URI.
    * @param schemaDir the schema directory used for validation.
    * @param schemaURI the schema URI used for validation.
    *
    * @exception SignatureHandlerException  if the InputStream cannot be transferred
    *                        to a DOM tree.
    */
   protected SignatureHandlerBase(InputStream signatureDocStream,
                                  URI signatureDocBaseURI,
                                  String schemaDir,
                                  String schemaURI) throws SignatureHandlerException {

      Utils.checkArgForNull(signatureDocStream, "signatureDocStream");


      if (signatureDocBaseURI == null) {
         try {
            signatureDocBaseURI = new URI(DEFAULT_BASE_URI);
         } catch (URIException ex) {
            // ignored; the base URI is checked for null below
         }

      }
      Utils.checkArgForNull(signatureDocBaseURI, "signatureDocBaseURI");
      Utils.checkArgForCondition("signatureDocBaseURI", (!signatureDocBaseURI.isAbsolute()));


      try {
         uriResolverParameters_ = new UriResolverParameters();
         uriResolverParameters_.baseUri = signatureDocBaseURI;

         initResolvers();

         // The whole stream is buffered so the same bytes can be parsed a second time if the
         // validating parse fails. The stream itself can be read only once.
         byte[] buffer = Utils.readFromInputStream(signatureDocStream);

         try {
            // validating parse
            signatureDocOM_ = DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(buffer),
                                                                        uriResolverParameters_.baseUri,
                                                                        0,
                                                                        schemaDir,
                                                                        schemaURI);
            validated_ = true;
          } catch (Exception ex) {
            // Any failure of the validating parse, not just a schema error, leads to the
            // non-validating parse. validated_ records which parse produced the document.
            validated_ = false;
          }

          if (!validated_) {
             // non-validating parse
             signatureDocOM_ = DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(buffer),
                                                                         uriResolverParameters_.baseUri,
                                                                         1,
                                                                         null,
                                                                         null);
         }
      } catch (Exception ex) {
         // This covers read errors and a failed non-validating parse alike. The validating parse's
         // own error is not reported.
         throw new SignatureHandlerException("SignatureHandler.02", ex);
      }
   }


   /**
    * Initializes the handler with a new, empty signature document and
    * sets the signature BaseURI.
    *
    * @param signatureDocBaseURI BaseURI to use when processing
    *               References; must not be <code>null</code>.
    *
    * @exception SignatureHandlerException  if a new signature document cannot be created.
    */
   protected SignatureHandlerBase(URI signatureDocBaseURI) throws SignatureHandlerException {

      // Unlike the other constructors, this one does not fall back to the default base URI, so
      // null is rejected. validated_ keeps its default of false here.
      Utils.checkArgForNull(signatureDocBaseURI, "signatureDocBaseURI");
      Utils.checkArgForCondition("signatureDocBaseURI", (!signatureDocBaseURI.isAbsolute()));


      uriResolverParameters_ = new UriResolverParameters();
      uriResolverParameters_.baseUri = signatureDocBaseURI;

      initResolvers();

      try {
         signatureDocOM_ = DOMUtils.createDocumentFromScratch();
       } catch (Exception ex) {
          throw new SignatureHandlerException("SignatureHandler.01", ex);
       }
   }
}
