// Stand-in for the third-party X.509 library: an OCSP response of a type that cannot be read
// (only the basic response type is known).
package iaik.x509.ocsp;

public class UnknownResponseException extends Exception {

  private static final long serialVersionUID = 1L;

  private final String responseType;

  public UnknownResponseException(String responseType) {
    super("Unknown OCSP response type: " + responseType);
    this.responseType = responseType;
  }

  public String getResponseType() {
    return responseType;
  }
}
