/*
 * Reads credentials from a PKCS#12 input stream by installing a PKCS12Parser as the inherited
 * reader, so parsing or I/O errors surface from the constructor.
 */
package com.solrator.toolkit.credentials;

import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;

public class PKCS12Reader
  extends CredentialReader {

  public PKCS12Reader(InputStream in)
    throws PKCSParsingException, IOException {
    reader = new PKCS12Parser(in);
  }

  public String getType() {
    return "PKCS12Reader";
  }
    
}
