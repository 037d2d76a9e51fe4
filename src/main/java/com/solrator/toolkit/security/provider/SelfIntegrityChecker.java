/*
 * Parses a hex-encoded certificate constant once, when the class loads, and then checks that each
 * crypto JAR file listed by Initializer is signed by that certificate, using JarVerifier. Class
 * setup must succeed before checkIntegrity can run: if the certificate cannot be built, the static
 * block throws and the class cannot be used. Any exception raised while checking the JARs is
 * turned into a SecurityException, so callers only have to handle one failure type.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.tracing.TraceLog;

import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.jar.JarFile;

/**
 *  Performs an integrity check on the Toolkit's JAR files.
 */
final class SelfIntegrityChecker
{
    /**
     * Assigned exactly once, in the static block, and shared by every call to checkIntegrity.
     */
    private static final X509Certificate signingCertificate;

    // This certificate is used to verify the signatures on the Toolkit's
    // crypto JAR files.
    //
    private static final String encodedCertificate =
    "308203AA30820368A003020102020202F6300B06072A8648CE3804030500308190310B3009060355040613025553310B3009060355040813024341311230100603550407130950616C6F20416C746F311D301B060355040A131453756E204D6963726F73797374656D7320496E6331233021060355040B131A4A61766120536F66747761726520436F6465205369676E696E67311C301A060355040313134A434520436F6465205369676E696E67204341301E170D3039313231343138323333395A170D3134313231383138323333395A3056311D301B060355040A131453756E204D6963726F73797374656D7320496E6331233021060355040B131A4A61766120536F66747761726520436F6465205369676E696E673110300E06035504031307456E7472757374308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A0381850002818100EC96F5738D9F677C931A74904F8143DBB937E81DB0965DCB19938740EEA9D9E39F3B1476AAA2AC245FFF4FF4552F49B41BE9B420CD355FEBAE3CD19AF34F1E162718364766B068243D3A94B1C5234D4377F53338FBC55E1E5492D40FE4968CF618184E4DBACFE0D85FCEE11BF4F5631C73CF4847A794D6F134BC2A4DCF60672AA38188308185301106096086480186F8420101040403020410300E0603551D0F0101FF0404030205E0301D0603551D0E041604147F46DA97C4EC59E38560C1351A3B23AB1E69A1EA301F0603551D2304183016801465E2F486C9D34EF0914E58A26AF5D8785A9AC1A630200603551D110419301781156A6F686E2E6772617940656E74727573742E636F6D300B06072A8648CE3804030500032F00302C02140A4770BAA09DF0BD5C2C14B824DFF543F760C3850214578E725F57FCB99A208FCACDBBA1008758BF9167";

    static
    {
        try
        {
            final CertificateFactory factory = CertificateFactory.getInstance( "X.509" );

            // Converts the hex text into bytes that the X.509 factory can read as a certificate.
            final byte[] encodedBytes =
                Util.toByteArray( SelfIntegrityChecker.encodedCertificate );

            signingCertificate = (X509Certificate) factory.generateCertificate(
                new ByteArrayInputStream( encodedBytes ) );
        }
        catch (Exception exception)
        {
            // Throwing from a static initializer makes class loading fail with
            // ExceptionInInitializerError, so no caller can ever see a null certificate.
            throw new RuntimeException( "Logic Error: Unable to initizlize Acme's embedded "
                + "code-signing verification certificate" );
        }
    }

    /**
     * Not meant to be instantiated; all work goes through the static method.
     */
    private SelfIntegrityChecker()
    {
    }

    /**
     * Checks the JARs in array order and stops at the first one that fails, so JARs earlier in the
     * list have already been logged as passed; an empty array returns without checking anything.
     */
    static void checkIntegrity() throws SecurityException
    {
        final TraceLog log = Initializer.log;

        try
        {
            final JarFile[] jarFiles = Initializer.getToolkitCryptoJarFiles();

            for( int i=0; i < jarFiles.length; i++ )
            {
                final JarFile jarFile = jarFiles[i];

                JarVerifier.verifySigner( jarFile, SelfIntegrityChecker.signingCertificate );

                // Reached only when verifySigner returned without throwing.
                log.trace( "  '" + jarFile.getName() + "' integrity check PASSED" );
            }
        }
        catch (Exception exception)
        {
            // Uses the exception's toString, so the message carries both the cause's class name
            // and its text.
            String message = "Self-Integrity Check FAILED: " + exception;

            throw new SecurityException( message );
        }
    }

}
