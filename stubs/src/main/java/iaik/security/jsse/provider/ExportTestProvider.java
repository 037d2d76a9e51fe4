// Stand-in for the third-party JSSE provider: a provider offering one SSLContext ("Test"), with
// which the JSSE provider checks that the platform accepts SSL contexts from other providers.
package iaik.security.jsse.provider;

import java.security.Provider;

final class ExportTestProvider extends Provider {

  ExportTestProvider() {
    super("IAIK_JSSE_EXPORT_TEST", "1.0", "SSLContext acceptance test");
    put("SSLContext.Test", "iaik.security.jsse.IAIKSSLContextJSSETLS");
  }
}
