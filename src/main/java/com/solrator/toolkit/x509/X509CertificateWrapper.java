package com.solrator.toolkit.x509;

import com.solrator.toolkit.util.PEMString;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

/**
 * A wrapper around X509Certificate that reads the issuer and subject directly
 * from the encoded TBS certificate.
 */
public class X509CertificateWrapper
{
    /**
     * Every accessor below returns null when this is null, since the resulting exception is
     * caught.
     */
    private X509Certificate   certificate  = null;
   
    
    public X509CertificateWrapper(X509Certificate cert)
    {
        certificate = cert;
    }
    
    
    /**
     * HistoryName is a combination of the base 64 encoded issuer name and the
     * certificate serial number, separated by a comma.  Returns null on error.
     */
    public String getHistoryName()
    {
        String name = null;
        
        try 
        {
            // If getIssuer returns null, the NullPointerException below is caught and the result
            // is null as well.
            Name certificateAuthority = getIssuer();
            
            // DER encode the issuer name, then base 64 encode it
            byte [] b = new ASN1(certificateAuthority.toASN1Object()).toByteArray();
            
            String caNameHashString = Util.toASCIIString(Util.Base64Encode(b));
            
            PEMString pemString = new PEMString(caNameHashString);
            
            // Format is the processed base64 of the DER issuer, a comma, then the serial in
            // decimal, e.g. "...,4660" for serial 0x1234.
            name =  pemString.getPemString() + "," + certificate.getSerialNumber().toString();
        }
        catch (Exception e)
        {
            name = null;
        }
        
        return name;
    }
    
    
    /**
     * Return the certificate authority name for the X509Certificate wrapped in
     * this object.
     */
    public Name getIssuer()
    {
        Name                    certificateAuthority  = null;
        ASN1                    asn1TbsCertificate      = null;
        
        
        try
        {
            // Any parse error, including a TBS sequence too short for the index used, returns null
            // instead of throwing.
            asn1TbsCertificate    = new ASN1(certificate.getTBSCertificate());
            
            // Test for version
            // The 'version' element is tagged with '0xA0'.
            if (asn1TbsCertificate.getComponentAt(0).
                    isA(ASN.CON_SPEC))
            {
                // The TBSCertificate fields run: optional [0] version, serial, signature
                // algorithm, issuer, validity, subject. A present version shifts each index by
                // one, so the issuer is at 3 rather than 2.
                certificateAuthority = 
                    new Name(asn1TbsCertificate.getComponentAt(3));
            }
            else
            {
                certificateAuthority = 
                    new Name(asn1TbsCertificate.getComponentAt(2));
            }
        }
        catch (Exception e)
        {
            certificateAuthority = null;
        }
        
        
        return certificateAuthority;
    }
    
    
    /**
     * Return the subject of the X509Certificate wrapped in this object as an
     * ASN1Object, or null on error.
     */
    public ASN1Object getASN1Subject()
    {
        ASN1Object          certificateAuthority  = null;
        ASN1                    asn1TbsCertificate      = null;
        
        
        try
        {
            asn1TbsCertificate    = new ASN1(certificate.getTBSCertificate());
            
            // Test for version
            // The 'version' element is tagged with '0xA0'.
            if (asn1TbsCertificate.getComponentAt(0).
                    isA(ASN.CON_SPEC))
            {
                
                // The subject follows validity, so it is at 5 with a version field and at 4
                // without.
                certificateAuthority = 
                    asn1TbsCertificate.getComponentAt(5);
            }
            else
            {
                certificateAuthority = 
                    asn1TbsCertificate.getComponentAt(4);
            }
        }
        catch (Exception e)
        {
            certificateAuthority = null;
        }
        
        
        return certificateAuthority;
    }

}
