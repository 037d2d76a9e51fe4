package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;

/**
 * This class does not require parameters when building.  It will output NULL
 * if no parameters are set.
 */
public class AlgorithmIdentifier extends iaik.asn1.structures.AlgorithmID {

    /**
     * Defaults to false, so every constructor, including the copying one, encodes parameters
     * unless told otherwise.
     */
    private boolean noParameters = false;


    /**
     * Constructs a new AlgorithmIdentifier.
     */
    public AlgorithmIdentifier() {
        super();
    }


    /**
     * Constructs a new AlgorithmIdentifier from an existing AlgorithmID.
     */
    public AlgorithmIdentifier(iaik.asn1.structures.AlgorithmID source) {
        super(source.getAlgorithm(), source.getParameter());
    }


    /**
     * Constructs a new AlgorithmID.
     */
    public AlgorithmIdentifier(String algorithm, String provider) {
        super(algorithm, provider);
    }


    /**
     * Constructs a new AlgorithmID.
     */
    public AlgorithmIdentifier(String algorithm, String provider1, String provider2) {
        super(algorithm, provider1, provider2);
    }


    /**
     * Constructs a new AlgorithmID.
     */
    public AlgorithmIdentifier(ObjectID algorithm) {
        super(algorithm);
    }


    /**
     * Constructs a new AlgorithmID.
     */
    public AlgorithmIdentifier(ObjectID algorithm, ASN1Object parameter) {
        super(algorithm, parameter);
    }


    /**
     * Constructs a new AlgorithmID from the ASN.1 object.
     * @exception CodingException if the given ASN.1 structure is invalid.
     */
    public AlgorithmIdentifier(ASN1Object algId) throws CodingException {
        super(algId);
    }


    /**
     * Initializes an AlgorithmID from a DER formatted input stream.
     * @exception IOException on input error or if the structure is invalid.
     */
    public AlgorithmIdentifier(DerInputStream der) throws IOException {
        super(der);
    }

    /**
     * Allow for the restriction of the output of parameters.
     */
    public void setNoParameters(boolean noParameters) {
        this.noParameters = noParameters;
    }

    /**
     * Output the ASN1Object representation of this object.
     * @todo Figure out why this object modifies the super id.  See the
     * 'if ( super.getParameter() == null ) super.setParameter( new NULL() );'
     */
    public ASN1Object toASN1Object() {

        SEQUENCE sequence = new SEQUENCE();

        sequence.addComponent( super.getAlgorithm() );

        // Returns before the NULL default below, so a null parameter stays null in this mode.
        if ( noParameters ) {
            return sequence;
        }

        // A missing parameter is stored as NULL in the superclass, so later getParameter calls
        // return NULL instead of null.
        if ( super.getParameter() == null ) {
            super.setParameter( new NULL() );
        }
        sequence.addComponent( super.getParameter() );

        return sequence;
    }
}
