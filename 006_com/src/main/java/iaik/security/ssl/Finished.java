package iaik.security.ssl;

import java.io.IOException;

/**
 * The Finished Message sent by each party immediately after SSL handshaking
 * process has finished and can start using the new keys.
 *
 */
class Finished extends ProtocolMessage {

  /**
   * The verification data.
   */
  private byte[] verifyData = null;

  /**
   * Create a Finished message.
   * @param verifyData the verify data.
   */
  Finished(byte[] verifyData) {
    super(20);
    this.verifyData = verifyData;
  }

  /**
   * Create a Finished message by reading the data from the stream.
   * @param source the stream with the encoded data.
   * @exception java.io.IOException exception
   */
  Finished(HandshakeInput source)
      throws IOException {
    super(20);
    read(source);
  }

  /**
   * Verify the data provided by the peer with the locally generated one.
   * @param data the verify data by the peer.
   * @return boolean  True iff the peer side suceeded as well.
   */
  boolean verify(byte[] data) {
    // Compares the locally computed data against the data received from the peer.
    return Utils.equalsBlock(verifyData, data);
  }

  /**
   * Get verify data.
   * @return the verify data.
   */
  byte[] getVerifyData() {
    // Returns the stored array itself, so changes by the caller also affect verify.
    return verifyData;
  }

  /**
   * Write the handshake Finished message to the output stream.
   * @param output the output data stream
   */
  void writeTo(HandshakeOutput output)
      throws IOException {

    // 20 is the finished handshake type.
    output.writeUInt8(20);
    output.writeBlock(verifyData);
  }

  /**
   * Reads from the input stream and parses the data. The data is a Finished message.
   * @param input the input data stream
   */
  void read(HandshakeInput input)
      throws IOException {
    // Replaces any verify data given to the constructor.
    verifyData = input.readBlock();
  }
}
