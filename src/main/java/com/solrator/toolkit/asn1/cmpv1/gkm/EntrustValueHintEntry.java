package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Type;

/**
 * An entry of an EncryptedValue's valueHint: each subclass names its type in a static oid and
 * codes its value, which goes into an InfoTypeAndValue of the hint.
 */
public abstract class EntrustValueHintEntry implements ASN1Type {
}
