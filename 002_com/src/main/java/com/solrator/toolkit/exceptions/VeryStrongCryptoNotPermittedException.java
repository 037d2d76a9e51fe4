/*
 * Unchecked exception whose message names the refused algorithm and adds the Java environment
 * details from Version.JAVA_ENV_INFO.
 */
package com.solrator.toolkit.exceptions;

import com.solrator.toolkit.util.Version;

public class VeryStrongCryptoNotPermittedException
        extends SecurityException
{
   public VeryStrongCryptoNotPermittedException(String alg) {
      super("The JCE Unlimited Strength Jurisdiction Policy files have not been installed; "+
            "'" + alg + "' is not being permitted by the JCE "+
             "("+Version.JAVA_ENV_INFO+")");
   }
}
