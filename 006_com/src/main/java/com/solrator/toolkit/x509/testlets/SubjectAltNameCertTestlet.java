/*
 * Checks a subject alternative name extension by marking each name form that appears with a
 * missing or empty value. notify stores the names and the criticality flag, validate runs the
 * checks, and reset clears them for the next extension. A marked form fails at once when the
 * extension is critical. When it is not critical, a marked form fails if the subject DN is empty,
 * or if the certificate's name constraints contain subtrees of that name type.
 */
package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectAltName;

import java.util.Enumeration;

public class SubjectAltNameCertTestlet implements CertTestlet 
{
  private GeneralNames generalNames = null;
  private boolean critical              = false;

  public void init(X509Certificate[] chain, TestletDataSet testletDataSet) {}

  /**
   * The cast assumes the extension is a SubjectAltName; ExtensionTester calls this only for that
   * OID and never passes a null extension to this testlet.
   */
  public void notify(V3Extension extension, TestletDataSet testletDataSet) 
  {
    SubjectAltName san = (SubjectAltName)extension;
    this.generalNames = san.getGeneralNames();
    this.critical     = san.isCritical();
  }

  public void validate(final X509Certificate cert, TestletDataSet testletDataSet) throws ExtensionException 
  {

    /* A critical extension must contain at least one name. */
    if (this.critical) 
    {
      if (!this.generalNames.getNames().hasMoreElements())
        throw new ExtensionException("No recognized name form found in this critical extension.");
    }

    // Indexed by GeneralName type; the nine slots cover the GeneralName choices, from otherName at
    // 0 to registeredID at 8.
    final boolean[] parseFailures = new boolean[9];

    for (java.util.Enumeration banana = this.generalNames.getNames(); banana.hasMoreElements();) 
    {
      GeneralName gn = (GeneralName)banana.nextElement();
      int formType = gn.getType();

      /* A missing name counts as a parse failure. */
      if (gn.getName() == null) 
      {
        parseFailures[formType] = true;
        continue;
      }

      /* Empty values also count as parse failures. */
      switch (formType) 
      {
        case GeneralName.rfc822Name:
        if (((String)gn.getName()).length() == 0) 
        {
          parseFailures[formType] = true;
          continue;
        }
        break;

        case GeneralName.dNSName:
        if (((String)gn.getName()).length() == 0) 
        {
          parseFailures[formType] = true;
          continue;
        }
        break;

        // x400Address, otherName and ediPartyName values are not checked for emptiness; only a
        // null value marks them.
        case GeneralName.x400Address: 
        {
          break;
        }

        case GeneralName.directoryName:

        if (((Name)gn.getName()).isEmpty()) 
        {
          parseFailures[formType] = true;
          continue;
        }

        break;

        case GeneralName.otherName: 
        {
          break;

        }

        case GeneralName.ediPartyName: 
        {
          //do nothing
          break;
        }

        case GeneralName.uniformResourceIdentifier:
        if (((String)gn.getName()).length() == 0) 
        {
          parseFailures[formType] = true;
          continue;
        }
        break;

        case GeneralName.iPAddress:
        if (((String)gn.getName()).length() == 0) 
        {
          parseFailures[formType] = true;
          continue;
        }
        break;

        case GeneralName.registeredID:

        if (((ObjectID)gn.getName()).getID().length() == 0) 
        {
          parseFailures[formType] = true;
          continue;
        }

        break;

        default:
        {
          break;
        }
      }
    }

    // The first marked form, in ascending type order, decides the outcome when the extension is
    // critical.
    for (int i = 0; i < parseFailures.length; i++) 
    {
      if (parseFailures[i]) 
      {
        if (this.critical)
          throw new ExtensionException("Failed parsing name form " + i + " in this critical extension.");

        /* Check to see if there is subjectdn inclusion. */
        Name subject = (Name)cert.getSubjectDN();

        if (subject != null && !subject.isEmpty())  
        {
          try 
          {
            // With a non-empty subject, a marked form fails only if the name constraints mention
            // that type. For example, an empty dNSName (type 2) fails only when some permitted or
            // excluded subtree has a dNSName base.
            iaik.x509.extensions.NameConstraints nc = (iaik.x509.extensions.NameConstraints)cert.getExtension(iaik.x509.extensions.NameConstraints.oid);

            if (nc != null
                  && ((containsNameType(nc.getExcludedSubtrees(), i))
                  || (containsNameType(nc.getPermittedSubtrees(), i))))
              throw new ExtensionException("Failed parsing name form " + i + " in this extension.");
          } 
          catch (ExtensionException e) 
          {
            throw e;
          }
          catch (Exception e) 
          {
            // Any other error while reading the constraints, such as a failed cast, skips this
            // form rather than failing it.
            continue;
          }
        } 
        else
          throw new ExtensionException("Failed parsing name form " + i + " in this extension.");

      }
    }
  }

  /**
   * Clears the stored names, so values from one certificate are never checked against the next.
   */
  public void reset(TestletDataSet testletDataSet) 
  {
    this.generalNames = null;
    this.critical     = false;
  }

  /**
   * Search a general subtree array for a name of a certain type.
   */
  private boolean containsNameType(iaik.asn1.structures.GeneralSubtree[] subtrees, int nameType) 
  {
    if (subtrees == null)
      return false;

    for (int i = 0; i < subtrees.length; i++) 
    {
      // Checks only the type of each subtree's base name, not its value.
      if (subtrees[i].getBase().getType() == nameType)
        return true;
    }

    return false;
  }

}
