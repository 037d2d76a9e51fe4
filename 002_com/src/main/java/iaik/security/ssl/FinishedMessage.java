package iaik.security.ssl;

import java.io.IOException;

/**
 * Finished handshake message (type 20).
 */
class FinishedMessage extends HandshakeMessage {

  /**
   * The verify data.
   */
  private byte[] verifyData = null;

  /**
   * Creates a Finished message with the given verify data.
   *
   * @param verifyData the verify data
   */
  FinishedMessage(byte[] verifyData) {
    super(20);

    this.verifyData = verifyData;
  }

  /**
   * Reads a Finished message from the given input.
   *
   * @param input the handshake input
   * @exception IOException if reading fails
   */
  FinishedMessage(HandshakeInput input)
      throws IOException {
    super(20);

    readFrom(input);
  }

  /**
   * Compares the verify data with the expected value.
   *
   * @param expectedVerifyData the expected verify data
   * @return true if the verification succeeded, false otherwise.
   */
  boolean verify(byte[] expectedVerifyData) {
    return Utils.equalsBlock(verifyData, expectedVerifyData);
  }

  /**
   * Writes this message to the given output.
   *
   * @param output the handshake output
   * @exception IOException if writing fails
   */
  @Override
  void writeTo(HandshakeOutput output)
      throws IOException {
    output.writeInt8(20);
    // The three-byte length written here is also the handshake body length, so the body is the
    // verify data alone.
    output.writeBytes24(verifyData);
  }

  /**
   * Reads the message body from the given input.
   *
   * @param input the handshake input
   * @exception IOException if reading fails
   */
  void readFrom(HandshakeInput input)
      throws IOException {
    // The whole body becomes the verify data. Its size is checked only through the comparison in
    // verify.
    this.verifyData = input.readBytes24();
  }
}
