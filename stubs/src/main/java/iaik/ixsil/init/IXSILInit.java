// Stand-in for the third-party XML-signature library: its settings. The init properties
// (iaik/ixsil/init/init.properties) and the key manager properties
// (iaik/ixsil/init/keymanager.properties) are read from the class path; a system property of the
// same name overrides an init property.
package iaik.ixsil.init;

import iaik.ixsil.exceptions.IXSILRuntimeException;

import java.io.InputStream;
import java.util.Properties;

public final class IXSILInit {

  private static final Properties init = load("init.properties");
  private static final Properties keyManager = load("keymanager.properties");

  private IXSILInit() {
  }

  private static Properties load(String name) {
    Properties p = new Properties();
    try (InputStream in = IXSILInit.class.getResourceAsStream(name)) {
      if (in != null) {
        p.load(in);
      }
    } catch (Exception e) {
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }
    return p;
  }

  /** Value of an init property, or null when it is not set. */
  public static String getInitProperty(String name) {
    return System.getProperty(name, init.getProperty(name));
  }

  /** Value of a key manager property, or null when it is not set. */
  public static String getKeyManagerProperty(String name) {
    return keyManager.getProperty(name);
  }

  /** Loads a class named in the settings. */
  public static Class forName(String className) throws ClassNotFoundException {
    return Class.forName(className);
  }
}
