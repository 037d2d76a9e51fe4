package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A CRL cache stored as one DER SEQUENCE that alternates a distribution point GeneralName with a
 * SEQUENCE of the CRL entries for that name.
 */
public final class ArchiveBinaryCRLCache extends ArchiveCRLCache {

   @Override
   String getLogPrefix() {
      return "ArchiveBinaryCRLCache";
   }

   public ArchiveBinaryCRLCache(final ValidationInfo settings) {
      super(settings);
   }

   /**
    * Fills the cache from inputStream at construction. An unreadable stream leaves it empty, and a
    * bad layout throws UserFatalException.
    */
   public ArchiveBinaryCRLCache(final InputStream inputStream, final ValidationInfo settings) throws UserFatalException {
      super(settings);

      parse(inputStream);
   }

   @Override
   public void parse(final InputStream inputStream) throws UserFatalException {

      if (inputStream == null) {
         throw new IllegalArgumentException("'inputStream' cannot be null");
      }

      // Parse the inputStream Binary file as ASN.1

      ASN1 parser = null;

      // A stream that cannot be read or decoded is only traced and leaves the cache as it was. A
      // wrong component layout below is fatal instead.
      try {
         parser = new ASN1(inputStream);
      } catch (final IOException e) {
         log.trace("Could not read the ArchiveBinaryCacheFile: " + e.getMessage());
         return;
      } catch (final CodingException e) {
         log.trace("Could not read the ArchiveBinaryCacheFile: " + e.getMessage());
         return;
      }

      final SEQUENCE binCacheArcherSequence = (SEQUENCE) parser.toASN1Object();

      // Components must come in name/list pairs, so an odd count is rejected; an empty SEQUENCE adds nothing.
      // For example, 4 components hold 2 names with their lists.
      final int componentCount = binCacheArcherSequence.countComponents();

      // get encoded DPName and then its CRLList

      if ((componentCount % 2) != 0) {
         throw new UserFatalException("Bad ASN.1 encoding for BinaryCacheArchiveFile: not enough components in the SEQUENCE");
      }

      for (int i = 0; i < componentCount; i += 2) {

         // get DPName Component

         try {
            final ASN1Object dpNameComponent = binCacheArcherSequence.getComponentAt(i);

            final GeneralName dpName = new GeneralName(dpNameComponent);

            // parseEntries builds the whole list before anything is added. One bad CRL therefore
            // drops every entry of this name, while pairs added earlier stay in the cache.
            final List entries = parseEntries(binCacheArcherSequence.getComponentAt(i + 1));

            for (final Iterator it = entries.iterator(); it.hasNext();) {

               final InternalX509CRL entry = (InternalX509CRL) it.next();

               addCRLAt(dpName, entry);

            }

         } catch (final CodingException ce) {
            // A failing pair is only traced, and the loop goes on with the next pair.
            log.trace("Problem encountered when decoding CRL List: " + ce.getMessage(), ce);
         } catch (final CRLException ce) {
            log.trace("Problem encountered when decoding CRL List: " + ce.getMessage(), ce);
         }

      }

   }

   /*
    * This method parses the entries in an ArchiveFile. The entries
    * is formatted as an ASN.1 sequence of cached CRL entries.
    */
   List<InternalX509CRL> parseEntries(final ASN1Object crlSequence) throws CRLException, CodingException {

      final List entries = new LinkedList();

      final int componentCount = crlSequence.countComponents();
      ASN1Object asn1Object = null;

      // Each component must decode as a CRLEntry. The first failure throws and the partial list is
      // discarded.
      for (int i = 0; i < componentCount; i++) {
         asn1Object = crlSequence.getComponentAt(i);
         final InternalX509CRL entry = new InternalX509CRL(DerCoder.encode(asn1Object));
         entries.add(entry);
      }

      return entries;
   }

   /**
    * This method writes the cached certificate revocation information
    * as an archive file.
    * @param outputStream outputStream in which to write the Archive file.
    * @param writeMode 1 skips CRLs that only cover CA certificates, 2 skips CRLs
    * that only cover user certificates, 3 writes all CRLs.
    */

   @Override
   public void write(final OutputStream outputStream, final int writeMode) throws IllegalArgumentException, CRLException {

      if (outputStream == null) {
         throw new IllegalArgumentException("'outputStream' cannot be null");
      }

      // Mode 3 skips nothing. CRLs without an IDP are written in every mode.
      if ((writeMode != 2) && (writeMode != 1) && (writeMode != 3)) {
         throw new IllegalArgumentException("Invalid write mode specified");
      }

      // go through entries

      final SEQUENCE archiveSeq = new SEQUENCE();

      synchronized (crlsByDistPoint) {
      for (final Iterator itDPName = crlsByDistPoint.entrySet().iterator(); itDPName.hasNext();) {

         final Map.Entry entry = (Map.Entry) itDPName.next();

         // get Distr. Point Name

         final GeneralName dpName = (GeneralName) entry.getKey();

         // Map iterator for entry list

         final Iterator itEntry = ((List) entry.getValue()).iterator();

         SEQUENCE entriesSequence = null;

         // used for determining if any entries were written for this dpName

         int entriesWrittenCount = 0;

         entriesSequence = new SEQUENCE();

         // iterate through all the CRLEntries for a given distribution point name

         while (itEntry.hasNext()) {

            final InternalX509CRL crlEntry = (InternalX509CRL) itEntry.next();

            // check if the CRL Entry has a respective IDP, and if so, check what its property is

            final IssuingDistributionPoint idp = crlEntry.getIssuingDistributionPoint();

            // if there's no IDP, entry is added anyway

            if (idp != null) {
               // skip user-only CRLs in mode 2 and CA-only CRLs in mode 1

               if ((writeMode == 2) && idp.getOnlyContainsUserCerts()) {
                  continue;
               }
               if ((writeMode == 1) && idp.getOnlyContainsCaCerts()) {
                  continue;
               }
            }

            // Counted only after the IDP filters, so a name whose CRLs are all skipped ends at
            // zero.
            entriesWrittenCount++;

            // add entry to sequence

            entriesSequence.addComponent(crlEntry.toASN1Object());

         } // end while

         // A name is written only with a non-empty list, which keeps the name/list pairing that
         // parse requires.
         if (entriesWrittenCount != 0) {

            // If the name fails to encode, neither component is added, so the pairs stay aligned.
            try {
               // add DPName
               archiveSeq.addComponent(dpName.toASN1Object());

               // add CRLList entrySequence
               archiveSeq.addComponent(entriesSequence);
            } catch (final CodingException ce) {
               log.trace("A problem occured when writing out the Archive Cache DPName Entry: ", ce);
            }

            // if a DPName had no entries, then don't write its DPName entry either.

         }

      } // end while for DPName
      }

      // encode as DER

      try {
         // With no entries, or all of them filtered out, this writes an empty SEQUENCE.
         DerCoder.encodeTo(archiveSeq, outputStream);
      } catch (final IOException ioe) {
         throw new CRLException("Problem encountered when trying to write out the Archive file: " + ioe.getMessage(), ioe);
      }
   }

   @Override
   protected String getName() {
      return "Archive Binary Cache revocation store";
   }

}
