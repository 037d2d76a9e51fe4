/*
 * Holds an ordered list of X.509 certificates and converts it to and from an ASN.1 SEQUENCE with
 * one certificate encoding per component. Both constructors fill the list through
 * addCAProtEncCerts, which drops null entries, and getCAProtEncCerts hands out a new array on each
 * call.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.util.LinkedList;
import java.util.List;

public class EntrustCAProtEncCerts implements ASN1Type {
	public final static ObjectID oid = new ObjectID("2.16.840.1.114027.50.20", "entrustCAProtEncCerts");

	/**
	 * Initialized at declaration so the list exists before decode runs from the constructor. The
	 * raw List only ever receives X509Certificate objects, which the cast in toASN1Object relies
	 * on.
	 */
	private List certificates = new LinkedList<X509Certificate>();

	public EntrustCAProtEncCerts(X509Certificate[] certificates) {
		addCAProtEncCerts(certificates);
	}

	public EntrustCAProtEncCerts(ASN1Object asn) throws CodingException {
		decode(asn);
	}

	public X509Certificate[] getCAProtEncCerts() {
		return (X509Certificate[]) certificates.toArray(new X509Certificate[certificates.size()]);
	}

	private void addCAProtEncCerts(X509Certificate[] certificates) {
		if(certificates == null) {
			throw new IllegalArgumentException("'EntrustCAProtEncCerts' cannot be null");
		}
		for(int i = 0; i < certificates.length; i++) {
			addCAProtEncCert(certificates[i]);
		}
	}

	public void addCAProtEncCert(X509Certificate certificate) {
		if(certificate != null) {
			certificates.add(certificate);
		}
	}

	public void decode(ASN1Object obj) throws CodingException {
		// Clearing first makes decode replace rather than append. The clear happens even if
		// decoding then fails, which leaves the list empty.
		certificates.clear();

		try {
			// read EntrustCAProtEncCertsSyntax fields
			if(obj == null) {
				throw new IllegalArgumentException("'EntrustCAProtEncCertsSyntax' cannot be null");
			}

			// decode certificates
			try {
				SEQUENCE certs = (SEQUENCE) obj;
				// A null component leaves a null slot that addCAProtEncCerts skips, so three
				// components with one null give two certificates. Nothing is added until every
				// component has decoded.
				X509Certificate[] certificates = new X509Certificate[certs.countComponents()];
				for(int i = 0; i < certs.countComponents(); i++) {
					ASN1Object c = certs.getComponentAt(i);
					if(c != null) {
						certificates[i] = new X509Certificate();
						certificates[i].decode(c);
					}
				}
				addCAProtEncCerts(certificates);
			} catch (Exception e) {
				throw new CodingException("'EntrustCAProtEncCertsSyntax' must be a SEQUENCE of X509Certificate", e);
			}
		} catch (Exception e) {
			// The null check above sits inside this try, so a null input also comes out as a
			// CodingException with the IllegalArgumentException as its cause.
			throw new CodingException("EntrustCAProtEncCertsSyntax decode error", e);
		}

	}

	public String toString() {
		return ASN1.print(toASN1Object());
	}

	public iaik.asn1.ASN1Object toASN1Object() {
		SEQUENCE certs = new SEQUENCE();
		for(X509Certificate certificate : (List<X509Certificate>) certificates) {
			certs.addComponent(certificate.toASN1Object());
		}
		return certs;
	}
}
