/*
 * Enforces X.509 name constraints across a chain whose certificates are validated in index order,
 * the last index being the end of the chain. Each validate call first checks the certificate's
 * subject name, its email RDN and its subjectAltName entries. These are checked against the
 * permitted subtrees and excluded subtrees gathered from earlier positions. Then, unless the
 * certificate is last, the extension passed to notify is folded into that state: permitted
 * subtrees are narrowed per name type and excluded subtrees accumulate. init resets the state for
 * a new chain while reset only drops the current extension, so the testlet depends on being called
 * at every position, including with a null extension.
 */
package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralSubtree;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.SubjectAltName;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Definition of {@link CertTestlet} class for testing name constraints for X509
 * Certificates.
 * 
 */
public class NameConstraintsCertTestlet implements CertTestlet {
  /**
   * Kept so validate can confirm that the position in the data set matches the certificate passed
   * in.
   */
  private X509Certificate[] chain = null;

  /**
   * Holds one list per GeneralName type code, indexed by that type (4 is directoryName, 1 is
   * rfc822Name); null means no constraint yet for the type, and an empty list means nothing of
   * that type is permitted.
   */
  private List[] permittedSubtrees;

  /**
   * Holds the union of excluded bases from earlier constraint-bearing certificates; it stays null
   * until a certificate with the extension is folded in, and becomes a list even when that
   * extension names no excluded subtrees.
   */
  private List excludedSubtrees;

  /**
   * Holds the extension of the certificate now being validated, or null; rejectUnprocessedCritical
   * also reads it, so criticality there refers to this certificate's extension.
   */
  private NameConstraints nameConstraints = null;

  /**
   * Constructor.
   * 
   */
  public NameConstraintsCertTestlet() {
  }

  /**
   * Initialise the testlet.
   * 
   * @param chain
   *          The chain of {@link X509Certificate} s being tested.
   * @param dataSet
   *          The data set being used for the testing.
   */
  public void init( X509Certificate[] chain, TestletDataSet dataSet ) {
    this.chain = chain;
    // Sized 9 to hold every GeneralName type code; a fresh array per chain drops constraints left
    // over from a previous chain.
    permittedSubtrees = new List[ 9 ];
    excludedSubtrees = null;
  }

  /**
   * Notify the testlet that an extension of this type is to be tested.
   * 
   * @param extension
   *          The {@link V3Extension} being tested.
   * @param testDataSet
   *          The data set being used for the testing.
   */
  public void notify( V3Extension extension, TestletDataSet testDataSet ) {
    // A null extension is stored as is, which makes both fold steps return without change for this
    // certificate.
    nameConstraints = ( NameConstraints ) extension;
  }

  /**
   * Validate the given certificate in the context of the given data set.
   * 
   * @param cert
   *          The {@link X509Certificate} to be tested.
   * @param testDataSet
   *          The data set being used for the testing.
   * @throws ExtensionException
   *           If a failure of the test occurs.
   */
  public void validate( X509Certificate cert, TestletDataSet testDataSet )
      throws ExtensionException {
    int position = testDataSet.getChainPosition();
    // Rejects calls where the data set's position and the certificate argument disagree, which
    // would apply constraints to the wrong entry.
    if( !chain[ position ].equals( cert ) ) {
      throw new ExtensionException(
        "Bad parameters passed to NameConstraintsCertTestlet" );
    }
    // The names of a self-issued certificate are only checked when it is
    // the target certificate at the end of the chain; otherwise only its
    // constraints are collected.
    if( !cert.isSelfIssued()
      || ( position + 1 == chain.length && cert.equals( testDataSet
          .getTargetCertificate() ) ) ) {
      try {
        // The subject must be an IAIK Name; any other DN type raises ClassCastException, which is
        // reported as an ExtensionException below.
        Name subject = ( Name ) cert.getSubjectDN();
        // An empty subject skips both the DN check and the email check, leaving only
        // subjectAltName to be checked.
        if( ! subject.isEmpty() ) {
          // The subject DN is checked only against directoryName constraints: with no such list it
          // is allowed, and with an empty list it is rejected.
          if( !isNameAllowed( permittedSubtrees[ 4 ], true, subject ) ) {
            throw new ExtensionException( 
                "NameConstraints violation - certificate subject is not "
                    + "in permitted subtrees." );
          }
          // For excluded checks the default is false, so a missing list, or one with no subtree of
          // a matching type, never excludes.
          if( isNameAllowed( excludedSubtrees, false, subject ) ) {
            throw new ExtensionException( 
                "NameConstraints violation - certificate subject is "
                    + "in excluded subtrees." );
          }
          // An email RDN in the subject is checked as an rfc822Name, against the rfc822 permitted
          // list and against all excluded subtrees.
          String email = subject.getRDN( ObjectID.emailAddress );
          if( email != null && email.length() != 0 ) {
            GeneralName emailName = new GeneralName( GeneralName.rfc822Name,
                email );
            if( !isGeneralNameAllowed( permittedSubtrees[ 1 ], true, emailName ) ) {
              throw new ExtensionException( 
                  "NameConstraints violation - certificate subject"
                      + " email is not in permitted subtrees." );
            }
            if( isGeneralNameAllowed( excludedSubtrees, false, emailName ) ) {
              throw new ExtensionException( 
                  "NameConstraints violation - certificate subject"
                      + " email is in excluded subtrees." );
            }
          }
        }
      } catch ( ClassCastException e ) {
        throw new ExtensionException(
            "NameConstraints error - certificate subject could not be "
                + "processed." );
      }
      // Get the subjectAltName that came with the certificate.
      SubjectAltName subjectAltNames = null;
      try {
        // getExtension can fail to parse the extension; the catch below tolerates that until some
        // certificate has contributed constraints.
        subjectAltNames = ( SubjectAltName ) cert
            .getExtension( SubjectAltName.oid );
      } catch ( X509ExtensionInitException e ) {
        // Fatal only once an issuer in the chain has set name constraints.
        if( excludedSubtrees != null ) {
          throw new ExtensionException(
              "NameConstraints error - certificate subjectAltName could not be "
                  + "processed." );
        }
      }
      if( subjectAltNames != null ) {
        Enumeration names = subjectAltNames.getGeneralNames().getNames();
        while( names.hasMoreElements() ) {
          GeneralName name = ( GeneralName ) names.nextElement();
          // Each alternative name is checked against the permitted list for its own type, so a
          // dNSName is checked against index 2.
          if( !isGeneralNameAllowed( permittedSubtrees[ name.getType() ],
            true, name ) ) {
            throw new ExtensionException(
                "NameConstraints violation - certificate "
                    + "subjectAltName is not in permitted subtrees." );
          }
          if( isGeneralNameAllowed( excludedSubtrees, false, name ) ) {
            throw new ExtensionException( 
                "NameConstraints violation - certificate "
                    + "subjectAltName is in excluded subtrees." );
          }
        }
      }
      // Constraints are folded in only after this certificate's names were checked, so a
      // certificate's own extension limits later certificates and never itself, and the last
      // certificate's extension is never applied.
      if( position + 1 != chain.length ) {
        applyPermittedSubtrees();
        collectExcludedSubtrees();
      }
    } else if( position + 1 != chain.length ) {
      // A self-issued certificate before the end still contributes its constraints, even though
      // its names were not checked.
      applyPermittedSubtrees();
      collectExcludedSubtrees();
    }
  }

  /**
   * Reset the testlet.
   * 
   * @param testDataSet
   *          The data set being used for the testing.
   */
  public void reset( TestletDataSet testDataSet ) {
    // Only the current extension is cleared; permitted and excluded state persists until the next
    // init.
    nameConstraints = null;
  }

  private boolean isNameAllowed( List subtrees, boolean defaultAllowed,
      Name name ) throws ExtensionException {
    return isGeneralNameAllowed( subtrees, defaultAllowed, new GeneralName(
        GeneralName.directoryName, name ) );
  }

  private boolean isGeneralNameAllowed( List subtrees, boolean defaultAllowed,
      GeneralName name ) throws ExtensionException {
    // A null list means no constraint applies, so the caller's default decides.
    if( subtrees == null ) {
      return defaultAllowed;
    }
    // An empty list, such as an intersection left with nothing, denies every name.
    if( subtrees.isEmpty() ) {
      return false;
    }
    boolean hasSameType = false;
    Iterator iterator = subtrees.iterator();
    while( iterator.hasNext() ) {
      GeneralName subtree = ( GeneralName ) iterator.next();
      if( matchesConstraint( subtree, name, false ) ) {
        return true;
      }
      if( subtree.getType() == name.getType() ) {
        hasSameType = true;
      }
    }
    // A name that matches nothing is denied only when the list holds a subtree of its own type;
    // otherwise the default applies. Example: an excluded list holding only dNS "example.com",
    // checked against a directoryName, has no subtree of that type and returns false, so the name
    // is not excluded.
    return hasSameType ? false : defaultAllowed;
  }

  private boolean matchesConstraint( GeneralName constraint,
      GeneralName name, boolean allowParentConstraint )
      throws ExtensionException {
    // Dispatches on the constraint type; a name of another type falls through to false, except
    // that an rfc822 constraint also checks the email RDN inside a directory name.
    if( constraint.getType() == GeneralName.directoryName ) {
      if( name.getType() == GeneralName.directoryName ) {
        return matchesDirectoryName( ( Name ) constraint.getName(),
            ( Name ) name.getName() );
      }
    } else if( constraint.getType() == GeneralName.dNSName ) {
      if( name.getType() == GeneralName.dNSName ) {
        return matchesDnsConstraint( ( String ) constraint.getName(), // subtree = host
            ( String ) name.getName() ); // name = hostname
      }
    } else if( constraint.getType() == GeneralName.iPAddress ) {
      if( name.getType() == GeneralName.iPAddress ) {
        return matchesIpConstraint( ( String ) constraint.getName(),
            ( String ) name.getName() );
      }
    } else if( constraint.getType() == GeneralName.rfc822Name ) {
      if( name.getType() == GeneralName.rfc822Name ) {
        return matchesEmailConstraint( ( String ) constraint.getName(),
            ( String ) name.getName() );
      }
      if( name.getType() == GeneralName.directoryName ) {
        Name directoryName = ( Name ) name.getName();
        String email = ( String ) directoryName
            .getRDNValue( ObjectID.emailAddress );
        if( email != null && email.length() != 0 ) {
          return matchesEmailConstraint( ( String ) constraint.getName(),
              email );
        }
      }
    } else if( constraint.getType() == GeneralName.uniformResourceIdentifier ) {
      if( name.getType() == GeneralName.uniformResourceIdentifier ) {
        return matchesUriConstraint( ( String ) constraint.getName(),
            ( String ) name.getName(), allowParentConstraint );
      }
    } else {
      // Other name forms are not processed.
      rejectUnprocessedCritical();
    }
    return false;
  }

  private void rejectUnprocessedCritical() throws ExtensionException
  {
    // Throws only when the current certificate's extension is present and critical; otherwise the
    // caller treats the name form as not matching.
    if( nameConstraints != null && nameConstraints.isCritical() ) {
      throw new ExtensionException( 
          "NameConstraints error: NameConstraints extension is critical and " 
          + "contains an unprocessed name form " );
    }
  }

  private boolean matchesDirectoryName( Name subtree, Name name ) {
    String subtreeString = subtree.getComparableString();
    String nameString = name.getComparableString();
    // A plain suffix test on the library's comparable strings: any name whose string ends with the
    // subtree's string counts as inside the subtree.
    return nameString.endsWith( subtreeString );
  }

  private boolean matchesEmailConstraint( String constraint, String email )
      throws ExtensionException {
    if( constraint.indexOf( '@' ) >= 0 ) {
      return constraint.equals( email );
    }
    int pos = email.indexOf( '@' );
    if( pos < 0 ) {
      rejectUnprocessedCritical();
      return false;
    }
    String host = email.substring( pos + 1 );
    if( constraint.charAt( 0 ) == '.' ) {
      return host.endsWith( constraint );
    }
    return constraint.equals( host );
  }

  private boolean matchesDnsConstraint( String host, String name ) {
    if( host.length() > 0 && name.endsWith( host ) ) {
      if( name.equalsIgnoreCase( host ) ) {
        return true; // Exact match
      }
      char c = name.charAt( name.length() - host.length() - 1 );
      if( c == '.' ) {
        return true; // Name is subdomain of host.
      }
    }
    return false;
  }

  private boolean matchesUriConstraint( String constraint, String uri,
      boolean allowParentConstraint ) throws ExtensionException {
    try {
      // A constraint with a leading dot matches URI hosts under that domain by a case-sensitive
      // suffix test; otherwise the host must equal it, ignoring case.
      URL url = new URL( uri );
      String host = url.getHost();
      if( constraint.charAt( 0 ) == '.' ) {
        return host.endsWith( constraint );
      }
      return host.equalsIgnoreCase( constraint );
    } catch ( MalformedURLException e ) {
      // allowParentConstraint is true only when applyPermittedSubtrees compares two constraints;
      // the second string is then itself a constraint such as "host.example.com" with no scheme,
      // so URL parsing fails and a plain suffix test is used instead.
      if( allowParentConstraint ) {
        return uri.endsWith( constraint );
      }
      rejectUnprocessedCritical();
      return false;
    }
  }

  private boolean matchesIpConstraint( String constraint, String name )
      throws ExtensionException {
    byte[] ip = Util.toASCIIBytes( name );
    byte[] ipConstraint = Util.toASCIIBytes( constraint );
    // Only names whose byte form has length 8 or 32, paired with a constraint exactly twice that
    // long, are compared; any other pairing counts as no match, or throws if the current extension
    // is critical.
    if( ( ip.length != 8 && ip.length != 32 ) || ip.length * 2 != ipConstraint.length ) {
      rejectUnprocessedCritical();
      return false;
    }
    boolean include = true;
    for( int i = 0; i < ip.length; i++ ) {
      // Each name byte ANDed with the matching byte from the constraint's second half must equal
      // the matching byte of its first half; the first difference ends the loop.
      if( ( ip[ i ] & ipConstraint[ i + ip.length ] ) != ipConstraint[ i ] ) {
        include = false;
        break;
      }
    }
    return include;
  }

  private void applyPermittedSubtrees() throws ExtensionException {
    if( nameConstraints == null ) {
      return;
    }
    // Only this certificate's permitted subtrees are read; a missing list leaves the permitted
    // state unchanged.
    GeneralSubtree[] currentSubtrees = nameConstraints.getPermittedSubtrees();
    if( currentSubtrees == null ) {
      return;
    }
    // Built from scratch for each type; types absent from this extension stay null here and keep
    // their earlier list in the merge below.
    List intersection[] = new List[ permittedSubtrees.length ];
    for( int i = 0; i < currentSubtrees.length; i++ ) {
      GeneralName subtree = currentSubtrees[ i ].getBase();
      if( intersection[ subtree.getType() ] == null ) {
        intersection[ subtree.getType() ] = new LinkedList();
      }
      boolean addSubtree = true;
      if( permittedSubtrees[ subtree.getType() ] != null ) {
        addSubtree = false;
        Iterator iterator = permittedSubtrees[ subtree.getType() ].iterator();
        while( iterator.hasNext() ) {
          GeneralName previousSubtree = ( GeneralName ) iterator.next();
          if( matchesConstraint( previousSubtree, subtree, true ) ) {
            addSubtree = true;
            break;
          }
          if( matchesConstraint( subtree, previousSubtree, true ) ) {
            intersection[ subtree.getType() ].add( previousSubtree );
          }
        }
      }
      // A type with no earlier list takes the new subtree as is; if no subtree relates, the type's
      // list stays empty and every later name of that type is denied.
      if( addSubtree ) {
        intersection[ subtree.getType() ].add( subtree );
      }
    }
    for( int i = 0; i < intersection.length; i++ ) {
      // Types named by this extension have their earlier list replaced by the intersection;
      // untouched types keep the list they had.
      if( permittedSubtrees[ i ] == null || intersection[ i ] != null ) {
        permittedSubtrees[ i ] = intersection[ i ];
      }
    }
  }

  private void collectExcludedSubtrees() {
    if( nameConstraints == null ) {
      return;
    }
    // The list is created even when the extension names no excluded subtrees, and a non-null list
    // is the condition checked when subjectAltName cannot be parsed.
    if( excludedSubtrees == null ) {
      excludedSubtrees = new LinkedList();
    }
    GeneralSubtree[] currentSubtrees = nameConstraints.getExcludedSubtrees();
    if( currentSubtrees == null ) {
      return;
    }
    // Excluded subtrees are only ever appended, so an exclusion from any earlier certificate stays
    // in force for the rest of the chain.
    for( int i = 0; i < currentSubtrees.length; i++ ) {
      GeneralName subtree = currentSubtrees[ i ].getBase();
      excludedSubtrees.add( subtree );
    }
  }
}
