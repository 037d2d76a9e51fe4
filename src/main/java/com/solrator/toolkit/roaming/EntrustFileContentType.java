package com.solrator.toolkit.roaming;

import iaik.asn1.ObjectID;

/**
 * The kinds of roaming file: the profile, the address books, the recipient list, the security
 * label list, the certificate list and the options. No public number is known for them and the
 * code base names none: PLACEHOLDER numbers (UUID), shared by the client and the roaming server
 * stand-in; not interoperable.
 */
public final class EntrustFileContentType {

    private EntrustFileContentType() {
    }

    public static final ObjectID entrustRoamingProfile =
        new ObjectID("2.25.10739488229302296231160723609962416315", "entrustRoamingProfile (placeholder)");
    public static final ObjectID entrustRoamingPAB =
        new ObjectID("2.25.168630152255394208016218105907603300468", "entrustRoamingPAB (placeholder)");
    public static final ObjectID entrustRoamingRecipList =
        new ObjectID("2.25.237903779523228157438875709472243292200", "entrustRoamingRecipList (placeholder)");
    public static final ObjectID entrustRoamingSLA =
        new ObjectID("2.25.32681690401399819525533947532778349766", "entrustRoamingSLA (placeholder)");
    public static final ObjectID entrustRoamingPRV =
        new ObjectID("2.25.254031463069808775273719670047104073395", "entrustRoamingPRV (placeholder)");
    public static final ObjectID entrustRoamingEOP =
        new ObjectID("2.25.89808924557398183783947719195960494046", "entrustRoamingEOP (placeholder)");
    public static final ObjectID entrustRoamingCAPAB =
        new ObjectID("2.25.98493344343376313704731692072933480751", "entrustRoamingCAPAB (placeholder)");
}
