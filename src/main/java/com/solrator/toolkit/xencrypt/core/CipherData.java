package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.CipherDataException;

import iaik.ixsil.init.IXSILConstants;
import iaik.utils.Util;

import org.w3c.dom.Element;

/** The CipherData element: the Base64 encoded octets of a CipherValue. */
class CipherData {

  private final String value;

  /** Cipher data with the Base64 text of its CipherValue. */
  CipherData(String base64Value) {
    value = base64Value;
  }

  /** Reads the CipherValue of a CipherData element (a CipherReference is not supported). */
  CipherData(Element element) throws CipherDataException {
    Element cipherValue = EncryptedType.child(element, EncryptedType.XENC, "CipherValue");
    if (cipherValue == null) {
      throw new CipherDataException("CipherData.01");
    }
    value = cipherValue.getTextContent();
  }

  /** The decoded octets. */
  byte[] getCipherValue() throws CipherDataException {
    try {
      return Util.Base64Decode(value.getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_));
    } catch (Exception ex) {
      throw new CipherDataException("CipherData.02", ex);
    }
  }

  void appendTo(Element parent) {
    Element cipherData = EncryptedType.create(parent, "CipherData");
    Element cipherValue = EncryptedType.create(parent, "CipherValue");
    cipherValue.appendChild(parent.getOwnerDocument().createTextNode(value));
    cipherData.appendChild(cipherValue);
    parent.appendChild(cipherData);
  }
}
