package com.solrator.toolkit.asn1.cardms;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

import iaik.asn1.structures.Name;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Management information of a digital identity on a card, as the card management system hands it
 * in: the user, the certificate type, the card's format and identity names, the per-key
 * information, and whether a certificate-store synchronization is pending.
 */
public class CardMSDigitalIDMgmtInfo {

    private final Name userDN;
    private final EntrustCertInfoId certTypeId;
    private final String formatId;
    private final String entrustId;
    private final List keyMgmtInfo;
    private boolean certStoreSynch;

    public CardMSDigitalIDMgmtInfo(Name userDN, EntrustCertInfoId certTypeId, String formatId, String entrustId,
                                   CardMSKeyMgmtInfo[] keyMgmtInfo, boolean certStoreSynch) {
        this.userDN = userDN;
        this.certTypeId = certTypeId;
        this.formatId = formatId;
        this.entrustId = entrustId;
        this.keyMgmtInfo = new ArrayList();
        for (int i = 0; keyMgmtInfo != null && i < keyMgmtInfo.length; i++) {
            this.keyMgmtInfo.add(keyMgmtInfo[i]);
        }
        this.certStoreSynch = certStoreSynch;
    }

    public Name getUserDN() {
        return userDN;
    }

    public EntrustCertInfoId getCertTypeId() {
        return certTypeId;
    }

    public String getFormatId() {
        return formatId;
    }

    public String getEntrustId() {
        return entrustId;
    }

    /** The CardMSKeyMgmtInfo entries. */
    public Iterator getKeyMgmtInfo() {
        return keyMgmtInfo.iterator();
    }

    public boolean isCertStoreSynch() {
        return certStoreSynch;
    }

    public void setCertStoreSynch(boolean certStoreSynch) {
        this.certStoreSynch = certStoreSynch;
    }
}
