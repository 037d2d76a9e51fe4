package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.AuthorizationCodeException;

/**
 * Encapsulates an authorization code.
 * <p>
 * Authorization codes are normalized and validated on construction.
 * The normalized code can be retrieved using 
 * getValidatedAuthorizationCode()
 * 
 */
public final class AuthorizationCode extends SecureStringBuffer {

    /**
     * Holds the normalized code without its checksum character, at most 11 characters.
     */
    private SecureStringBuffer validatedCode    = null;

    /**
     * Constructs an AuthorizationCode from a StringBuffer.  The StringBuffer is validated and 
     * an exception will be thrown if it is determined to be invalid.
     * 
     * @param code - StringBuffer containing the code
     * 
     * @exception AuthorizationCodeException
     *                  
     */
    public AuthorizationCode(StringBuffer code)
        throws AuthorizationCodeException {
            // The code is stored upper-cased, so lower-case input is accepted. The caller's buffer
            // is not modified, and a null code throws NullPointerException.
            super(new StringBuffer(code.toString().toUpperCase()));
            try {
                validatedCode = new SecureStringBuffer(normalizeCode());
            } catch (AuthorizationCodeException ace) {
                // An invalid code wipes this object's own contents before the exception leaves the
                // constructor.
                wipe();
                throw ace;
            }
    }

    /**
     * Returns the authorization code as a SecureStringBuffer.  The authorization code is a 
     * SecureStringBuffer itself so that it can be wiped when no longer used.
     * 
     * @return SecureStringBuffer containing the code
     *                  
     */
    public SecureStringBuffer getValidatedAuthorizationCode() {
	// Returns the stored buffer itself, so wiping it affects this object.
	return validatedCode;
    }

    /*
     * The authorization code is verified:
     *  1. Length must be 12 without hyphens, or 14 with hyphens at positions 4 and 9
     *  2. The digits 0, 1, 2 and 5 are read as O, I, Z and S; every other non-hyphen
     *     character must be in the set "ABCDEFGHIJKLMNOPQRSTUVWXYZ346789"
     *  3. The final character is a checksum.  Each preceding character is given its
     *     index in the set plus one, times its position (from 1) among the non-hyphen
     *     characters; the sum modulo the set length indexes the expected final character.
     * The returned buffer holds the normalized characters without the checksum.
     */
    private StringBuffer normalizeCode()
	throws AuthorizationCodeException {

	StringBuffer  normCode  = new StringBuffer(12);

	StringBuffer code      = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ346789");
	StringBuffer buf       = null;
	int           length     = 0;
	int           j          = 0;
	int           value     = 0;
	int           sum        = 0;
	char          c          = 0;

	try {

	    buf = getStringBuffer();

	    length = buf.length();

	    // A 14-character code needs hyphens at indexes 4 and 9. A 12-character code may contain
	    // none.
	    if (length == 14) {

		if ((buf.charAt(4) != '-') || (buf.charAt(9) != '-')) {
		    throw new AuthorizationCodeException("Authorization code is in incorrect format");
		}

	    } else if (length != 12) {

		throw new AuthorizationCodeException("Incorrect authorization code length");

	    } else {

		for (int i = 0; i < length; i++) {
		    if (buf.charAt(i) == '-') {
			throw new AuthorizationCodeException("Authorization code is in incorrect format");
		    }
		}

	    }

	    for (int i = 0; i < length; i++) {

		switch(buf.charAt(i)) {
		case '-':
		    c = '-';
		    break;
		case '0':
		    c = 'O';
		    break;
		case '1':
		    c = 'I';
		    break;
		case '2':
		    c = 'Z';
		    break;
		case '5':
		    c = 'S';
		    break;
		default:
		    c = buf.charAt(i);
		}

		// Continue if it was a '-'
		if (c == '-') 
		    continue;

		value = code.toString().indexOf(c);

		if (value == -1) 
		    throw new AuthorizationCodeException("Authorization code contained invalid characters");

		// The last character is only checked and never appended. In the 14-character form the last
		// index, 13, is never a hyphen.
		if (i+1 >= length) {
		    if (c != code.charAt(sum % code.length())) {
			throw new AuthorizationCodeException("Verification checksum failed");
		    }
		} else {
		    normCode.append(c);

		    // j counts only non-hyphen characters, so hyphens do not shift positions. For example,
		    // in "AAAAAAAAAAAC" each 'A' has index 0, giving 1+2+...+11 = 66, and 66 mod 32 = 2
		    // selects 'C'.
		    sum += (value + 1) * (j + 1);
		    j++;
		}

	    }

	} catch (AuthorizationCodeException ace) {
	    // Partial normalized output is wiped on failure. buf and the counters are cleared in every
	    // case.
	    SecureUtils.wipe(normCode);
	    throw ace;
	} finally {
	    SecureUtils.wipe(buf);
	    buf    = null;
	    length = 0;
	    c      = 0;
	    j      = 0;
	    value  = 0;
	    sum    = 0;
	}

	return normCode;
    }

}
