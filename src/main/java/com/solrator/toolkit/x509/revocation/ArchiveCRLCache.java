package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.ASN1Type;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.Base64Exception;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CRLException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * <code>ArchiveCRLCache</code> holds CRLs stored by their distribution points.
 * It can be written to an external resource (using
 * {@link #write(OutputStream, int)}), and later it can be read and parsed
 * (using the
 * {@link #parse(InputStream)}
 * method), thus initializing the Archive CRL cache.
 * </p>
 * <p>
 * The CRLs in this archive are stored according to their distribution points.
 * To look-up a CRL for a specific distribution point, use
 * {@link #getCrlsByType(Collection, RevocationListKind, GeneralNames)}.
 * </p>
 */
public class ArchiveCRLCache extends RevocationStore {
    /**
     * Mode used to write the information of all the CRLs (ARLs and CRLs) which
     * were in this <code>ArchiveCRLCache</code> when {@link #write(OutputStream, int)}
     * was called.
     * @see #write(OutputStream, int)
     * @see #ARL_ONLY
     * @see #CRL_ONLY
     */
    public static final int CRL_AND_ARL = 3;

    /**
     * Mode used to write only the information of the ARLs which
     * were in this <code>ArchiveCRLCache</code> when {@link #write(OutputStream, int)}
     * was called.
     * @see #write(OutputStream, int)
     * @see #CRL_AND_ARL
     * @see #CRL_ONLY
     */
    public static final int ARL_ONLY = 2;

    /**
     * Mode used to write only the information of the CRLs which
     * were in this <code>ArchiveCRLCache</code> when {@link #write(OutputStream, int)}
     * was called.
     * @see #write(OutputStream, int)
     * @see #CRL_AND_ARL
     * @see #ARL_ONLY
     */
    public static final int CRL_ONLY = 1;

    /**
     * Key: DP<br>
     * Value: List of the CRLs for that DP
     */
    Map crlsByDistPoint = new HashMap();

    /**
     * A CRL stays current until nextUpdate plus the grace period. For example, nextUpdate 10:00
     * with a one-hour grace is current before 11:00 and expired at exactly 11:00. A CRL without
     * nextUpdate is always current.
     */
    boolean isCurrent(X509CRL  clr) {
    boolean retVal = true;
        Date nextUpdate = clr.getNextUpdate();
        if(nextUpdate != null) {
          if((nextUpdate.getTime() + CollectionRS.getGracePeriodMillis(m_validationInfo))
                    <= System.currentTimeMillis()) {
            retVal = false;
          }
        }
    return retVal;
    }

    /**
     * A missing or empty entry yields null, and parse treats that as the end of an 'RLn' list or
     * an absent 'CRL'/'CRL1'. Invalid Base64 is fatal rather than skipped.
     */
    private byte[] readBase64Value(IniFile iniFile, String sectionName, String rlName) throws UserFatalException {
        String value = iniFile.getString(sectionName, rlName);

        if ((value == null) || (value.length() == 0)) {
            return null;
        } else {
            try {
                return Util.Base64Decode(Util.toASCIIBytes(value));
            } catch (Base64Exception b64e) {
                throw new UserFatalException("The entry '" + rlName + "' in section '" + sectionName + "' does not represent a Base64 encoded string", b64e);
            }
        }
    }

    protected String getName() {
        return "Archive Cache revocation store";
    }

    /**
     * Adds the given CRL/ARL under the given distribution point, unless it is
     * already stored there.
     */
    void addCRLAt(GeneralName dp, InternalX509CRL crl) {
        // The map is locked so concurrent adds to the same DP cannot create two lists. Duplicates
        // are detected with List.contains, so they depend on InternalX509CRL.equals.
        synchronized (crlsByDistPoint) {
            List crlList = (List) crlsByDistPoint.get(dp);

            if (crlList == null) {
                crlList = new LinkedList();
                crlList.add(crl);
                crlsByDistPoint.put(dp, crlList);
            } else {
            	if(!crlList.contains(crl)) {
            		crlList.add(crl);
            	}
            }
        }
    }

    /**
     * Adds the CRLs stored for the first of the given DPs that has any to
     * 'selectedCRLs' and returns that DP, or <code>null</code> if none is
     * found. The list type is not used for filtering.
     */
    protected GeneralName getCrlsByType(Collection selectedCRLs, RevocationListKind listType, GeneralNames dps) {
        GeneralName selectedDp = null;

        synchronized (crlsByDistPoint) {
            Enumeration crldps = dps.getNames();

            boolean foundType = false;

            // The DPs are searched in the order given, and the first one with a non-empty list
            // wins. CRLs at later DPs are never added, even if they are stored.
            while (crldps.hasMoreElements()) {
                GeneralName nextDp = (GeneralName) crldps.nextElement();
                List crlList = (List) crlsByDistPoint.get(nextDp);

                if (crlList == null) {
                    continue;
                }

                Iterator iterator = crlList.iterator();

                while (iterator.hasNext()) {
                    selectedCRLs.add(iterator.next());
                    foundType = true;
                }

                if (foundType) {
                	selectedDp = nextDp;
                	break;
                }
            }
        }
        return selectedDp;
    }

    /**
     * Writes the CRLs stored in this
     * <code>ArchiveCRLCache</code> to the 'outputStream' parameter according
     * to the specified mode ('mode' parameter).
     * <br>
     * To construct this <code>ArchiveCRLCache</code> again,
     * {@link #ArchiveCRLCache(InputStream, ValidationInfo)} or
     * {@link #parse(InputStream)}
     * can be called during initialization.
     * <br>
     * NOTE: the CRLs are distributed among the 'sections' in the initialization
     * file according to their distribution points.
     * @param outputStream The output stream where the CRLs ('mode'-specific)
     *            available in this <code>ArchiveCRLCache</code> are to be
     *            written.
     * @param mode Either <code>ARL_ONLY</code>, <code>CRL_ONLY</code> or
     *            <code>CRL_AND_ARL</code>. Only the CRLs of the type
     *            indicated are written.
     * @exception CRLException if there is an error retrieving the contents of
     *                one of the CRLs.
     * @exception IllegalArgumentException in the event 'outputStream' is
     *                <code>null</code> or if 'mode' is invalid.
     */
    public void write(OutputStream outputStream, int mode) throws CRLException, IllegalArgumentException {
        if (outputStream == null) {
            throw new IllegalArgumentException("'outputStream' cannot be null");
        } else if ((mode != ARL_ONLY) && (mode != CRL_ONLY) && (mode != CRL_AND_ARL)) {
            throw new IllegalArgumentException("Invalid write mode specified");
        }

        IniFile iniFile = new IniFile();

        //Expired CRLs are not removed while writing
        synchronized (crlsByDistPoint) {
        Iterator crlEntryIterator = crlsByDistPoint.entrySet().iterator();

        while (crlEntryIterator.hasNext()) {
            Map.Entry nextEntry = (Map.Entry) crlEntryIterator.next();
            GeneralName dp = (GeneralName) nextEntry.getKey();

            // The section name is the Base64 of the UTF-8 DP name string. parse decodes it and
            // tries it first as an RFC 2253 DN, then as a URL, so DP names of other forms are
            // skipped when read back.
            String sectionName = new PEMString(Util.toASCIIString(Util.Base64Encode(Util.toUTF8Bytes(dp.getName().toString())))).getPemString();
            boolean dpMatched = false;
            int crlCount = 0;

            Iterator iterator = ((List) nextEntry.getValue()).iterator();

            while (iterator.hasNext()) {
                InternalX509CRL crl = (InternalX509CRL) iterator.next();

                //Based on the mode specified, determine if CRL type matches
                //the one indicated in the method invocation
                IssuingDistributionPoint distributionPoint = crl.getIssuingDistributionPoint();

                // CRLs without an issuing distribution point are written in every mode. ARL_ONLY
                // drops user-only lists, and CRL_ONLY drops CA-only lists.
                if (distributionPoint != null) {
                    if ((mode == ARL_ONLY) && distributionPoint.getOnlyContainsUserCerts()) {
                        continue;
                    } else if ((mode == CRL_ONLY) && distributionPoint.getOnlyContainsCaCerts()) {
                        continue;
                    }
                }

                // RL numbers start at 1 and rise without gaps only over written CRLs. parse stops
                // at the first missing 'RLn', so a gap would hide every later entry.
                crlCount++;

                byte encodedCRL[] = crl.getEncoded();

                if (!dpMatched) {
                    dpMatched = true;

                    //Also store the first RL split in two halves, under
                    //'CRL' and 'CRL1'
                    int crlLength = encodedCRL.length;
                    // For a 7-byte CRL, 'CRL' gets bytes 0-2, then sharedLength becomes 4 and
                    // 'CRL1' gets bytes 3-6. An 8-byte CRL splits 0-3 and 4-7. Either way the
                    // concatenation in parse restores the full encoding.
                    int sharedLength = crlLength/2;
                    byte subArray[] = new byte[sharedLength];

                    //First half
                    System.arraycopy(encodedCRL, 0, subArray, 0, sharedLength);
                    iniFile.putString(sectionName, "CRL", new PEMString(Util.toASCIIString(Util.Base64Encode(subArray))).getPemString());

                    //Second half
                    //Extra byte to accommodate odd values
                    if ((crlLength % 2) != 0) {
                        sharedLength++;
                        subArray = new byte[sharedLength];
                    }

                    System.arraycopy(encodedCRL, crlLength - sharedLength, subArray, 0, sharedLength);
                    iniFile.putString(sectionName, "CRL1", new PEMString(Util.toASCIIString(Util.Base64Encode(subArray))).getPemString());
                }

                PEMString crlString = new PEMString(Util.toASCIIString(Util.Base64Encode(encodedCRL)));
                iniFile.putString(sectionName, new StringBuffer("RL").append(crlCount).toString(), crlString.getPemString());
            }

            // numRLs is written only for sections with at least one CRL. parse does not read it
            // and relies on the RL1, RL2, ... sequence instead.
            if (crlCount != 0) {
                iniFile.putInt(sectionName, "numRLs", crlCount);
            }
        }

        }

        iniFile.writeStream(outputStream);
    }

    /**
     * Removes all CRLs stored for the indicated distribution point. It may be
     * used by users that implement their own policy for handling of expired or
     * corrupt CRLs.
     */
    public void removeCRL(ASN1Type distributionPointName) {
        if (distributionPointName == null) {
            return;
        }

        if (log.isFineTraceEnabled()) {
            trace("All CRLs at DP '" + distributionPointName + "' were manually removed");
        }

        // A Name is looked up as a directoryName GeneralName, matching how addCRL stores it. Any
        // other type must be GeneralNames, and each of its names is removed.
        synchronized (crlsByDistPoint) {
        if (distributionPointName instanceof Name) {
            crlsByDistPoint.remove(new GeneralName(GeneralName.directoryName, distributionPointName));
        } else {
            try {
                GeneralNames dps = (GeneralNames) distributionPointName;
                Enumeration crldps = dps.getNames();

                while (crldps.hasMoreElements()) {
                    crlsByDistPoint.remove(crldps.nextElement());
                }

                return;
            } catch (Exception e) {
                throw new ClassCastException("'distributionPointName' must be either a GeneralNames or Name structure");
            }
        }
        }
    }

    /**
     * Decodes the information provided in 'inputStream' and populates this
     * <code>ArchiveCRLCache</code> with the CRLs contained within
     * (considering the CRL content representation in 'inputStream' must be
     * consistent with the one generated by
     * {@link #write(OutputStream, int)}). This
     * method can be invoked several times during or after initialization to add
     * the data exported by several <code>ArchiveCRLCache</code>s.
     * <br>
     * NOTE: the CRLs are distributed among the 'sections' in the initialization
     * file according to their distribution points.
     * @param inputStream InputStream containing the initialization information
     *            for this <code>ArchiveCRLCache</code>.
     * @throws UserFatalException If an error occurs parsing the contents of
     *             'inputStream' (e.g. data is corrupted or improperly
     *             formatted,etc)
     */
    public void parse(InputStream inputStream) throws UserFatalException {
        if (inputStream == null) {
            throw new IllegalArgumentException("'inputStream' cannot be null");
        }

        //Read the sections (distribution points) in the file
        IniFile iniFile = new IniFile(inputStream);

        Enumeration dpSectionNames = iniFile.getSectionNames();

        try {
            while (dpSectionNames.hasMoreElements()) {
                GeneralName generalDp = null;

                String sectionName = (String) dpSectionNames.nextElement();
                String base64DecodedSectionName = null;

                try {
                    base64DecodedSectionName = Util.toUTF8String(Util.Base64Decode(Util.toASCIIBytes(sectionName)));
                } catch (Base64Exception b64e) {
                    traceException("The section '" + sectionName + "' does not represent a Base64 encoded string", b64e);
                    continue;
                }

                try {
                    // A decoded name that parses as a DN is always stored as a directoryName, even
                    // if it could also be read as a URL.
                    ASN1Type dpName = new RFC2253NameParser(base64DecodedSectionName).parse();
                    generalDp = new GeneralName(GeneralName.directoryName, dpName);
                } catch (RFC2253NameParserException dpParseException) {
                    try {
                        new URL(base64DecodedSectionName);
                    } catch (MalformedURLException e) {
                        trace("The section '" + sectionName + "' does not represent a Base64 encoded DN or a URL: Base64 decoded section section name = '" + base64DecodedSectionName + "'");
                        continue;
                    }

                    generalDp = new GeneralName(GeneralName.uniformResourceIdentifier, base64DecodedSectionName);
                }

                String displayNumAvailableCertsValue = iniFile.getString(sectionName, "RL1");

                //Use this iteration to parse both formats ('CRL' and 'RLx')
                if ((displayNumAvailableCertsValue == null) || (displayNumAvailableCertsValue.length() == 0)) {
                    byte[] certBytes = readBase64Value(iniFile, sectionName, "CRL");

                    if (certBytes != null) {
                        byte[] secondCertBytes = readBase64Value(iniFile, sectionName, "CRL1");

                        if (secondCertBytes != null) {
                            //Concatenate both arrays
                            byte[] newCertBytes = new byte[certBytes.length + secondCertBytes.length];
                            System.arraycopy(certBytes, 0, newCertBytes, 0, certBytes.length);
                            System.arraycopy(secondCertBytes, 0, newCertBytes, certBytes.length, secondCertBytes.length);

                            certBytes = newCertBytes;
                        }

                        InternalX509CRL crl;

                        try {
                            crl = new InternalX509CRL(certBytes);
                        } catch (CRLException crlException) {
                            throw new UserFatalException("The entries 'CRL' and 'CRL1' in section '" + sectionName + "' do not contain a" + " properly formatted ASN.1 representation of a CRL", crlException);
                        }

                        addCRLAt(generalDp, crl);
                        //Check that trace needs to be executed, as describe() can be time consuming
                        if (log.isFineTraceEnabled()) {
                            trace("CRL (" + crl.describe() + ") at DP '" + generalDp + "' was added during parsing ('CRL' format)");
                        }
                    }
                } else {
                    for (int i = 1;; i++) {
                        byte[] certBytes = readBase64Value(iniFile, sectionName, "RL" + i);
                        if (certBytes == null) {
                            break;
                        }

                        InternalX509CRL crl;

                        try {
                            crl = new InternalX509CRL(certBytes);
                        } catch (CRLException crlException) {
                            throw new UserFatalException("The entry 'RL" + i + "' in section '" + sectionName + "' does not contain a" + " properly formatted ASN.1 representation of a CRL", crlException);
                        }

                        addCRLAt(generalDp, crl);
                        //Check that trace needs to be executed, as describe() can be time consuming
                        if (log.isFineTraceEnabled()) {
                            trace("CRL (" + crl.describe() + ") at DP '" + generalDp + "' was added during parsing ('RL' format)");
                        }
                    }
                }
            }
        } catch (UserFatalException e) {
            // CRLs added before a failing entry stay in the cache, since nothing is rolled back.
            throw new UserFatalException("An error occurred while decoding the archive CRL cache representation", e);
        }
    }

    /**
     * Populates 'crlResourceStore' with the contents of this
     * <code>ArchiveCRLCache</code> whose 'nextUpdate' (considering the CRL
     * grace period) has not passed.
     * @param crlResourceStore The <code>RevocationStore</code> to which this
     *            <code>ArchiveCRLCache</code>'s contents will be written to
     *            (if the CRL contained in this cache has not expired).
     */
    public void initMemoryCache(CachedCRLRS crlResourceStore) {
        // Only current CRLs are copied, and expired ones stay in the archive until cleanup is
        // called.
        Map.Entry dpAndListEntry;

        Iterator crlEntryIterator = this.crlsByDistPoint.entrySet().iterator();

        while (crlEntryIterator.hasNext()) {
            dpAndListEntry = (Map.Entry) crlEntryIterator.next();
            GeneralName dp = (GeneralName) dpAndListEntry.getKey();
            Iterator crlListIterator = ((List) dpAndListEntry.getValue()).iterator();

            while (crlListIterator.hasNext()) {
                InternalX509CRL archivedCRL = (InternalX509CRL) crlListIterator.next();
                if (!isCurrent(archivedCRL)) {
                    continue;
                } else {
                    if (log.isFineTraceEnabled()) {
                        crlResourceStore.trace("CRL (" + archivedCRL.describe() + ") at DP '" + dp + "' added from Archive CRL Cache");
                    }

                    crlResourceStore.addCRL(dp, archivedCRL);
                }
            }
        }
    }

    /**
     * Removes the CRLs that have expired (as defined by the
     * <code>nextUpdate</code> field) from this <code>ArchiveCRLCache</code>.
     */
    public void cleanup() {
        //Remove expired CRLs
        synchronized (crlsByDistPoint) {
        Iterator crlEntryIterator = crlsByDistPoint.entrySet().iterator();
        boolean removeAll;

        while (crlEntryIterator.hasNext()) {
            Map.Entry nextEntry = (Map.Entry) crlEntryIterator.next();
            // A DP entry is dropped when none of its CRLs remain current, which includes an entry
            // whose list is empty.
            removeAll = true;

            Iterator iterator = ((List) nextEntry.getValue()).iterator();

            while (iterator.hasNext()) {
                InternalX509CRL crl = (InternalX509CRL) iterator.next();

                if (!isCurrent(crl)) {
                    //Check that trace needs to be executed, as
                    //describe() can be time consuming
                    if (log.isFineTraceEnabled()) {
                        trace("Removing expired CRL (" + crl.describe() + ") at DP '" + nextEntry.getKey() + "': 'nextUpdate' time has passed (considering CRL grace period) for this CRL");
                    }
                    iterator.remove();
                } else {
                    removeAll = false;
                }
            }

            if (removeAll) {
                crlEntryIterator.remove();
            }
        }
        }
    }

    /**
     * Adds the contents of the 'writerStore' to the contents of this
     * <code>ArchiveCRLCache</code>.
     * @param writerStore The <code>CachedCRLRS</code> whose contents are
     *            added to this <code>ArchiveCRLCache</code>.
     */
    public void addMemoryCache(CachedCRLRS writerStore) {
    	writerStore.exportToArchive(this);
    }

    /**
     * Adds the contents of 'dpAndcrl' to this <code>ArchiveCRLCache</code>.
     * The CRL is stored under each of the distribution point names, unless it
     * is already stored there.
     * @param dpAndcrl The distribution point and CRL to be added to this
     *            <code>ArchiveCRLCache</code> (the 'distribution point' is the
     *            way in which the contents of this <code>ArchiveCRLCache</code>
     *            are cached).
     */
    public void addCRL(DistPointAndCRL dpAndcrl) {
        if (dpAndcrl == null) {
            return;
        }

        //Avoid multiple invocations
        ASN1Type distributionPoint = dpAndcrl.getDistPoint();

        // The CRL is wrapped so that duplicate checks in addCRLAt compare InternalX509CRL
        // instances.
        InternalX509CRL crl = new InternalX509CRL(dpAndcrl.getCRL());

        GeneralName dp = null;

        // A Name is stored under a single directoryName DP, while GeneralNames store the same CRL
        // under each of its names.
        if (distributionPoint instanceof Name) {
            dp = new GeneralName(GeneralName.directoryName, distributionPoint);

            //If the crl is currently in the archive cache it won't figure out which one is newer
            if (log.isFineTraceEnabled()) {
                trace("CRL (" + crl.describe() + ") at DP '" + dp + "' manually added");
            }

            addCRLAt(dp, crl);

            return;
        }

        try {
            Enumeration gnEnum = ((GeneralNames) distributionPoint).getNames();

            while (gnEnum.hasMoreElements()) {
                dp = (GeneralName) gnEnum.nextElement();
                //Check that trace needs to be executed, as
                //describe() can be time consuming
                if (log.isFineTraceEnabled()) {
                    trace("CRL (" + crl.describe() + ") at DP '" + dp + "' manually added");
                }

                addCRLAt(dp, crl);
            }

            return;
        } catch (ClassCastException cce) {
            throw new ClassCastException("The distribution point must be either a GeneralNames or Name structure");
        }
    }

    /**
     * Adds the CRLs contained in 'dpAndCRLArray' (containing distribution point
     * and its CRL) to this <code>ArchiveCRLCache</code>, as
     * {@link #addCRL(DistPointAndCRL)} does for each entry.
     * @param dpAndCRLArray An array of <tt>DistPointAndCRL</tt>s, each
     *            containing the CRL and its distribution point information.
     */
    public void addCRLs(DistPointAndCRL[] dpAndCRLArray) {
        if (dpAndCRLArray == null) {
            return;
        }

        int numArrEntries = dpAndCRLArray.length;

        // Null entries are ignored because addCRL returns on null.
        for (int i = 0; i < numArrEntries; i++) {
            addCRL(dpAndCRLArray[i]);
        }
    }

    /**
     * Parses the provided ASCII encoded <tt>InputStream</tt> and builds an
     * <tt>ArchiveCRLCache</tt> from the content therein. The
     * <tt>InputStream</tt>'s content must have the <tt>ArchiveCRLCache</tt>
     * encoded in the format produced by the
     * {@link #write(OutputStream, int)}
     * method.
     * @param inputStream The ASCII encoded <tt>InputStream</tt> which contains
     *            the CRLs that are to be used as the information for this
     *            object.
     * @param valInf Validation information that will be used by the RS
     *            configuration.
     * @throws UserFatalException if a fatal error occurs parsing the
     *             <tt>inputStream</tt>
     */
    public ArchiveCRLCache(InputStream inputStream, ValidationInfo valInf) throws UserFatalException {
        // The store is initialised before parsing, because parse uses its logging and addCRLAt.
        this(valInf);
        parse(inputStream);
    }

    /**
     * Instantiates an empty <code>ArchiveCRLCache</code>.
     * @param valInf Validation information that will be used by the RS
     *            configuration.
     */
    public ArchiveCRLCache(ValidationInfo valInf) {
        super(valInf);
    }

    String getLogPrefix() {
        return "ArchiveCRLCache";
    }
}
