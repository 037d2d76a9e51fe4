package iaik.security.ssl;

import com.solrator.toolkit.util.ByteArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Contains the TLS extensions transmitted in a ClientHello or ServerHello
 * message.
 *
 */
class ExtensionList
{

  /**
   * Array to store all the TLS extensions. Contains only
   * TLSExtension instances.
   */
  private ArrayList extensions;


  /**
   * Constructor
   */
  ExtensionList ()
  {
    extensions = new ArrayList();
  }


  /**
   * Constructor parsing extension list from a TLSInputStream.
   * @param in the TLSInputStream
   * @throws IOException if an I/O error occured while reading from
   *         the input stream.
   */
  ExtensionList (TLSInputStream in)
    throws IOException
  {
    extensions = new ArrayList();
    parse(in);
  }


  /**
  * Returns the number of extensions in the list.
  *
  * @return   the number of extensions in the list
  */
  int size ()
  {
    return extensions.size();
  }


  /**
   * Add a new extension.
   * @param ext The extension.
   */
  void add (TLSExtension ext)
  {
    extensions.add(ext);
  }


  /**
   * Checks whether this extension list contains an extension with the
   * given type.
   * @param extype type of the extension to find
   * @return true, if there is an extension of the given type contained in this
   *         list, else false.
   */
  boolean hasExtension (int extype)
  {
    Iterator iter = extensions.iterator();
    TLSExtension ext;
    while (iter.hasNext()) {
      ext = (TLSExtension) iter.next();
      if (ext.getType() == extype)
        return true;
    }
    return false;
  }


  /**
   * Returns the extension with the given type from this extension
   * list.
   * @param extype type of the extension to get
   * @return extension entry with the given type,
   * or null, if such an extension does not exist.
   */
  TLSExtension getExtension (int extype)
  {
    TLSExtension match = null;
    Iterator iter = extensions.iterator();
    TLSExtension ext;
    while (iter.hasNext()) {
      ext = (TLSExtension) iter.next();
      if (ext.getType() == extype)
        return ext;
    }
    return null;
  }


  /**
   * Returns the extensions stored in this list.
   * @return list of extensions
   */
  ArrayList getExtensions ()
  {
    return extensions;
  }


  /**
   * Sets the new list of extensions.
   * @param ext the extension list
   */
  void setExtensions (ArrayList ext)
  {
     extensions = ext;
  }


  /**
   * Return an Iterator containing all the extensions in this list.
   * @return Iterator containing the extensions
   */
  Iterator iterator ()
  {
    return extensions.iterator();
  }


  /**
   * Parse the TLS extensions from the input stream and store in this ExtensionList.
   * @param in TLSInputStream to parse from
   * @throws IOException if an I/O exception occurs while reading from
   *                     the input stream
   * @throws SSLException if an invalid extension length is read
   */
  void parse (TLSInputStream in)
    throws IOException
  {
    int extLength = in.readUInt16();
    int toRead = extLength;

    while (toRead > 0) {
      if ((toRead > in.available()) || (toRead < 4)){
        throw new SSLException("Invalid extension length");
      }

      TLSExtension ext = null;

      int extype = in.readUInt16();
      toRead -= 2;
      byte[] extdata = in.readOpaque16();
      toRead -= 2 + extdata.length;

      switch (extype) {
        case 0:
          extensions.add(new TLSUnknownExtension(extype, extdata, "server_name ( 0 )"));
          break;
        case 1:
          extensions.add(new TLSUnknownExtension(extype, extdata, "max_fragment_length ( 1 )"));
          break;
        case 2:
          extensions.add(new TLSUnknownExtension(extype, extdata, "client_certificate_url ( 2 )"));
          break;
        case 3:
          extensions.add(new TLSUnknownExtension(extype, extdata, "trusted_ca_keys ( 3 )"));
          break;
        case 4:
          extensions.add(new TLSUnknownExtension(extype, extdata, "truncated_hmac ( 4 )"));
          break;
        case 5:
          extensions.add(new TLSUnknownExtension(extype, extdata, "status_request ( 5 )"));
          break;
        case 6:
          extensions.add(new TLSUnknownExtension(extype, extdata, "user_mapping ( 6 )"));
          break;
        case 7:
          extensions.add(new TLSUnknownExtension(extype, extdata, "client_authz ( 7 )"));
          break;
        case 8:
          extensions.add(new TLSUnknownExtension(extype, extdata, "server_authz ( 8 )"));
          break;
        case 9:
          extensions.add(new TLSUnknownExtension(extype, extdata, "cert_type ( 9 )"));
          break;
        case 10:
          extensions.add(new TLSUnknownExtension(extype, extdata, "elliptic_curves ( 10 )"));
          break;
        case 11:
          extensions.add(new TLSUnknownExtension(extype, extdata, "ec_point_formats ( 11 )"));
          break;
        case 12:
          extensions.add(new TLSUnknownExtension(extype, extdata, "srp ( 12 )"));
          break;
        case 13:
          extensions.add(new TLSUnknownExtension(extype, extdata, "signature_algorithms ( 13 )"));
          break;
        case 14:
          extensions.add(new TLSUnknownExtension(extype, extdata, "use_srtp ( 14 )"));
          break;
        case 15:
          extensions.add(new TLSUnknownExtension(extype, extdata, "heartbeat (15 )"));
          break;
        case 16:
          extensions.add(new TLSUnknownExtension(extype, extdata, "application_layer_protocol_negotiation ( 16 )"));
          break;
        case 17:
          extensions.add(new TLSUnknownExtension(extype, extdata, "status_request_v2 ( 17 )"));
          break;
        case 18:
          extensions.add(new TLSUnknownExtension(extype, extdata, "signed_certificate_timestamp ( 18 )"));
          break;
        case 35:
          extensions.add(new TLSUnknownExtension(extype, extdata, "SessionTicket TLS ( 35 )"));
          break;
        case 65281:
          extensions.add(new TLSRenegotiationInfo(extdata));
          break;
        default:
          extensions.add(new TLSUnknownExtension(extype, extdata));
      }
    }
  }



  /**
   * Write the extension list to the output stream. If the list is empty,
   * nothing is written.
   * @param out TLSOutputStream to write to
   * @throws IOException if an I/O exception occurs while writing to the
   *                     output stream
   */
  void write (TLSOutputStream out)
    throws IOException
  {

    if (extensions.size() > 0) {
      out.writeOpaque16(toBytes());
    }
  }


  /**
   * Creates a description/hex dump of the extension list.
   * @param margin indentation
   * @return description of the extension list containing a
   *         line for each extension
   */
  String describe (String margin) {
    StringBuffer desc = new StringBuffer(size() * 40);

    Iterator iter = extensions.iterator();
    while (iter.hasNext()) {
      desc.append(margin);
      desc.append( ((TLSExtension)iter.next()).getDescription());
      desc.append('\n');
    }

    return desc.toString();
  }

  /**
   * Returns all extensions as byte array (encoded extension list).
   * @return the extensions as byte array
   */
  byte[] toBytes () {
    ByteArray arr = new ByteArray();
    Iterator iter = extensions.iterator();
    while (iter.hasNext()) {
      TLSExtension ext = (TLSExtension) iter.next();
      arr.append(ext.getEncoded());
    }
    return arr.getArray();
  }

}
