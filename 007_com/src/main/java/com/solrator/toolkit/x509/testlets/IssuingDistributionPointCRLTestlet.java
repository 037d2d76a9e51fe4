package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.IssuingDistributionPoint;

/**
 * The IssuingDistributionPointCRLTestlet class performs IssuingDistributionPoint tests.
 */
public class IssuingDistributionPointCRLTestlet implements CRLTestlet 
{
    private IssuingDistributionPoint distributionPoint;
    private X509Certificate issuerCertificate = null;
    
    /**
     * Reset the state
     */
    public void reset( TestletDataSet tds )
    {
        // Clearing the stored extension keeps one CRL's value from being reused for the next.
        distributionPoint = null;
    }
    
    /** 
     * Ensure that the CRL is not an indirect CRL, and that its reason flags
     * cover all reasons.
     * A CRL's issuing distribution point extension is used to mark a CRL as a partial CRL
     * broadcasted by an authority.  It may also be used to indicate whether or not a CRL is 
     * indirect.  An indirect CRL contains revocation information for multiple authorities.
     * Neither of these features is supported.
     */
    public void validate( X509CRL crl, TestletDataSet tds ) 
        throws ExtensionException 
    {
        // Relies on notify having stored this CRL's extension. Indirect CRLs are rejected before
        // reason flags are looked at.
        if( distributionPoint.getIndirectCRL() )
        {
            throw new ExtensionException( "Indirect CRLs are not supported by Toolkit" );
        }
        
        // Only -1 passes; any other reason-flag value is rejected.
        if( distributionPoint.getReasonFlags() != -1 )
        {
            throw new ExtensionException( "The Toolkit only supports the CRL that covers all reasons." );
        }
    }
    
    public void notify( V3Extension obj, TestletDataSet tds ) 
    {
        distributionPoint = (IssuingDistributionPoint)obj;
    }
    
    /** 
     * Store the CA certificate.
     */ 
    public void init( X509Certificate caCert, TestletDataSet tds ) 
    {
        // ExtensionTester calls this once per CRL, during its init pass.
        issuerCertificate = caCert;
    }
    
    public IssuingDistributionPointCRLTestlet()
    {
        distributionPoint = null;
    }
    
}
