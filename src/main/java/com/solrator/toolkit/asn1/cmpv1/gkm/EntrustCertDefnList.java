/*
 * Holds returned certificate definitions keyed by their CertId, plus an optional list of extra
 * definition info entries, and converts both to and from an ASN.1 SEQUENCE of one or two inner
 * SEQUENCEs through the IAIK library. Returned entries sit in a Hashtable so
 * getReturnedCertInfo(CertId) can look one up directly, which also means a later entry with an
 * equal CertId replaces an earlier one. Extra entries keep insertion order in a Vector that stays
 * null until set, added to or decoded, and that null is what leaves the second SEQUENCE out of the
 * encoding.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.crmf.CertId;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 *	EntrustCertDefnList
 * 
 *	EntrustCertDefnList ::= SEQUENCE {
 *		returnedCertInfo SEQUENCE OF EntrustNewCertDefn,
 *		extraCertDefns SEQUENCE OF EntrustCertDefnInfo OPTIONAL,
 *		...
 *	}
 */
public class EntrustCertDefnList implements ASN1Type {
    public static final ObjectID oid =
                                    new ObjectID("2.16.840.1.114027.50.9", //$NON-NLS-1$
                                                 "entrustCertDefnList"); //$NON-NLS-1$

    /**
     * Each constructor that returns normally has built this table.
     */
    private Hashtable returnedCertInfo;

    private Vector extraCertDefns;

    public EntrustCertDefnList(EntrustNewCertDefn returnedCertInfo) {
        if (returnedCertInfo == null) {
            throw new IllegalArgumentException("'returnedCertInfo' " +
                                               "cannot be null"); //$NON-NLS-1$
        }
        this.returnedCertInfo = new Hashtable();
        // Hashtable rejects null keys, so the entry's CertId must be set.
        this.returnedCertInfo.put(returnedCertInfo.getCertId(),
                                  returnedCertInfo);
    }

    public EntrustCertDefnList(EntrustNewCertDefn[] returnedCertInfo) {
        initReturnedCertInfo(returnedCertInfo);
    }
    
    public EntrustCertDefnList(ASN1Object obj)
                                  throws CodingException {
        decode(obj);
    }

    /**
     * The array is filled from the last slot backwards, so it lists entries in the reverse of the
     * enumeration order that toASN1Object walks forwards.
     */
    public EntrustNewCertDefn[] getReturnedCertInfo() {
        int size = this.returnedCertInfo.size();
        Enumeration elems = this.returnedCertInfo.elements();
        EntrustNewCertDefn[] ret = new EntrustNewCertDefn[size];
        for (int i = 0; i < size; i++) {
            ret[size -1 - i] = (EntrustNewCertDefn) elems.nextElement();
        }

        return ret;
    }
 
    public EntrustNewCertDefn getReturnedCertInfo(CertId certId) {
        return (EntrustNewCertDefn) this.returnedCertInfo.get(certId);
    }
 
    /**
     * Null means the optional list is absent, which differs from the empty array returned after
     * decoding an empty second SEQUENCE or setting an empty array.
     */
    public EntrustCertDefnInfo[] getExtraCertDefns() {
        if (extraCertDefns == null) return null;
        EntrustCertDefnInfo[] ret = 
                        new EntrustCertDefnInfo[this.extraCertDefns.size()];
        return (EntrustCertDefnInfo[])this.extraCertDefns.toArray(ret);
    }
 
    private void initReturnedCertInfo(EntrustNewCertDefn[] returnedCertInfo) {
        if (returnedCertInfo == null) {
            throw new IllegalArgumentException("'returnedCertInfo' " +
                                               "cannot be null"); //$NON-NLS-1$
        }
        int len = returnedCertInfo.length;
        // Twice the entry count keeps the table below the default load factor, so filling it does
        // not rehash.
        this.returnedCertInfo = new Hashtable(2 * len);
        for (int i = 0; i < len; i++) {
            addReturnedCertInfo(returnedCertInfo[i]);
        }
     }
 
    public void addReturnedCertInfo(EntrustNewCertDefn returnedCertInfo) {
        // Null entries are skipped silently; an entry whose CertId equals an existing key replaces
        // it.
        if (returnedCertInfo != null) {
            this.returnedCertInfo.put(returnedCertInfo.getCertId(),
                                      returnedCertInfo);
        }
     }

    public void setExtraCertDefns(EntrustCertDefnInfo[] extraCertDefns) {
        // A null array removes the optional list; otherwise a fresh Vector replaces any earlier
        // entries, with null elements dropped.
        if (extraCertDefns == null) {
            this.extraCertDefns = null;
        } else {
            int len = extraCertDefns.length;
            this.extraCertDefns = new Vector(len);
            for (int i = 0; i < len; i++) {
                if (extraCertDefns[i] != null) {
                    this.extraCertDefns.add(extraCertDefns[i]);
                }
            }
        }
     }
 
    public void addExtraCertDefn(EntrustCertDefnInfo extraCertDefn) {
        if (extraCertDefn != null) {
            if (extraCertDefns == null) {
                this.extraCertDefns = new Vector();
            }
            this.extraCertDefns.add(extraCertDefn);
        }
    }

    public void decode(ASN1Object obj)
                                  throws CodingException {
        if (obj == null) throw new IllegalArgumentException("'obj' cannot be null");
        // Only the optional list is cleared here, since the returned table is always rebuilt below
        // and the list must stay null when the input has one component.
        extraCertDefns = null;
        try {
            SEQUENCE seq;
            try {
                seq = (SEQUENCE) obj;
            } catch(Exception ex) {
                throw new CodingException("EntrustCertDefnList must be a SEQUENCE");//$NON-NLS-1$
            }
            int size = seq.countComponents();
            if (size < 1)
                throw new CodingException("not enough components");//$NON-NLS-1$
            if (size > 2)
                throw new CodingException("too many components");//$NON-NLS-1$
            int index = 0;
            SEQUENCE av;
            try {
                av = (SEQUENCE) seq.getComponentAt(index++);
            } catch (Exception ex) {
                throw new CodingException("returnedCertInfo must be a SEQUENCE");//$NON-NLS-1$
            }
            size = av.countComponents();
            // Decoded entries go through addReturnedCertInfo, so entries with equal CertIds
            // collapse to the last one.
            returnedCertInfo = new Hashtable(2 * size);
            try {
                for (int i = 0; i < size; i++) {
                    addReturnedCertInfo(new
                              EntrustNewCertDefn(av.getComponentAt(i)));
                }
            } catch (Exception ex) {
                throw new CodingException("'returnedCertInfo': "+ex.getMessage());//$NON-NLS-1$
            }
            // size now holds the inner count, so the outer component count is read again to decide
            // whether the optional list is present.
            if (seq.countComponents() > 1) {
                try {
                    av = (SEQUENCE) seq.getComponentAt(index++);
                } catch (Exception ex) {
                    throw new CodingException("extraCertDefns must be a SEQUENCE");//$NON-NLS-1$
                }
                size = av.countComponents();
                this.extraCertDefns = new Vector(size);
                try {
                    for (int i = 0; i < size; i++) {
                        extraCertDefns.add(new
                                EntrustCertDefnInfo(av.getComponentAt(i)));
                    }
                } catch (Exception ex) {
                    throw new CodingException("'extraCertDefns': "+ex.getMessage());//$NON-NLS-1$
                }
            }
        } catch (Exception ex) {
            // Messages already wrapped above gain another prefix, e.g. "EntrustCertDefnList decode
            // error - 'returnedCertInfo': ..." followed by the entry's own message.
            throw new CodingException("EntrustCertDefnList decode error - " + //$NON-NLS-1$
                                       ex.getMessage());
        }
    }

            /**  
             * Converts this object to its corresponding ASN1 type.
             * <p>
             *  @return ASN1Object an ASN1 object which represents
             *          this type.
             *
             */
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();

        // The first inner SEQUENCE is always written, even when the table is empty, because
        // returnedCertInfo is not optional.
        SEQUENCE av = new SEQUENCE();
        int size = this.returnedCertInfo.size();
        Enumeration elems = this.returnedCertInfo.elements();
        for (int i = 0; i < size; i++) {
            av.addComponent(
                 ((EntrustNewCertDefn)elems.nextElement()).toASN1Object());
        }
        seq.addComponent(av);

        // A non-null but empty list still produces an empty second SEQUENCE.
        if (extraCertDefns != null) {
            av = new SEQUENCE();
            size = extraCertDefns.size();
            for (int i = 0; i < size; i++) {
                av.addComponent(
                    ((EntrustCertDefnInfo)extraCertDefns.elementAt(i)).toASN1Object());
            }
            seq.addComponent(av);
        }
        return seq;
    }

    //
    // Method principally for debugging.
    //
    public String toString() {
        return ASN1.print(toASN1Object());
    }
 
}
