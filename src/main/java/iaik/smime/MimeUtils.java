package iaik.smime;

import iaik.DebugCMS;
import iaik.utils.LineInputStream;

import java.io.IOException;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

/**
 * This class provides some helper functions.
 *
 */
class MimeUtils
{
    /**
     * Enable/disable debug mode.
     */
    private static boolean debugMode = false;


    /**
     * The global mode can only narrow the local flag: debugging is on only when both are true.
     */
    static
    {
        // combine with the global debug mode
        debugMode = DebugCMS.getDebugMode() && debugMode;
    }

    /**
     * Strips trailing blanks and tabs only, e.g. "b1 \t" becomes "b1"; leading whitespace stays,
     * and null gives null.
     */
    static public String removeTrailingSpaces (String strng)
    {
        if (strng == null) return  null;

        int length;
        char ch;

    start_:
        do {
            length = strng.length ();

            if (length == 0) break start_;

            ch = strng.charAt (length - 1);

            if (ch == 32 || ch == 9) {
                strng = strng.substring (0, length - 1);
            } else break start_;

        } while (true);

        return  strng;
    }


    static void replaceHeaders(MimePart part, InternetHeaders newHeaders, boolean changes)
    throws MessagingException
    {
        if ((part == null) || (newHeaders == null))
            return;

        // we have a new header and have to remove the old one...
        Enumeration e = newHeaders.getAllHeaders();

        // An empty header set returns early, leaving the part and its saved state untouched.
        if (!e.hasMoreElements())
            return;

        // All old names are removed before any new value is added, so several new headers with the
        // same name all survive.
        while (e.hasMoreElements())
        {
            part.removeHeader(((Header)e.nextElement()).getName());
        }

        e = newHeaders.getAllHeaders();
        while (e.hasMoreElements())
        {
            Header header = (Header)e.nextElement();
            part.addHeader(header.getName(), header.getValue());
        }


        // Only a MimeMessage is saved, and only when the caller reports changes.
        if (changes && part instanceof MimeMessage)
        {
            ((MimeMessage)part).saveChanges();
        }

    } // replaceHeaders


    public static void skipToNextBoundary(LineInputStream lis, String boundary)
    throws IOException
    {
        String line = null;

        // Delimiter and lines are both trimmed before comparing, so padding after a boundary still
        // matches; the closing "--boundary--" line does not.
        boundary = "--" + removeTrailingSpaces(boundary);

        boolean loop = true;
        while (loop)
        {
            line = removeTrailingSpaces(lis.readLine());
            if (line == null)
                return;
            if (line.equals(boundary))
            {
                // found
                return;
            }
        }

    }  // skipToNextBoundary


} // class MimeUtils
