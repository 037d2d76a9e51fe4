/*
 * Reads or builds a handshake message of type 20 whose whole body is kept as raw bytes, written
 * back unchanged and compared with locally computed verify data.
 */
package iaik.security.ssl;

import java.io.IOException;

/**
 * Handshake message of type 20 that carries verify data.
 */

class ChangeCipherSpecMessage extends HandshakeMessage {

  private byte[] data = null;

  void readFrom (SSLRecordWriter in) throws IOException {
    data = in.readBody ();
  }

  void writeTo (RecordOutput out) throws IOException {
    out.writeType (20);
    out.writeBody (data);
  }

  /**
   * True only when the received body matches the expected block.
   */
  boolean verifyData (byte[] other) {
    return (Utils.equalsBlock (data, other));
  }

  ChangeCipherSpecMessage (SSLRecordWriter in)
                           throws IOException {
    super (20);
    readFrom (in);
  }

  ChangeCipherSpecMessage (byte[] verifyData) {
    super (20);
    this.data = verifyData;
  }

}
