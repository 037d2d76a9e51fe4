/*
 * Builds, sends and checks a CMP certificate confirmation message at the end of a key management
 * transaction. The constructors set the protocol version and, when useGenericSession is false, put
 * the session in state 10. confirm merges any supplied credentials into the inherited session
 * fields, has buildConfirmation assemble the header, body and protection, exchanges the message
 * through sendAndReceive and verifies the reply. After a successful reply it wipes the secret and
 * authorization code, ends the underlying session and moves the state on. The expectSigned flag
 * set through setExpectSigned is cleared by a successful confirm or by reset.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.CertConfirmContent;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEncCertPOP;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

class CmpConfirmationSession extends CmpSession {
    /**
     * When true, the next confirm rejects a MAC-protected reply and requires validation info so
     * that a signed reply can be checked.
     */
    private boolean expectSigned;

    CmpConfirmationSession(final ManagerTransport managerTransport, final User user, final int protocolVersion, final boolean useGenericSession) {
        super(managerTransport, user);
        this.expectSigned = false;
        this.setProtocolVersion(protocolVersion);
        if (!useGenericSession) {
            this.state = 10;
        }
    }

    /**
     * A null validationInfo leaves whatever the superclass holds in place instead of clearing it.
     */
    CmpConfirmationSession(final ManagerTransport managerTransport, final ValidationInfo validationInfo, final int protocolVersion, final boolean useGenericSession) {
        super(managerTransport);
        this.expectSigned = false;
        this.setProtocolVersion(protocolVersion);
        if (validationInfo != null) {
            this.setValidationInfo(validationInfo);
        }
        if (!useGenericSession) {
            this.state = 10;
        }
    }

    PKIMessage buildConfirmation(final CertConfirmContent content, final byte[] senderNonce) throws EntrustPKIXCMPException {
        try {
            if (content == null) {
                super.handleMissingContent();
            }
            final SecureStringBuffer pkiheaderPassword = null;
            PKIHeader header;
            // With a stored secret the header is built from it; otherwise a null password is
            // passed, and the event identifier is attached only in this second branch.
            if (this.secret != null) {
                header = this.createHeader(this.secret, this.privateKey, this.certificate, this.subjectDn, this.issuerDn);
            }
            else {
                header = this.createHeader(pkiheaderPassword, this.privateKey, this.certificate, this.subjectDn, this.issuerDn);
                if (this.eventIdentifier != null) {
                    header.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, this.eventIdentifier.toASN1Object()));
                }
            }
            // The nonce and the general info must be in the header before protection is computed,
            // because the MAC covers the DER encoding of the whole message.
            header.setSenderNonce(this.generateNonce());
            if (senderNonce != null) {
                header.setRecipNonce(senderNonce);
            }
            if (this.encCertPop != null) {
                header.addGeneralInfo(new InfoTypeAndValue(EntrustEncCertPOP.oid, this.encCertPop.toASN1Object()));
            }
            final PKIBody body = new PKIBody(24, content);
            final PKIMessage message = new PKIMessage(header, body);
            // An authorization code takes priority: the message gets a MAC keyed by its US-ASCII
            // bytes using the header's protection algorithm, and signing is used only when there
            // is no code; with neither, the message goes out unprotected.
            if (this.authCode != null) {
                message.setProtection(this.computeProtection(DerCoder.encode(message.toASN1Object()), this.authCode.toUSASCIIByteArray(), header.getProtectionAlg()));
            }
            else if (this.privateKey != null) {
                this.signMessage(message, this.privateKey);
            }
            return message;
        }
        catch (EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Unable to generate the confirmation", e);
        }
    }

    PKIMessage confirm(final CertConfirmContent content, final PrivateKey key, final X509Certificate cert, final Name subjectDN, final Name issuerDN, final byte[] nonce, final SecureStringBuffer password, final AuthorizationCode authCode, final ValidationInfo validationInfo) throws EntrustPKIXCMPException {
        // Only states 10, 3 and 4 may confirm; each leads to a different state at the end of this
        // method.
        if (this.state != 10 && this.state != 3 && this.state != 4) {
            throw new IllegalStateException("Before a Confirmation message can be sent, a CMP key management transaction must have been initiated");
        }
        // Non-null arguments replace stored session values, while null arguments keep values left
        // by earlier steps of the transaction.
        if (key != null) {
            this.privateKey = key;
        }
        if (cert != null) {
            this.certificate = cert;
        }
        if (subjectDN != null) {
            this.subjectDn = subjectDN;
        }
        if (issuerDN != null) {
            this.issuerDn = issuerDN;
        }
        if (password != null) {
            this.secret = password;
        }
        if (authCode != null) {
            this.authCode = authCode.getValidatedAuthorizationCode();
        }
        // The subject DN falls back to the certificate's subject only when none was passed and
        // none is stored.
        if (subjectDN == null && this.subjectDn == null && this.certificate != null) {
            this.subjectDn = (Name) this.certificate.getSubjectDN();
        }
        if (validationInfo != null) {
            this.validationInfo = validationInfo;
        }
        PKIMessage confirm = null;
        PKIMessage confirmResponse = null;
        try {
            confirm = this.buildConfirmation(content, nonce);
            confirmResponse = this.sendAndReceive(confirm);
        }
        catch (EntrustPKIXCMPException keyE) {
            this.reportChain(keyE.getMessageChain());
            throw new EntrustPKIXCMPException("PKIX-CMP error during Confirmation: " + keyE.getMessage(), keyE);
        }
        // The signed-reply checks run before verification so that a MAC-protected or unverifiable
        // reply fails with a specific message.
        if (this.expectSigned) {
            if (ProtectionChecker.isMacProtected(confirmResponse.getHeader())) {
                throw new EntrustPKIXCMPException("Expecting a signed confirmation message but this message was MAC protected");
            }
            if (this.validationInfo == null) {
                throw new EntrustPKIXCMPException("Received a signed confirmation message but could not verify response because a CertVerifier was not configured for this confirmation message");
            }
        }
        // Verification needs the authorization code, so the secret and code are wiped only after
        // this call; if it throws, they stay in place.
        this.verifyConfirmation(confirm, confirmResponse, this.authCode, this.validationInfo);
        if (this.secret != null) {
            this.secret.wipe();
            this.secret = null;
        }
        if (this.authCode != null) {
            this.authCode.wipe();
            this.authCode = null;
        }
        this.expectSigned = false;
        this.session.endSession();
        // State 10 is left unchanged, 4 becomes 2, and any other accepted state, which can only be
        // 3, becomes 0.
        if (this.state == 10) {
            return confirmResponse;
        }
        if (this.state == 4) {
            this.state = 2;
            return confirmResponse;
        }
        this.state = 0;
        return confirmResponse;
    }

    void setExpectSigned(final boolean expectSigned) {
        this.expectSigned = expectSigned;
    }

    @Override
    void reset() {
        super.reset();
        this.expectSigned = false;
    }
}
