// Stand-in for the third-party ASN.1 library: Time ::= CHOICE { UTCTime, GeneralizedTime }.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.UTCTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ChoiceOfTime {
  private Date date;
  private ASN encodingType;

  /** The current time (whole seconds). */
  public ChoiceOfTime() {
    this(new Date());
  }

  public ChoiceOfTime(Date date) {
    this.date = new Date(date.getTime() / 1000 * 1000);
  }

  public ChoiceOfTime(ASN1Object time) throws CodingException {
    if (!time.isA(ASN.UTCTime) && !time.isA(ASN.GeneralizedTime)) {
      throw new CodingException("Time must be UTCTime or GeneralizedTime, found " + time.getAsnType());
    }
    encodingType = time.getAsnType();
    date = parse((String) time.getValue(), time.isA(ASN.UTCTime));
  }

  /** Reads YY[YY]MMDDhhmm[ss[.f*]][Z|+hhmm|-hhmm]; without a zone the time is UTC. */
  private static Date parse(String s, boolean utc) throws CodingException {
    try {
      int y = utc ? 2 : 4;
      String body = s, zone = "+0000";
      int z = Math.max(s.indexOf('Z'), Math.max(s.indexOf('+'), s.indexOf('-')));
      if (z >= 0) {
        body = s.substring(0, z);
        zone = s.charAt(z) == 'Z' ? "+0000" : s.substring(z);
      }
      String frac = "";
      int dot = Math.max(body.indexOf('.'), body.indexOf(','));
      if (dot >= 0) {
        frac = body.substring(dot + 1);
        body = body.substring(0, dot);
      }
      if (body.length() == y + 8) {
        body += "00";
      }
      if (body.length() != y + 10) {
        throw new CodingException("Bad time " + s);
      }
      SimpleDateFormat f = new SimpleDateFormat((utc ? "yy" : "yyyy") + "MMddHHmmssZ");
      if (utc) {
        // RFC 5280: YY >= 50 means 19YY, else 20YY
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(1950, Calendar.JANUARY, 1);
        f.set2DigitYearStart(c.getTime());
      }
      f.setLenient(false);
      long ms = f.parse(body + zone).getTime();
      if (!frac.isEmpty()) {
        ms += Math.round(Double.parseDouble("0." + frac) * 1000);
      }
      return new Date(ms);
    } catch (ParseException | NumberFormatException e) {
      throw new CodingException("Bad time " + s + ": " + e.getMessage());
    }
  }

  public Date getDate() { return date; }

  /** ASN.UTCTime or ASN.GeneralizedTime; by default UTCTime for 1950 to 2049. */
  public void setEncodingType(ASN type) { encodingType = type; }

  public ASN1Object toASN1Object() {
    ASN type = encodingType;
    if (type == null) {
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      c.setTime(date);
      type = c.get(Calendar.YEAR) >= 1950 && c.get(Calendar.YEAR) < 2050 ? ASN.UTCTime : ASN.GeneralizedTime;
    }
    boolean utc = type.equals(ASN.UTCTime);
    SimpleDateFormat f = new SimpleDateFormat((utc ? "yy" : "yyyy") + "MMddHHmmss'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    String s = f.format(date);
    return utc ? new UTCTime(s) : new GeneralizedTime(s);
  }

  public String toString() { return date.toString(); }
}
