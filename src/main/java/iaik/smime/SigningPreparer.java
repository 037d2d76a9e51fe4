/*
 * Body part that, when written, first joins a fresh "signed" multipart and lets it update headers
 * twice, then writes itself as a plain body part.
 */
package iaik.smime;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;

public class SigningPreparer extends SMimeBodyPart {

   public SigningPreparer(DataHandler dh) {
      super(dh, (JMailSMimeSigned)null);
   }

   public void writeTo(OutputStream out) throws IOException, MessagingException {

      SigningMultipart multiPart = new SigningMultipart(this, "signed");

      multiPart.addBodyPart(this);

      multiPart.updateHeaders();

      multiPart.updateHeaders();

      super.writeTo(out);
   }
}
