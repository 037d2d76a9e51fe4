/*
 * Reads the base CRL number from a delta CRL indicator extension, decodes it from ASN.1 without
 * producing an encoding, and prints it in hexadecimal.
 */
package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

public class DeltaCRLIndicator extends V3Extension 
{	
	public static final ObjectID oid = new ObjectID("2.5.29.27", "DeltaCRLIndicator");
	/**
	 * Stays zero until init runs.
	 */
	private BigInteger baseCRLNumber= BigInteger.valueOf(0L);

	public ObjectID getObjectID() 
	{
		return oid;
	}

	public void init(ASN1Object ext) throws X509ExtensionException
	{
		baseCRLNumber = (BigInteger)ext.getValue();
	}

	public ASN1Object toASN1Object() 
	{
        // encoding is not supported
        return null;
	}
    
    public int getBaseCRLNumber()
    {
        // intValue keeps only the low 32 bits, so 2^32+5 returns 5.
        return baseCRLNumber.intValue();
    }

	public int hashCode() 
	{
		return oid.hashCode();
	}
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // For example, 255 prints "Base CRL number: 0xff".
        sb.append("Base CRL number: 0x" + baseCRLNumber.toString(16));
        return sb.toString();
    }
}
