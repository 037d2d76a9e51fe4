package com.solrator.toolkit.xencrypt.init;

import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the XML encryption classes: the algorithm classes by algorithm URI, read from
 * com/solrator/toolkit/xencrypt/init/algorithms.properties on the class path.
 */
public class XMLEInit {

  private static Properties algorithms;

  private static synchronized Properties algorithms() {
    if (algorithms == null) {
      Properties p = new Properties();
      try (InputStream in = XMLEInit.class.getResourceAsStream("algorithms.properties")) {
        if (in != null) {
          p.load(in);
        }
      } catch (Exception e) {
        throw new XMLERuntimeException("XMLERuntime.01");
      }
      algorithms = p;
    }
    return algorithms;
  }

  /** The class implementing the algorithm with the URI, or null. */
  public static String getAlgorithmProperty(String uri) {
    return algorithms().getProperty(uri);
  }
}
