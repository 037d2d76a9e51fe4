package iaik.smime;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

/**
 * This class holds the MIME headers of a part.
 *
 */
class MimeHeaders
{

  /**
   * Null means the part has no headers of its own; every method treats null and "no headers"
   * alike.
   */
  private InternetHeaders mimeHeaders;


  MimeHeaders()
  {
  }


  /**
   * Copies the values of the given headers and replaces the current
   * headers.
   *
   * @param newHeaders the new headers.
   *
   * @return true, if the headers really have changed.
   */
  boolean copyHeaders(final Header[] newHeaders)
  {
    boolean result = false;

    // Null or empty input clears the headers, and this counts as a change only when headers were
    // present before.
    if (newHeaders == null || newHeaders.length <= 0)
    {
      if (mimeHeaders != null)
      {
        // clear old headers...
        result = true;
        mimeHeaders = null;
      }
    }
    else
    {
      // we have	new headers...
      mimeHeaders = new InternetHeaders();

      // addHeader keeps repeated names, so every value of a duplicated header is copied in order.
      for (int i=0; i<newHeaders.length; i++)
      {
        mimeHeaders.addHeader(newHeaders[i].getName(), newHeaders[i].getValue());
      }
      // Any non-empty input reports a change, even if it equals the old headers.
      result = true;
    }

    return result;

  } // copyHeaders


  /**
   * Sets the headers.
   *
   * @param newHeaders the new headers.
   */
  void setHeaders(final InternetHeaders newHeaders)
  {
    this.mimeHeaders= newHeaders;
  }


  /**
   * Set the Content-Transfer-Encoding of this MIME part.
   *
   * @param encoding the Content-Transfer-Encoding.
   *
   * @return true, if the encoding really has changed.
   */
  boolean setContentTransferEncoding(final String encoding)
  {
    boolean result = false;
    String[] oldEncoding = null;


    // With no headers yet, a null encoding leaves the part untouched and returns false.
    if (mimeHeaders != null)
    {
      // we already have headers...
      oldEncoding = mimeHeaders.getHeader("Content-Transfer-Encoding");
      if (oldEncoding == null)
      {
        // oops, we have no Content-Transfer-Encoding till now,
        // so set it if needed non null
        if (encoding != null)
        {
          mimeHeaders.setHeader("Content-Transfer-Encoding",
                                encoding);
          result = true;
        }
      }
      else if (oldEncoding.length == 1)
      {
        if (encoding != null)
        {
          // The comparison ignores case, so "BASE64" over "base64" returns false, yet the header
          // is still rewritten with the new spelling.
          if (!encoding.equalsIgnoreCase(oldEncoding[0]))
          {
            // the new encoding really has changed...
            result = true;
          }

          // and set the new encoding.
          mimeHeaders.setHeader("Content-Transfer-Encoding",
                                encoding);
        }
        else
        {
          // remove the old Content-Transfer-Encoding
          mimeHeaders.removeHeader("Content-Transfer-Encoding");
          result = true;
        }
      }
      else
      {
        //more than one Content-Transfer-Encoding...
        result = true;

        // replace or remove old Content-Transfer-Encoding headers...
        if (encoding != null)
        {
          // With several old values the result is always true; setHeader keeps only one line for
          // the name and removeHeader drops them all.
          mimeHeaders.setHeader("Content-Transfer-Encoding",
                                encoding);
        }
        else
        {
          mimeHeaders.removeHeader("Content-Transfer-Encoding");
        }
      }
    }
    else if (encoding != null)
    {
      // we have no headers, so create new ones
      mimeHeaders = new InternetHeaders();
      mimeHeaders.setHeader("Content-Transfer-Encoding", encoding);
      result = true;
    }

    return result;

  } // setContentTransferEncoding



  /**
   * @return the headers held by this object.
   */
  InternetHeaders getHeaders()
  {
    return mimeHeaders;
  }

}
