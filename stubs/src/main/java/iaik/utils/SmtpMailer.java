// Stand-in for the third-party utility library: a small SMTP client (RFC 5321) that sends one text
// mail. The host is "name" or "name:port" (port 25 if none is given).
package iaik.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SmtpMailer {
  private final String host;
  private final int port;
  private String from;
  private final List<String> to = new ArrayList<>();
  private final List<String> cc = new ArrayList<>();
  private final List<String> bcc = new ArrayList<>();
  private final List<String> fields = new ArrayList<>();
  private String text = "";

  public SmtpMailer(String host) {
    int colon = host.lastIndexOf(':');
    this.host = colon > 0 ? host.substring(0, colon) : host;
    this.port = colon > 0 ? Integer.parseInt(host.substring(colon + 1)) : 25;
  }

  private static String address(String name, String email) {
    return name == null || name.isEmpty() ? "<" + email + ">" : "\"" + name + "\" <" + email + ">";
  }

  private static String mailbox(String address) {
    int lt = address.lastIndexOf('<');
    return lt >= 0 ? address.substring(lt + 1, address.indexOf('>', lt)) : address;
  }

  public void setFrom(String name, String email) {
    from = address(name, email);
  }

  public void addTo(String name, String email) {
    to.add(address(name, email));
  }

  public void addCc(String name, String email) {
    cc.add(address(name, email));
  }

  public void addBcc(String name, String email) {
    bcc.add(address(name, email));
  }

  /** A header line ("Name: value", or a folded continuation) written after the address headers. */
  public void addAdditionalField(String field) {
    fields.add(field);
  }

  public void setText(String text) {
    this.text = text;
  }

  /** Writes From, To and Cc. */
  protected void writeHeaders(PrintWriter out) {
    if (from != null) {
      out.print("From: " + from + "\r\n");
    }
    if (!to.isEmpty()) {
      out.print("To: " + String.join(", ", to) + "\r\n");
    }
    if (!cc.isEmpty()) {
      out.print("Cc: " + String.join(", ", cc) + "\r\n");
    }
    out.flush();
  }

  /** Writes the empty line that ends the header and the text, lines ended by CRLF. */
  protected void writeBody(PrintWriter out) {
    out.print("\r\n");
    for (String line : text.split("\r?\n", -1)) {
      out.print(line + "\r\n");
    }
    out.flush();
  }

  private static void expect(BufferedReader in, int code) throws IOException, SmtpException {
    String line;
    do {
      line = in.readLine();
      if (line == null) {
        throw new SmtpException("SMTP server closed the connection");
      }
    } while (line.length() > 3 && line.charAt(3) == '-');
    if (!line.startsWith(String.valueOf(code))) {
      throw new SmtpException("SMTP server answered: " + line);
    }
  }

  private static void command(Writer w, BufferedReader in, String cmd, int code) throws IOException, SmtpException {
    w.write(cmd + "\r\n");
    w.flush();
    expect(in, code);
  }

  /** Sends the mail; true once the server has accepted it. */
  public boolean sendMail() throws SmtpException {
    if (from == null || to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) {
      throw new SmtpException("Sender and at least one recipient are required");
    }
    try (Socket s = new Socket(host, port)) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
      Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
      expect(in, 220);
      command(w, in, "HELO " + java.net.InetAddress.getLocalHost().getHostName(), 250);
      command(w, in, "MAIL FROM:<" + mailbox(from) + ">", 250);
      for (List<String> l : List.of(to, cc, bcc)) {
        for (String a : l) {
          command(w, in, "RCPT TO:<" + mailbox(a) + ">", 250);
        }
      }
      command(w, in, "DATA", 354);
      StringWriter msg = new StringWriter();
      PrintWriter p = new PrintWriter(msg);
      writeHeaders(p);
      for (String f : fields) {
        p.print(f + "\r\n");
      }
      writeBody(p);
      for (String line : msg.toString().split("\r\n")) {
        if (line.startsWith(".")) {
          line = "." + line;
        }
        w.write(line + "\r\n");
      }
      command(w, in, ".", 250);
      command(w, in, "QUIT", 221);
      return true;
    } catch (IOException e) {
      throw new SmtpException("Cannot send mail through " + host + ":" + port + ": " + e.getMessage());
    }
  }

  public String toString() {
    return "SMTP host: " + host + ":" + port + "\nFrom: " + from + "\nTo: " + to + "\n";
  }
}
