/*
 * Wraps a PKIHeader and a PKIBody, together with optional protection bits and extra certificates,
 * and converts them to and from an IAIK ASN.1 SEQUENCE. decode passes the header and body
 * components to their own ASN1Object constructors. It then reads up to two context-tagged
 * components: protection under tag 0 and extraCerts under tag 1. An empty certificate list stands
 * for an absent extraCerts field in both directions.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.util.Vector;

public class PKIMessage implements ASN1Type
{

    /**
     * Tag numbers shared by decode's switch and toASN1Object.
     */
    private static final byte protectionTag = 0;
    private static final byte extraCertsTag = 1;

    private PKIHeader header;
    private PKIBody body;
    private byte[] protection;
    /**
     * Created by the constructor and by decode, so it is non-null after either completes; empty
     * means the extraCerts field is absent.
     */
    private Vector extraCerts;

    /**
     * The header and body are required; the certificate list starts empty so that addExtraCert and
     * getExtraCerts work at once.
     */
    public PKIMessage(PKIHeader header, PKIBody body)
    {
        if (header == null)
        {
            throw new IllegalArgumentException("PKIMessage - 'header' cannot be null");
        }
        if (body == null)
        {
            throw new IllegalArgumentException("PKIMessage - 'body' cannot be null");
        }

        this.header = header;
        this.body = body;
        extraCerts = new Vector<>();
    }

    public PKIMessage(ASN1Object obj) throws CodingException
    {
        decode(obj);
    }

    public void setProtection(byte[] protection)
    {
        this.protection = protection;
    }

    /**
     * Null is ignored and duplicates are kept, and the certificates are encoded in the order they
     * were added.
     */
    public void addExtraCert(X509Certificate extraCert)
    {
        if (extraCert == null)
        {
            return;
        }

        extraCerts.addElement(extraCert);
    }

    public PKIHeader getHeader()
    {
        return header;
    }

    public PKIBody getBody()
    {
        return body;
    }

    public byte[] getProtection()
    {
        return protection;
    }

    /**
     * Returns an empty array rather than null when there are no extra certificates.
     */
    public X509Certificate[] getExtraCerts()
    {
        X509Certificate[] certArray = new X509Certificate[extraCerts.size()];
        return (X509Certificate[])extraCerts.toArray(certArray);
    }

    /**
     * protection and extraCerts are reset first, while header and body are overwritten below. The
     * count range 2 to 4 allows the two mandatory components plus at most two optional ones.
     */
    public void decode(ASN1Object obj) throws CodingException
    {
        protection = null;
        extraCerts = new Vector();

        try
        {
            SEQUENCE sequence;

            try
            {
                sequence = (SEQUENCE)obj;
            }
            catch (Exception e)
            {
                throw new CodingException("must be a SEQUENCE");
            }

            int numberOfComponents = sequence.countComponents();

            if (numberOfComponents < 2)
            {
                throw new CodingException("not enough components");
            }
            else if (numberOfComponents > 4)
            {
                throw new CodingException("too many components");
            }

            int componentIndex = 0;

            try
            {
                // Header decode errors, already prefixed by PKIHeader, are nested into this
                // message.
                header = new PKIHeader(sequence.getComponentAt(componentIndex++));
            }
            catch (Exception e)
            {
                throw new CodingException("'pvno': " + e.getMessage());
            }

            try
            {
                body = new PKIBody(sequence.getComponentAt(componentIndex++));
            }
            catch (Exception e)
            {
                throw new CodingException("'body': " + e.getMessage());
            }

            // No duplicate check is made here: a second protection component replaces the first,
            // and a second extraCerts component appends to the same list.
            for (; componentIndex < numberOfComponents; ++componentIndex)
            {
                CON_SPEC optionalComponent = null;

                try
                {
                    optionalComponent = (CON_SPEC)sequence.getComponentAt(componentIndex);
                }
                catch (Exception e)
                {
                    throw new CodingException("optional components must be CON_SPECs");
                }

                int optionalComponentAsnTag = optionalComponent.getAsnType().getTag();

                switch (optionalComponentAsnTag)
                {
                case protectionTag:

                    try
                    {
                        // The BIT_STRING value is stored as a byte array.
                        setProtection((byte[])((BIT_STRING)optionalComponent.getValue()).getValue());
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'protection' must be an BIT_STRING");
                    }

                    break;

                case extraCertsTag:

                    SEQUENCE rawExtraCerts = null;

                    try
                    {
                        rawExtraCerts = (SEQUENCE)optionalComponent.getValue();
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'extraCerts' must be a SEQUENCE");
                    }

                    int numRawExtraCerts = rawExtraCerts.countComponents();

                    if (numRawExtraCerts < 1)
                    {
                        throw new CodingException("'extraCerts' must contain at least one component");
                    }

                    try
                    {
                        for (int i = 0; i < numRawExtraCerts; ++i)
                        {
                            // Each certificate is decoded in sequence order, and the first failure
                            // aborts the whole decode with its message.
                            X509Certificate extraCert = new X509Certificate();
                            extraCert.decode(rawExtraCerts.getComponentAt(i));
                            addExtraCert(extraCert);
                        }
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'extraCerts': " + e.getMessage());
                    }

                    break;


                default:
                    throw new CodingException("invalid component tag '" +
                                              optionalComponentAsnTag + "'");
                }
            }
        }
        catch (CodingException e)
        {
            // Every decode error reaches the caller under this single prefix.
            throw new CodingException("PKIMessage decode failed - " +
                                      e.getMessage());
        }
    }

    /**
     * Encodes the header and then the body, followed by protection if it is set and extraCerts
     * only when the list is non-empty.
     */
    public ASN1Object toASN1Object()
    {
        SEQUENCE sequence = new SEQUENCE();

        sequence.addComponent(header.toASN1Object());
        sequence.addComponent(body.toASN1Object());

        if (protection != null)
        {
            sequence.addComponent(new CON_SPEC(protectionTag, new BIT_STRING(protection)));
        }

        int numExtraCerts = extraCerts.size();

        if (numExtraCerts > 0)
        {

            // 0 extra certs <=> extraCerts field not present

            SEQUENCE rawExtraCerts = new SEQUENCE();

            for (int i = 0; i < numExtraCerts; ++i)
            {
                rawExtraCerts.addComponent(((X509Certificate)extraCerts.elementAt(i)).toASN1Object());
            }

            sequence.addComponent(new CON_SPEC(extraCertsTag, rawExtraCerts));
        }

        return sequence;
    }

    public String toString()
    {
        return ASN1.print(toASN1Object());
    }
}
