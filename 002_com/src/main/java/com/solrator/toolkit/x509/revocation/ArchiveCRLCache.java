/*
 * Holds CRLs grouped by distribution point name, in a map from each GeneralName to a list of
 * InternalX509CRL objects, and serializes that map to and from an INI-style stream. CRLs arrive
 * through addCRL/addCRLs, through parse, or from a CachedCRLRS whose copyToArchive feeds each
 * entry back through addCRLToMap. They leave through write, through initMemoryCache (which pushes
 * only still-current CRLs into a memory cache) and through getCrlsByType during revocation
 * lookups. cleanup and isCRLCurrent share one expiry rule: nextUpdate plus the configured grace
 * period. Most reads and all changes of crlMap lock on the map itself.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.ASN1Type;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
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

public final class ArchiveCRLCache extends RevocationStore {

    /**
     * The three write modes accepted by write; CRL_AND_ARL is the only one that never filters by
     * issuing distribution point flags.
     */
    public static final int CRL_ONLY = 1;

    public static final int ARL_ONLY = 2;

    public static final int CRL_AND_ARL = 3;

    /**
     * Keys are GeneralName distribution point names and values are LinkedLists of InternalX509CRL;
     * addCRLToMap creates each list with its first CRL, and cleanup drops a key once no current
     * CRL is left under it.
     */
    private Map crlMap = new HashMap();

    @Override
    final String getLogPrefix() {
        return "ArchiveCRLCache";
    }

    public ArchiveCRLCache(ValidationInfo validationInfo) {
        super(validationInfo);
    }

    /**
     * Parses the stream right after construction, so a null stream fails with
     * IllegalArgumentException and a malformed one fails with UserFatalException.
     */
    public ArchiveCRLCache(InputStream inputStream, ValidationInfo validationInfo)
            throws UserFatalException {

        this(validationInfo);
        parse(inputStream);
    }

    /**
     * A null argument is ignored. A Name becomes a single directoryName key, while a GeneralNames
     * stores the same CRL wrapper under every name it contains; any other ASN1Type ends in a
     * ClassCastException.
     */
    public void addCRL(DistPointAndCRL distPointAndCRL) {
        GeneralName gname = null;
        if (distPointAndCRL == null) {
            return;
        }
        ASN1Type dname = distPointAndCRL.getDistPoint();
        InternalX509CRL crl = new InternalX509CRL(distPointAndCRL.getCRL());
        if (dname instanceof Name) {
            gname = new GeneralName(GeneralName.directoryName, dname);

            if (LOG.isFineTraceEnabled()) {
                trace("CRL (" + crl.describe() + ") at DP '" + gname
                        + "' manually added");
            }
            addCRLToMap(gname, crl);
        } else {

            try {

                GeneralNames names = (GeneralNames) dname;
                Enumeration nameGenerator = names.getNames();
                while (nameGenerator.hasMoreElements()) {
                    gname = (GeneralName) nameGenerator.nextElement();

                    if (LOG.isFineTraceEnabled()) {
                        trace("CRL (" + crl.describe() + ") at DP '" + gname
                                + "' manually added");
                    }
                    addCRLToMap(gname, crl);
                }
            } catch (ClassCastException cce) {
                throw new ClassCastException(
                        "The distribution point must be either a GeneralNames or Name structure");
            }
        }
    }

    /**
     * A null array is ignored, and each element goes through addCRL in order, so a bad
     * distribution point type stops the loop after earlier elements are stored.
     */
    public void addCRLs(DistPointAndCRL[] crls) {
        if (crls == null) {
            return;
        }

        for (int i = 0; i < crls.length; i++) {
            addCRL(crls[i]);
        }
    }

    /**
     * The memory cache walks its own entries under its own lock and calls addCRLToMap here for
     * each one, so duplicates already present in this archive are not added twice.
     */
    public void addMemoryCache(CachedCRLRS memoryCache) {
        memoryCache.copyToArchive(this);
    }

    /**
     * Removes each CRL that fails isCRLCurrent through the iterator, which avoids a
     * ConcurrentModificationException, then removes the whole distribution point entry when none
     * of its CRLs is current.
     */
    public void cleanup() {
        synchronized (crlMap) {
        Iterator distPointItr = crlMap.entrySet().iterator();
        while (distPointItr.hasNext()) {
            Map.Entry entry = (Map.Entry) distPointItr.next();
            boolean areAllCRLsExpired = true;
            Iterator crlsItr = ((List) entry.getValue()).iterator();
            while (crlsItr.hasNext()) {
                InternalX509CRL crl = (InternalX509CRL) crlsItr.next();
                if (!isCRLCurrent(crl)) {
                    if (LOG.isFineTraceEnabled()) {
                        trace("Removing expired CRL ("
                                + crl.describe()
                                + ") at DP '"
                                + entry.getKey()
                                + "': 'nextUpdate' time has passed (considering CRL grace period) for this CRL");
                    }
                    crlsItr.remove();
                } else {
                    areAllCRLsExpired = false;
                }
            }
            if (areAllCRLsExpired) {
                distPointItr.remove();
            }
        }
        }
    }

    /**
     * Skips expired CRLs instead of removing them, so the archive itself is left unchanged;
     * addCRLToCache does nothing when the memory cache is disabled.
     */
    public void initMemoryCache(CachedCRLRS memoryCache) {

        Iterator distPoints = crlMap.entrySet().iterator();
        while (distPoints.hasNext()) {
            Map.Entry distPoint = (Map.Entry) distPoints.next();
            GeneralName dname = (GeneralName) distPoint.getKey();

            Iterator crls = ((List) distPoint.getValue()).iterator();
            InternalX509CRL crl;
            while (crls.hasNext()) {
                crl = (InternalX509CRL) crls.next();

                if (!isCRLCurrent(crl)) {
                    continue;
                }
                if (LOG.isFineTraceEnabled()) {
                    memoryCache.trace("CRL (" + crl.describe()
                            + ") at DP '" + dname
                            + "' added from Archive CRL Cache");
                }
                memoryCache.addCRLToCache(dname, crl);
            }
        }
    }

    /**
     * Each section name is Base64 of a UTF-8 string. It is tried first as an RFC 2253 DN and then
     * as a URL, and a section matching neither, or whose name is not valid Base64, is skipped with
     * a trace. A CRL entry that fails to decode aborts the whole parse, but CRLs from earlier
     * sections stay in the map.
     */
    public void parse(InputStream stream) throws UserFatalException {
        if (stream == null) {
            throw new IllegalArgumentException("'inputStream' cannot be null");
        }

        IniFile iniFile = new IniFile(stream);
        Enumeration sectionNames = iniFile.getSectionNames();

        try {
            while (sectionNames.hasMoreElements()) {
                String sectionName = (String) sectionNames.nextElement();
                String directoryName = null;
                try {
                    directoryName = Util.toUTF8String(Util.Base64Decode(Util
                            .toASCIIBytes(sectionName)));
                } catch (iaik.utils.Base64Exception e) {

                    trace("The section '"
                            + sectionName
                            + "' does not represent a Base64 encoded string",
                            e);
                    continue;
                }

                GeneralName gname = null;
                try {
                    gname = new GeneralName(GeneralName.directoryName,
                            new RFC2253NameParser(directoryName).parse());
                } catch (RFC2253NameParserException e) {
                    try {
                        new URL(directoryName);
                        gname = new GeneralName(
                                GeneralName.uniformResourceIdentifier,
                                directoryName);
                    } catch (MalformedURLException mue) {

                        trace("The section '"
                                + sectionName
                                + "' does not represent a Base64 encoded DN or a URL: Base64 decoded section section name = '"
                                + directoryName + "'");
                        continue;
                    }
                }

                // The RL format takes precedence: if RL1 is present and non-empty, the CRL and
                // CRL1 keys of that section are never read.
                String numRLs = iniFile.getString(sectionName, "RL1");
                if (numRLs != null && numRLs.length() != 0) {

                    boolean moreRLs = true;
                    int rlIndex = 1;
                    // Reads RL1, RL2 and so on until the first missing or empty key, so a gap ends
                    // the list; for example, with RL1, RL2 and RL4 present only two CRLs are
                    // loaded.
                    while (moreRLs) {
                        byte[] crlEntry = readBase64Entry(iniFile, sectionName,
                                "RL" + rlIndex);
                        if (crlEntry == null) {
                            moreRLs = false;
                            break;
                        }

                        InternalX509CRL internalCRL = null;
                        try {
                            internalCRL = new InternalX509CRL(crlEntry);
                        } catch (CRLException e1) {
                            throw new UserFatalException(
                                    "The entry 'RL"
                                            + rlIndex
                                            + "' in section '"
                                            + sectionName
                                            + "' does not contain a properly formatted ASN.1 representation of a CRL",
                                    e1);
                        }
                        addCRLToMap(gname, internalCRL);

                        if (LOG.isFineTraceEnabled()) {
                            trace("CRL (" + internalCRL.describe() + ") at DP '"
                                    + gname + "' was added during parsing "
                                    + "('RL' format)");
                        }
                        rlIndex++;
                    }
                    continue;
                }

                // In the CRL format, a section without a CRL key contributes nothing, and CRL1,
                // when present, holds the second half of the encoding that write splits off.
                byte[] crl1Bytes = readBase64Entry(iniFile, sectionName, "CRL");
                if (crl1Bytes == null) {
                    continue;
                }
                byte[] crl2Bytes = readBase64Entry(iniFile, sectionName, "CRL1");
                // Joins the two halves back into one encoding; for example, a 3-byte CRL entry
                // followed by a 4-byte CRL1 entry gives the 7-byte DER passed to InternalX509CRL.
                if (crl2Bytes != null) {
                    int crl1Len = crl1Bytes.length;
                    int crl2Len = crl2Bytes.length;
                    byte[] crlBytes = new byte[crl1Len + crl2Len];
                    System.arraycopy(crl1Bytes, 0, crlBytes, 0, crl1Len);
                    System.arraycopy(crl2Bytes, 0, crlBytes, crl1Len, crl2Len);
                    crl1Bytes = crlBytes;
                }

                InternalX509CRL internalCRL = null;
                try {
                    internalCRL = new InternalX509CRL(crl1Bytes);
                } catch (CRLException e) {
                    throw new UserFatalException(
                            "The entries 'CRL' and 'CRL1' in section '"
                                    + sectionName
                                    + "' do not contain a properly formatted ASN.1 representation of a CRL",
                            e);
                }
                addCRLToMap(gname, internalCRL);

                if (LOG.isFineTraceEnabled()) {
                    trace("CRL (" + internalCRL.describe() + ") at DP '"
                            + gname + "' was added during parsing "
                            + "('CRL' format)");
                }
            }
        } catch (UserFatalException e) {
            // Wraps every per-entry failure in one outer message, with the original failure kept
            // as the cause.
            throw new UserFatalException(
                    "An error occurred while decoding the archive CRL cache representation",
                    e);
        }
    }

    /**
     * Removes whole distribution point entries, not single CRLs. A null name is ignored, and any
     * exception while treating a non-Name as GeneralNames is reported as a ClassCastException.
     */
    public void removeCRL(ASN1Type distPointName) {
        if (distPointName == null) {
            return;
        }

        if (LOG.isFineTraceEnabled()) {
            trace("All CRLs at DP '" + distPointName
                    + "' were manually removed");
        }

        synchronized (crlMap) {
        if (distPointName instanceof Name) {
            crlMap.remove(new GeneralName(GeneralName.directoryName,
                    distPointName));
        } else {

            try {
                GeneralNames names = (GeneralNames) distPointName;
                Enumeration nameGenerator = names.getNames();
                while (nameGenerator.hasMoreElements()) {
                    crlMap.remove(nameGenerator.nextElement());
                }
            } catch (Exception e) {
                throw new ClassCastException(
                        "'distributionPointName' must be either a GeneralNames or Name structure");
            }
        }
        }
    }

    /**
     * Each distribution point becomes a section named by the PEM-wrapped Base64 of the UTF-8 bytes
     * of its name. The section holds every written CRL as RL1, RL2 and so on, plus the first
     * written CRL split across CRL and CRL1, so both formats read by parse are produced.
     */
    public void write(OutputStream outputStream, int writeMode)
            throws IllegalArgumentException, CRLException {

        if (outputStream == null) {
            throw new IllegalArgumentException("'outputStream' cannot be null");
        }
        // Any value other than 1, 2 or 3 is rejected before anything is written.
        if (writeMode != ARL_ONLY && writeMode != CRL_ONLY
                && writeMode != CRL_AND_ARL) {
            throw new IllegalArgumentException("Invalid write mode specified");
        }

        IniFile out = new IniFile();

        synchronized (crlMap) {
        Iterator dpItr = crlMap.entrySet().iterator();
        while (dpItr.hasNext()) {
            Map.Entry dpEntry = (Map.Entry) dpItr.next();
            GeneralName dname = (GeneralName) dpEntry.getKey();

            String b64DName = new PEMString(Util.toASCIIString(Util
                    .Base64Encode(Util.toUTF8Bytes(dname.getName().toString()))))
                    .getPemString();

            int rlIndex = 0;
            boolean firstEntry = true;

            Iterator crlItr = ((List) dpEntry.getValue()).iterator();
            while (crlItr.hasNext()) {
                InternalX509CRL crl = (InternalX509CRL) crlItr.next();

                IssuingDistributionPoint idp = crl
                        .getIssuingDistributionPoint();
                // A CRL without an issuing distribution point extension is written in every mode;
                // ARL_ONLY drops CRLs marked as covering only user certificates, and CRL_ONLY
                // drops those covering only CA certificates.
                if (idp != null) {

                    if (writeMode == ARL_ONLY
                            && idp.getOnlyContainsUserCerts()) {
                        continue;
                    } else if (writeMode == CRL_ONLY
                            && idp.getOnlyContainsCaCerts()) {
                        continue;
                    }
                }
                // rlIndex counts only the CRLs that pass the filter, so RL keys stay consecutive,
                // which parse needs because it stops at the first missing index.
                rlIndex++;
                byte[] encodedCRL = crl.getEncoded();

                if (firstEntry) {
                    firstEntry = false;

                    // For an odd length the first half is rounded down and the second half rounded
                    // up; with 7 bytes, CRL gets bytes 0 to 2 and CRL1 gets bytes 3 to 6 (copied
                    // from 7 - 4 = 3). With 6 bytes each key gets three bytes.
                    int totalLength = encodedCRL.length;
                    int crlLength = totalLength / 2;
                    byte[] crlBytes = new byte[crlLength];

                    System.arraycopy(encodedCRL, 0, crlBytes, 0, crlLength);

                    String b64Encoded = new PEMString(Util
                            .toASCIIString(Util.Base64Encode(crlBytes)))
                            .getPemString();
                    out.putString(b64DName, "CRL", b64Encoded);

                    if (totalLength % 2 != 0) {
                        crlLength++;
                        crlBytes = new byte[crlLength];
                    }
                    System.arraycopy(encodedCRL, totalLength - crlLength,
                            crlBytes, 0, crlLength);

                    b64Encoded = new PEMString(Util.toASCIIString(Util
                            .Base64Encode(crlBytes))).getPemString();
                    out.putString(b64DName, "CRL1", b64Encoded);
                }

                String b64Blob = new PEMString(Util.toASCIIString(Util
                        .Base64Encode(encodedCRL))).getPemString();
                out.putString(b64DName, "RL" + rlIndex, b64Blob);

            }

            // numRLs is written only when at least one CRL passed the filter for this distribution
            // point.
            if (rlIndex != 0) {
                out.putInt(b64DName, "numRLs", rlIndex);
            }
        }
        }

        out.writeStream(outputStream);
    }

    /**
     * Returns the first distribution point name, in the order given, whose list adds at least one
     * CRL to crlSet; later names are not examined, and null means no name had an entry here.
     */
    @Override
    protected GeneralName getCrlsByType(Collection crlSet, CRLType revTp,
            GeneralNames distPointNames) {

        synchronized (crlMap) {
            GeneralName dname = null;
            List crls = null;
            Enumeration gnames = distPointNames.getNames();
            boolean isFirst = true;

            while (gnames.hasMoreElements()) {

                dname = (GeneralName) gnames.nextElement();
                crls = (List) crlMap.get(dname);
                if (crls == null) {
                    continue;
                }

                Iterator itr = crls.iterator();
                while (itr.hasNext()) {
                    crlSet.add(itr.next());
                    isFirst = false;
                }
                if (!isFirst) {
                    return dname;
                }
            }
            return null;
        }
    }

    /**
     * A CRL already in the list is not added again, as decided by the list's contains check on
     * InternalX509CRL.
     */
    void addCRLToMap(GeneralName dname, InternalX509CRL crl) {
        synchronized (crlMap) {
            List crlList =  (List) crlMap.get(dname);
            if (crlList == null) {
                crlList =  new LinkedList();
                crlList.add(crl);
                crlMap.put(dname, crlList);
            } else if (!crlList.contains(crl)) {
                crlList.add(crl);
            }
        }
    }

    @Override
    protected String getName() {
        return "Archive Cache revocation store";
    }

    /**
     * Returns null for a missing or empty key, which callers treat as absent, but throws
     * UserFatalException for text that is present and not valid Base64.
     */
    private byte[] readBase64Entry(IniFile iniFile, String section, String key)
            throws UserFatalException {

        String base64Entry = iniFile.getString(section, key);
        if (base64Entry != null && base64Entry.length() != 0) {

            try {
                return Util.Base64Decode(Util.toASCIIBytes(base64Entry));
            } catch (iaik.utils.Base64Exception e) {
                throw new UserFatalException("The entry '" + key
                        + "' in section '" + section
                        + "' does not represent a Base64 encoded string", e);
            }
        }
        return null;
    }

    /**
     * A CRL with no nextUpdate never expires here. Otherwise it stays current until nextUpdate
     * plus the grace period: with nextUpdate at T and a 60000 ms grace, it is current before T +
     * 60000 and expired from that instant on.
     */
    boolean isCRLCurrent(X509CRL crl) {
        Date nextUpdate = crl.getNextUpdate();
        if (nextUpdate == null) {
            return true;
        }
        if ((nextUpdate.getTime() + CollectionRS.getCRLGracePeriod(m_validationInfo)) <= System
                .currentTimeMillis()) {

            return false;
        }
        return true;
    }

}
