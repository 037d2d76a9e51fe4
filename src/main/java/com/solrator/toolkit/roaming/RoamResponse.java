/*
 * Decodes a DER response: a SEQUENCE holding a result SEQUENCE, a data OCTET STRING, another
 * SEQUENCE and an optional trailing OCTET STRING. The stream constructor walks the tags one by one
 * and treats the inner SEQUENCE as optional. The byte-array constructor decodes the whole
 * structure and requires 3 or 4 components. Parts that are absent stay null in the getters.
 */
package com.solrator.toolkit.roaming;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class RoamResponse
{
    private RoamResult result;
    private OCTET_STRING data;
    private SEQUENCE sequence;
    private OCTET_STRING trailer;

    OCTET_STRING getTrailer()
    {
        return this.trailer;
    }

    SEQUENCE getSequence() {
        return this.sequence;
    }

    OCTET_STRING getData() {
        return this.data;
    }

    RoamResult getResult() {
        return this.result;
    }

    private DerInputStream parseSequence(DerInputStream stream)
        throws IOException, CodingException
    {
        // Tag 16 is the universal SEQUENCE tag and 4 is the OCTET STRING tag, and these are the
        // values this class checks throughout.
        if (stream.nextTag() == 16) {
            this.sequence = ((SEQUENCE)DerCoder.decode(stream));
        } else {
            throw new CodingException("SEQUENCE or Octet String is expected");
        }
        return stream;
    }

    private DerInputStream parseResult(DerInputStream stream) throws CodingException, IOException
    {
        if (stream.nextTag() == 16) {
            this.result = new RoamResult(stream);
        } else {
            throw new CodingException("SEQUENCE is expected");
        }
        return stream;
    }

    private void parseBody(DerInputStream stream)
        throws IOException, CodingException
    {
        // Consumes the outer SEQUENCE header, so the next tag is the first element, the result
        // SEQUENCE.
        stream.readSequence();
        if (stream.nextTag() == 16) {
            stream = parseResult(stream);
            if (stream.nextTag() == 4) {
                this.data = new OCTET_STRING(stream.readOctetString());
                // The inner SEQUENCE is optional on this path, so a trailer OCTET STRING may
                // follow the data directly.
                if (stream.nextTag() == 16) {
                    stream = parseSequence(stream);
                }
                if (stream.nextTag() == 4) {
                    this.trailer = new OCTET_STRING(stream.readOctetString());
                }
            }
            else {
                throw new CodingException("SEQUENCE is expected");
            }
        }
        else {
            throw new CodingException("SEQUENCE is expected");
        }
    }

    RoamResponse(DerInputStream stream)
        throws IOException, CodingException
    {
        if (stream.nextTag() == 16)
            parseBody(stream);
        else
            throw new CodingException("SEQUENCE is expected");
    }

    RoamResponse(byte[] responseBytes)
        throws IOException, CodingException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(responseBytes);
        ASN1 asn1 = new ASN1(bais);
        ASN1Object responseSeq = asn1.toASN1Object();
        int numComponent = responseSeq.countComponents();
        // Three components mean there is no trailer. The casts below throw ClassCastException if a
        // component has a different type.
        if ((numComponent == 4) || (numComponent == 3))
        {
            this.result = new RoamResult();
            // Here RoamResult is filled through decode, unlike the stream-based constructor that
            // parseResult uses.
            this.result.decode((SEQUENCE)responseSeq.getComponentAt(0));
            this.data = ((OCTET_STRING)responseSeq.getComponentAt(1));
            this.sequence = ((SEQUENCE)responseSeq.getComponentAt(2));
            if (numComponent == 4)
            {
                this.trailer = ((OCTET_STRING)responseSeq.getComponentAt(3));
            }
        }
        else {
            throw new CodingException(new StringBuffer().append("Wrong number of components: ").append(numComponent).append("\n 3 or 4 components are expected").toString());
        }
    }
}
