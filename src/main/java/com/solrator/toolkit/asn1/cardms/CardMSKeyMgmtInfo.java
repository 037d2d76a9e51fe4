package com.solrator.toolkit.asn1.cardms;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;

import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * Management information of one key on a card, as the card management system hands it in: its
 * certificate type and definition, the latest certificate, the certificate stream it is written
 * to, and the management request pending for it (cleared once a transaction has handled it).
 */
public class CardMSKeyMgmtInfo {

    private final EntrustCertInfoId certTypeId;
    private final EntrustCertInfoId certDefnId;
    private final X509Certificate latestCert;
    private final BigInteger streamIndex;
    private EntrustEventReason mgmtReqReason;

    public CardMSKeyMgmtInfo(EntrustCertInfoId certTypeId, EntrustCertInfoId certDefnId, X509Certificate latestCert,
                             BigInteger streamIndex, EntrustEventReason mgmtReqReason) {
        if (certTypeId == null || certDefnId == null) {
            throw new IllegalArgumentException("'certTypeId' and 'certDefnId' cannot be null");
        }
        this.certTypeId = certTypeId;
        this.certDefnId = certDefnId;
        this.latestCert = latestCert;
        this.streamIndex = streamIndex;
        this.mgmtReqReason = mgmtReqReason;
    }

    public EntrustCertInfoId getCertTypeId() {
        return certTypeId;
    }

    public EntrustCertInfoId getCertDefnId() {
        return certDefnId;
    }

    public X509Certificate getLatestCert() {
        return latestCert;
    }

    /** Null when the key has no stream of its own. */
    public BigInteger getStreamIndex() {
        return streamIndex;
    }

    public EntrustEventReason getMgmtReqReason() {
        return mgmtReqReason;
    }

    public void setMgmtReqReason(EntrustEventReason mgmtReqReason) {
        this.mgmtReqReason = mgmtReqReason;
    }
}
