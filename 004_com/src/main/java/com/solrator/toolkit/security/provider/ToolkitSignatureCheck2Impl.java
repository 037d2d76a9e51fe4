/*
 * Checks at runtime that the toolkit's crypto JAR files were signed by one embedded X.509
 * certificate. A static initializer parses that certificate from hex text once, when the class
 * loads. verifyJarIntegrity then gets the JAR list from Initializer, passes each JAR with the
 * certificate to JarVerifier, and traces each pass. Any exception on that path becomes a
 * SecurityException, so a single failure fails the whole check.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.tracing.TraceLog;

import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.jar.JarFile;

public class ToolkitSignatureCheck2Impl
{
  /**
   * Hex text of the DER-encoded certificate; editing it changes the certificate that every JAR's
   * signature must match.
   */
  private static final String certificateHex =
    "308203AD3082036BA003020102020203F6300B06072A8648CE3804030500308190310B3009060355040613025553310B3009060355040813024341311230100603550407130950616C6F20416C746F311D301B060355040A131453756E204D6963726F73797374656D7320496E6331233021060355040B131A4A61766120536F66747761726520436F6465205369676E696E67311C301A060355040313134A434520436F6465205369676E696E67204341301E170D3134303932343030313931325A170D3139303932383030313931325A3056311D301B060355040A131453756E204D6963726F73797374656D7320496E6331233021060355040B131A4A61766120536F66747761726520436F6465205369676E696E673110300E06035504031307456E7472757374308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A0381850002818100A20D5E295B432CEFD1B088C237B2104AA12A1D0C6D06526CDA0A63EFF82CC7E9F991B6E94D20C8F71EF36F95ACE87B62874699C83B7ACC245C141B40D974F94F4E83131C7B743711C4228A07B3C04A4399E8191BFFFF863C95A536704FD182677D238AE5A9BE25D95F4FE698B57BEE9745C48A5A1DA663C06F6AC939B9486356A3818B308188301106096086480186F8420101040403020410300E0603551D0F0101FF0404030205E0301D0603551D0E0416041434A0CEFD5946B51C00D532E61E9D9C869FBD7EC7301F0603551D2304183016801465E2F486C9D34EF0914E58A26AF5D8785A9AC1A630230603551D11041C301A8118676572616C642E6D6F72736540656E74727573742E636F6D300B06072A8648CE3804030500032F00302C021401C5FD75DC691044E7CB36F6CE25777915DE65F202140A891E6626C18490D5252C30910049A9E124B0FE";
  /**
   * Assigned only in the static initializer and shared by every call to verifyJarIntegrity.
   */
  private static final X509Certificate signingCertificate;

  static
  {
    try
    {
      CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
      byte[] certificateBytes = Util.toByteArray(certificateHex);
      ByteArrayInputStream inputStream = new ByteArrayInputStream(certificateBytes);
      signingCertificate =
        (X509Certificate)certificateFactory.generateCertificate(inputStream);
    }
    catch(Exception ex)
    {
      // Throwing here makes class initialization fail, so the check can never run with an
      // unassigned certificate.
      throw new EntrustLogicError(
          "Unable to initizlize Entrust's embedded code-signing verification certificate", ex);
    }
  }

  /**
   * Private so that no instance is made; the class is used only through its static method.
   */
  private ToolkitSignatureCheck2Impl()
  {
  }

  /**
   * Performs the self-integrity check by verifying each of the toolkit's
   * crypto JAR files against the embedded code-signing certificate.
   *
   * @throws SecurityException if any JAR file fails verification
   */
  static void verifyJarIntegrity()
    throws SecurityException
  {
    final TraceLog traceLog = Initializer.traceLog;

    try
    {
      // A failure while getting the JAR list lands in the same catch as a failed verification.
      JarFile[] jarFiles = Initializer.getToolkitCryptoJarFiles();
      for(int i = 0; i < jarFiles.length; i++)
      {
        JarFile jarFile = jarFiles[i];
        // The loop stops at the first JAR that fails, so later JARs go unchecked and the failing
        // one gets no PASSED trace.
        JarVerifier.verify(jarFile, signingCertificate);
        traceLog.trace("  '" + jarFile.getName() + "' integrity check PASSED");              
      }
    }
    catch(Exception ex)
    {
      // Keeps the original exception as the cause, while callers see only this single failure
      // type.
      throw new SecurityException("Self-Integrity Check FAILED", ex);
    }
  }
}
