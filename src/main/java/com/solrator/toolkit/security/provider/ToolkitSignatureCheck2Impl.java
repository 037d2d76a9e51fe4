/*
 * Checks at startup that the toolkit's crypto jar files are signed by one code-signing certificate
 * held in this class as hex text. The static initializer parses that certificate once, when the
 * class loads. verifyToolkitIntegrity then gets the jar files from Initializer and passes each
 * one, with the certificate, to JarSignatureVerifier, logging a trace line for each jar that
 * passes. Any failure while getting or checking the jars ends the check with a SecurityException.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.tracing.TraceLog;

import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.jar.JarFile;

public class ToolkitSignatureCheck2Impl {

  /**
   * Final and assigned only in the static block, so the catch there must throw, because the
   * compiler rejects any path that leaves it unset.
   */
  private static final X509Certificate signingCertificate;

  private static final String CERT_HEX =
      "308203a930820291a00302010202145bdeaa7fa7df719b433f44bdedc51811e8470a66300d06092a864886f70d01010b05003060311b3019060355040a0c124f7261636c6520436f72706f726174696f6e31233021060355040b0c1a4a61766120536f66747761726520436f6465205369676e696e67311c301a06035504030c134a434520436f6465205369676e696e67204341301e170d3234303430313137333031395a170d3239303430313137333031395a3054311b3019060355040a0c124f7261636c6520436f72706f726174696f6e31233021060355040b0c1a4a61766120536f66747761726520436f6465205369676e696e673110300e06035504030c07456e747275737430820122300d06092a864886f70d01010105000382010f003082010a028201010093770ff5dfe3f7201ce3444823209ebd36b12ca73d717f310c77fda01099b44111d48aa82c4b42f62e049df5ff74062eed2769b76ecbb23fbc949c09689d62e1c4453be21464008d8dbb4a22bc29eec800dc8df02b0b49df0c82be920de0656c103b3ac3d754a6b14e1ba3dc5c5e5e8e26a9c68adcd0c7117db638d7eb88f4ad7b5d32a2b89e1015ba749c12585dde0dd68cec7bca8645e118eee51fcd58b8a3c1f439d647aa1d1ce176a3fdb6e9b2093105fd6aa2806d57283e393ea4e639a39218c6dcd31c567562104f43f3a8427ecadf3b8552ff63f1d81e61c1454ba284f9dd4204a8199648afa54254d837bdb72e0d9d769fd9e717fe88bb07625f45410203010001a3673065301f0603551d2304183016801459d50184d3023b8d41974697e7a55107bc6c202b30130603551d25040c300a06082b06010505070303301d0603551d0e0416041471d00aae251a46bd06d3424df039a5bdece3c407300e0603551d0f0101ff040403020780300d06092a864886f70d01010b0500038201010014c78bf7e347fa4578ff20754928071b5f7b7b482d1aa91d335ea792beb0108cdcfd1a3f84a89d4476128901aad7a84936caa480cf41ea590f7d255510e0b5dfcce973080ff3971c8d812d4eeb0d46910499fde7c7883a2ec66d000b57c6000c91621dedfae861158af9528b143c2cc560f74588db6f323940fe34451ca8bb128db62f456669d7d0da91f278155e47b62cda47d853025e1aedd95f51a5f107ffdc317001a2d99b6d33475365d435a98cca2db11f374f4342f95908535bec2071423be2b11eabe18af2e614f8fa6596dc048efcaded376b125921d018ddb00ce8ace69cd4f15a710f19a952070e4d002d948ba371c6d08546e42365e342c13367";

  static {
    try {
      CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
      // The hex text becomes the encoded certificate bytes that the X.509 factory parses.
      byte[] certBytes = Util.toByteArray(CERT_HEX);
      signingCertificate =
          (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certBytes));
    } catch (Exception exception) {
      // If parsing fails the class cannot finish initializing, so no integrity check can run
      // without the certificate.
      throw new EntrustLogicError("Unable to initizlize Entrust's embedded code-signing verification certificate",
                                  exception);
    }
  }

  /**
   * Only static members are used, and the private constructor keeps the class from being
   * instantiated.
   */
  private ToolkitSignatureCheck2Impl() {
  }

  // Verifies each toolkit crypto jar against the embedded code-signing certificate.
  static void verifyToolkitIntegrity() throws SecurityException {

    final TraceLog debugLog = Initializer.traceLog;
    final JarFile[] cipherJars;

    try {
      cipherJars = Initializer.getToolkitCryptoJarFiles();

      // Jars are checked in array order, and the loop stops at the first one whose verification
      // throws; jars before it will already have logged PASSED.
      for (int i = 0, n = cipherJars.length; i < n; i++) {

        final JarFile jarFile = cipherJars[i];

        JarSignatureVerifier.verifyJarSignatures(jarFile, signingCertificate);
        debugLog.trace("  '" + jarFile.getName() + "' integrity check PASSED");
      }

    } catch (Exception ee) {
      // Any exception, whether from getting the jar list or from one jar, is wrapped here with the
      // original kept as the cause.
      throw new SecurityException("Self-Integrity Check FAILED", ee);
    }
  }

}
