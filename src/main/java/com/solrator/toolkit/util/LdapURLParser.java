package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.LdapURLException;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;

public class LdapURLParser
{
    private String	urlText;

    private int		length;

    private int		schemeEnd;

    private int		pathSep;

    private int		portSep;

    private int		attributesSep;

    private int		scopeSep;

    private int		filterSep;

    private int		extensionsSep;

    public LdapURLParser(String s)
	    throws LdapURLException
    {
	// Every separator starts at -1, meaning absent. The parse methods test for -1, and the early
	// returns below rely on these starting values.
	schemeEnd = -1;
	portSep = -1;
	pathSep = -1;
	attributesSep = -1;
	scopeSep = -1;
	filterSep = -1;
	extensionsSep = -1;

	try {
	    // Decoding here only checks the escapes; each field is decoded after the separators are
	    // located, so an encoded '?' or '/' stays inside its field.
	    percentDecode(s);
	    urlText = s;
	} catch (Exception e) {
	    throw new LdapURLException("URL string contains invalid charecter"
		    + e.getMessage());
	}

	try {
	    length = urlText.length();
	    if (!isLdapURL())
		throw new LdapURLException("Not a LDAP URL.");
        } catch (Exception e) {
	    throw e;
        }

	// Locate the ':' separators, the '/' before the DN and the '?' separators
	try {
	    // 58 is ':'. The first colon ends the scheme, so schemeEnd is 4 for "ldap" and 5 for
	    // "ldaps".
	    schemeEnd = urlText.indexOf(58);
	    if (schemeEnd < length)
	    {
		portSep = urlText.indexOf(58, schemeEnd + 1);
		pathSep = urlText.indexOf(47, schemeEnd + 3);
		// A ':' that comes after the DN's '/' belongs to a later field, not to the port.
		if (pathSep != -1 && portSep > pathSep)
		    portSep = -1;
	    }
	    if (pathSep == -1)
		return;
	    if (pathSep >= length)
		return;

	    // Each '?' is searched for only after the previous one, and the early returns leave every
	    // later separator at -1.
	    attributesSep = urlText.indexOf(63, pathSep + 1);
	    if (attributesSep == -1)
		return;
	    if (attributesSep >= length)
		return;

	    scopeSep = urlText.indexOf(63, attributesSep + 1);
	    if (scopeSep == -1)
		return;
	    if (scopeSep >= length)
		return;

	    filterSep = urlText.indexOf(63, scopeSep + 1);
	    if (filterSep == -1)
		return;
	    if (filterSep >= length)
		return;

	    extensionsSep = urlText.indexOf(63, filterSep + 1);
        } catch (Exception e) {
            throw new LdapURLException("Invalid LDAP URL format." + e.getMessage());
        }
    }

    public String parseScheme()
    {
	String scheme = null;
	try {
	    if (!isLdapURL())
		return null;
	    // The scheme is returned as written, so its case is kept even though isLdapURL ignores
	    // case.
	    if (schemeEnd != -1)
		scheme = urlText.substring(0, schemeEnd);
	    else
		scheme = urlText.substring(0, schemeEnd - 3);
        } catch (NumberFormatException e) {
	    throw e;
        }
	return scheme;
    }

    public String parseHost()
    {
	String host = null;
	try {
	    if (schemeEnd == -1 || schemeEnd + 2 >= length - 1
		    || schemeEnd + 2 == pathSep - 1)
	    {
		host = null;
	    } else
	    {
		// The host ends at the port ':' if there is one, otherwise at the '/', otherwise at the
		// end of the text.
		if (pathSep == -1 && portSep == -1)
		    host = decodeField(urlText.substring(schemeEnd + 3));
		else if (pathSep == -1 && portSep != -1)
		    host = decodeField(urlText.substring(schemeEnd + 3, portSep));
		else if (portSep == -1 && pathSep != -1)
		    host = decodeField(urlText.substring(schemeEnd + 3, pathSep));
		else
		    host = decodeField(urlText.substring(schemeEnd + 3, portSep));
	    }
        } catch (NumberFormatException e) {
	    throw e;
        }
	return host;
    }

    public int parsePort()
    {
	int port = 0;
	try {
	    // A missing port or a trailing ':' yields 389. A non-numeric port throws
	    // NumberFormatException to the caller.
	    if (portSep == -1 || portSep >= length - 1)
		port = 389;
	    else if (pathSep == -1)
		port = Integer.parseInt(decodeField(urlText.substring(portSep + 1)));
	    else
		port = Integer.parseInt(decodeField(urlText.substring(portSep + 1, pathSep)));
        } catch (NumberFormatException e) {
	    throw e;
        }
	return port;
    }

    public Name parseDN()
    {
	String dnText = "";
	// An empty DN, or text the RFC 2253 parser rejects, gives null rather than an exception.
	if (pathSep == -1 || pathSep >= length - 1
		|| pathSep + 1 == attributesSep)
	{
	    return null;
	}
	// The DN runs up to the first '?' after the '/'.
	if (attributesSep == -1)
	    dnText = urlText.substring(pathSep + 1);
	else
	    dnText = urlText.substring(pathSep + 1, attributesSep);
	try
	{
	    // The DN is decoded before RFC 2253 parsing, so an encoded "%3F" reaches the parser as
	    // '?'.
	    RFC2253NameParser rfc2253nameparser = new RFC2253NameParser(
		    decodeField(dnText));
	    return rfc2253nameparser.parse();
	} catch (RFC2253NameParserException ex)
	{
	    return null;
	} catch (Exception ex)
	{
	    return null;
	}
    }

    public String parseAttributes()
    {
	String attributes = null;

	try {
	    // A missing or empty list gives null. The attributes come back as one string and are not
	    // split on commas.
	    if (attributesSep == -1 || attributesSep >= length - 1
		    || attributesSep == scopeSep - 1)
		attributes = null;
	    else if (scopeSep == -1)
		attributes = decodeField(urlText.substring(attributesSep + 1));
	    else
		attributes = decodeField(urlText.substring(attributesSep + 1, scopeSep));
        } catch (NumberFormatException e) {
	    throw e;
        }
	return attributes;
    }

    public int parseScope()
    {
	String scopeString = null;
	int scope = -1;
	try {
	    // A missing or empty scope means 1. The match is case-sensitive: "base" is 1, "one" is 2,
	    // "sub" is 3, and any other text is -1.
	    if (scopeSep == -1 || scopeSep >= length - 1
		    || scopeSep == filterSep - 1)
		scope = 1;
	    else
	    {
		// The scope text ends at the filter '?' if there is one.
		if (filterSep == -1)
		    scopeString = decodeField(urlText.substring(scopeSep + 1));
		else
		    scopeString = decodeField(urlText.substring(scopeSep + 1, filterSep));
		if (scopeString.equals("base"))
		    scope = 1;
		else if (scopeString.equals("one"))
		    scope = 2;
		else if (scopeString.equals("sub"))
		    scope = 3;
		else
		    scope = -1;
	    }
        } catch (NumberFormatException e) {
	    throw e;
        }
	return scope;
    }

    public String parseFilter()
    {
	String filter = null;
	try {
	    // A missing or empty filter becomes "(objectclass=*)".
	    if (filterSep == -1 || filterSep >= length - 1
		    || filterSep == extensionsSep - 1)
		filter = "(objectclass=*)";
	    else if (extensionsSep == -1)
		filter = decodeField(urlText.substring(filterSep + 1));
	    else
		filter = decodeField(urlText.substring(filterSep + 1, extensionsSep));
        } catch (NumberFormatException e) {
	    throw e;
        }
	return filter;
    }

    public String parseExtensions()
    {
	String extensions = null;
	try {
	    // Extensions run to the end of the text, so any further '?' stays inside them.
	    if (extensionsSep == -1 || extensionsSep >= length - 1)
		extensions = null;
	    else
		extensions = decodeField(urlText.substring(extensionsSep + 1));
        } catch (NumberFormatException e) {
	    throw e;
        }
	return extensions;
    }

    /**
     * Needs urlText to be set. The constructor calls this before any separator is located.
     */
    public boolean isLdapURL()
    {
	try {
	    // The scheme check ignores case.
	    return urlText.toLowerCase().startsWith("ldap://")
		    || urlText.toLowerCase().startsWith("ldaps://");
        } catch (NumberFormatException e) {
	    throw e;
        }
    }
    /**
     * Turns decoding failures into an unchecked IllegalArgumentException, so the parse methods do
     * not have to declare checked exceptions.
     */
    private String decodeField(String field)
    {
	try {
	    return percentDecode(field);
	} catch (Exception e) {
	    throw new IllegalArgumentException("URL string contains invalid charecter" + e.getMessage());
	}
    }
    private String percentDecode(String encodedString) throws Exception
    {
	// Each "%hh" becomes one char with a code from 0 to 255. For example, "a%20b" becomes "a b".
	// Every other char is copied unchanged.
	StringBuffer decodedString = new StringBuffer();
	for (int i = 0; i < encodedString.length(); i++) {
	    char c = encodedString.charAt(i);
	    switch (c)
	    {
		// 37 is '%'.
		case 37:
		    try {
		    // A '%' needs two hex digits after it. If fewer than two characters follow, substring
		    // throws, and the constructor wraps that as an LdapURLException.
		    int n = Integer.parseInt(encodedString.substring(i + 1, i + 3), 16);
		    decodedString.append((char) n);
		    // Skips the two hex digits just consumed.
		    i += 2;
		    } catch (NumberFormatException e) {
			// Non-hex digits after '%' are rethrown as an IllegalArgumentException with no
			// message.
			throw new IllegalArgumentException();
		    }
		    break;
		default:
		    decodedString.append(c);
		    break;
	    }
	}
	// The decoded text goes through Util.toASCIIBytes and is then rebuilt as a String using the
	// platform default charset.
	byte[] nonunicodeByteArray = Util.toASCIIBytes(decodedString.toString());
	return new String(nonunicodeByteArray);
    }

}
