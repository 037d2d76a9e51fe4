package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import java.util.Arrays;
import java.util.Date;

/**
 * Holds password policy values with these defaults: minimum length 8, last 8 passwords barred,
 * upper, lower and digit required, and no expiry. The mutable fields are package-visible. The
 * three final flags are constants, so their getters always report the same values.
 */
public final class PasswordRuleTester {

    /**
     * Private constant for the number of seconds in a week. This is used
     * primarily with the <code>Date</code> class.
     */

    private static final long WEEK_IN_SECONDS = 7 * 24 * 60 * 60L;

    /**
     * A value of 0 or less means passwords never expire.
     */
    int expirationTimeInWeeks = 0;
    /**
     * A value of 0 turns off both history checks.
     */
    int notReuseLastPasswords = 8;
    int minimumPasswordLength = 8;
    int loginTimeoutInMinutes = 15;

    boolean nonAlpha = false, upper = true, lower = true;
    boolean digit = true, disableSLO = false;

    final boolean ok2repeat = true;
    final boolean okBlanks = true;
    final boolean caseIgnore = false;
    
    PasswordRuleTester () {
    }


    /**
     * Getter method for the expiration policy.
     */

    public int getExpirationTimeInWeeks () {
        return expirationTimeInWeeks;
    }

    /**
     * Getter method for the non-reuse policy.
     */

    public int getNotReuseLastPasswords () {
        return notReuseLastPasswords;
    }

    /**
     * Getter method for the minimum password length.
     */

    public int getMinimumPasswordLength() {
        return minimumPasswordLength;
    }

    /**
     * Getter method for the user's inactivity timeout in minutes.
     */

    public int getLoginTimeoutInMinutes() {
        return loginTimeoutInMinutes;
    }

    /**
     * Getter method for the password single-logon disable policy.
     */

    public boolean getDisableSLO() {
        return disableSLO;
    }

    /**
     * Getter method for the policy that states whether characters can be
     * repeated within a password.
     */

    public boolean getOk2repeat() {
        return ok2repeat;
    }

    /**
     * Getter method for the policy that states whether blank characters
     * (space, tab, etc.) are ok to include within a password.
     */

    public boolean getOkBlanks() {
        return okBlanks;
    }

    /**
     * Getter method for the policy that states whether digits must be
     * present within a password.
     */

    public boolean getDigit() {
        return digit;
    }

    /**
     * Getter method for the policy that states whether lower-case
     * characters must be present within a password.
     */

    public boolean getLower() {
        return lower;
    }

    /**
     * Getter method for the policy that states whether upper-case
     * characters must be present within a password.
     */

    public boolean getUpper() {
        return upper;
    }

    /**
     * Getter method for the policy that states whether non-alphanumeric
     * characters must be present within a password.
     */

    public boolean getNonAlpha() {
        return nonAlpha;
    }

    /**
     * Getter method for the policy that states whether the case
     * (upper or lower) should be ignored when determining whether
     * a password is already contained in the password history
     * buffer.
     */

    public boolean getCaseIgnore() {
        return caseIgnore;
    }


    /**
     * Utility method which validates that a password meets the criteria
     * specified in its policy certificate. This rountine will terminate
     * with a <code>UserBadPasswordException</code> if the password does
     * not validate properly.
     *
     * @param spasswd A securely-stored password string.
     * @exception UserBadPasswordException Thrown if the password does not
     *    meet all specified criteria.
     */

    public void validatePassword (SecureStringBuffer spasswd) throws UserBadPasswordException {
        // Length is checked first, then the character-class rules in the order non-alpha, upper,
        // lower, digit. Only the first failed rule is reported. Length counts UTF-16 chars, so a
        // supplementary character counts as two.
        int len;

        boolean seenNonAlpha = false;
        boolean seenLower = false;
        boolean seenUpper = false;
        boolean seenDigit = false;
        StringBuffer sb = null;
        boolean seenRepeat = false;
        boolean seenBlank = false;
        boolean seenSpace= false;

        try {

            // Copy password into a standard buffer.

            sb = spasswd.getStringBuffer();

            // Enforce the minimum length policy.
        
            if ((len = sb.length()) < minimumPasswordLength) {
                throw new UserBadPasswordException ("Password is too short; must be at "
                    +"least "+minimumPasswordLength+" characters long");
            }

            // Compile a few statistics about the passed password
            // to be able to enforce the complementary rules.

            for (int i = 0; i < len; i++) {
                char c = sb.charAt(i);

                if (Character.isLowerCase (c)) {
                    seenLower = true;
                } else if (Character.isUpperCase (c)) {
                    seenUpper = true;
                } else if (Character.isDigit (c)) {
                    seenDigit = true;
                } else {
                    // Anything that is not lower-case, upper-case or a digit counts here, a space
                    // for example.
                    seenNonAlpha = true;
                }
            }

            // Enforce each complementary rule separately. Throw the exception
            // as soon as the first rule which the password does not satisfy
            // is encountered.

            if (nonAlpha && ! seenNonAlpha) {
                throw new UserBadPasswordException
                    ("Password must contain a non alpha character!");
            }
            if (upper && ! seenUpper) {
                throw new UserBadPasswordException
                    ("Password must contain an upper case character!");
            }
            if (lower && ! seenLower) {
                throw new UserBadPasswordException
                    ("Password must contain a lower case character!");
            }
            if (digit && ! seenDigit) {
                throw new UserBadPasswordException
                    ("Password must contain a digit!");
            }
        } finally {

            // The plain copy is wiped whether validation passes or throws.
            SecureUtils.wipe (sb);

            sb = null;
            len = 0;
            seenNonAlpha = seenLower = seenUpper = seenDigit = seenRepeat = seenBlank = seenSpace= false;
        }
    }


    /**
     * Utility method which validates that a password meets the criteria
     * specified in its policy certificate. This rountine will terminate
     * with a <code>UserBadPasswordException</code> if the password does
     * not validate properly.
     *
     * @param spasswd A securely-stored password string.
     * @param history A set of recently used password hashes to compare
     *    against. This list is ordered most-recent first.
     * @exception UserBadPasswordException Thrown if the password does not
     *    meet all specified criteria.
     */

    public void validatePassword (SecureStringBuffer spasswd,
                ByteArray[] history) throws UserBadPasswordException  {

        // Enforce the normal passord validtion rules.

        validatePassword (spasswd);

        // Enforce the password re-use policy.

        checkAgainstHistory (spasswd, history);
    }


    /**
     * Utility method which checks a password against a recent history
     * of hashes in order to determine whether the password has already
     * been used.
     *
     * @param spasswd A securely-stored password string.
     * @param history A set of recently used password hashes to compare
     *    against. This list is ordered most-recent first.
     * @exception UserBadPasswordException Thrown if the password has already
     *    been used.
     */

    public void checkHistory (SecureStringBuffer spasswd, byte[][] history)
        throws UserBadPasswordException {

        int hlen;
        
        // A null password or history, or a limit of 0, accepts the password without hashing.
        if (spasswd == null || history == null || notReuseLastPasswords == 0) {
            return;
        }

        byte[] hash = hashPassword (spasswd);
        
        hlen = history.length;

        // Only the most recent notReuseLastPasswords entries are compared. With a limit of 8 and
        // 12 entries, only indexes 0 to 7 are checked. Arrays.equals also requires equal lengths.
        for (int i = 0; i < notReuseLastPasswords && i < hlen; i++) {

            if (Arrays.equals (hash, history[i])) {
                throw new UserBadPasswordException ("New password duplicates "
                    +"a previously used password");
            }
        }
    }


    /**
     * Utility method which determines if passwords governed by this
     * password rule tester expire. If it is determined that passwords truly
     * have an expiration date, the passed date is compared against
     * the current date in order to determine whether expiration has
     * occured.
     *
     * @param passwordSetTime The UTC date (as elapsed seconds since
     *    1970) that the password was known to be valid.
     * @return <code>True</code> if this password expires and the
     *    the expiration date has passed then.
     */

    public boolean checkExpiry (int passwordSetTime) {
        Date expiration = getExpirationDate (passwordSetTime);

        if (expiration == null) {
            return false;
        }

        // Date.after is strict, so at the exact expiration instant the password is still valid.
        if ((new Date()).after (expiration)) {
            return true;
        }
        
        return false;
    }


    /**
     * Utility method which ensures that a password, given the existance
     * of a password expiration policy, is not expired. This is done
     * by determining whether the current date is later than the one
     * specified by the combination of the 'passwordSetTime' and
     * the password expiration policy.
     *
     * @param passwordSetTime The UTC date (as elapsed seconds since
     *    1970) that the password was known to be valid.
     * @exception UserBadPasswordException Thrown if the password is expired.
     */

    public void assertNotExpired (int passwordSetTime) throws UserBadPasswordException {
        Date expiration = getExpirationDate (passwordSetTime);

        if (expiration == null) {
            return;
        }

        // The expiration date is computed a second time here. The first computation is reused only
        // for the message.
        if (checkExpiry (passwordSetTime)) {
            throw new UserBadPasswordException("Password expired on '"+expiration+"'");
        }
    }


    /**
     * Utility method which computes the date at which a password supported by
     * this rule testor object will expire. The calculation uses the
     * 'passwordSetTime' argument and adds it to the password expiration
     * time contained by this object.
     *
     * @param passwordSetTime The UTC date (as elapsed seconds since 1970)
     *    that the corresponding password was last newly updated.
     * @return The date at which the password is deemed expired. If there
     *    is no expiration date to compute then <code>null</code> is
     *    returned.
     */

    public Date getExpirationDate (int passwordSetTime) {
        if (expirationTimeInWeeks <= 0) {
            return null;
        }

        // passwordSetTime is widened to long before the multiply, so int overflow cannot occur.
        // For example, with 4 weeks: 4 × 604800 = 2,419,200 s. Added to 1,000,000,000 s this gives
        // 1,002,419,200 s, which is 1,002,419,200,000 ms.
        return new Date ((passwordSetTime + (expirationTimeInWeeks * WEEK_IN_SECONDS)) * 1000);
    }


    /**
     * Standard toString method.
     */
    
    public String toString() {
        StringBuffer dest = new StringBuffer();

        dest.append("Password Rules:\n");

        if (notReuseLastPasswords != 0) {
            dest.append("password must not repeat any of the prior "+notReuseLastPasswords+" passwords\n");
        }
        
        dest.append("minimum length: "+minimumPasswordLength+" characters\n");

        if (nonAlpha) dest.append("must include non-alphanumeric character\n");
        if (upper) dest.append("must include upper-case character\n");
        if (lower) dest.append("must include lower-case character\n");

        if (digit) dest.append("must include a number\n");

        if (expirationTimeInWeeks > 0) {
            dest.append("Passwords expire in "+expirationTimeInWeeks+" weeks\n");
        } else {
            dest.append("Passwords never expire\n");
        }

        return dest.toString();
    }


    /**
     * Utility method which checks a password against a recent history
     * of hashes in order to determine whether the password has already
     * been used.
     *
     * @param spasswd A securely-stored password string.
     * @param history A set of recently used password hashes to compare
     *    against. This list is ordered most-recent first.
     * @exception UserBadPasswordException Thrown if the password has already
     *    been used.
     */

    private void checkAgainstHistory (SecureStringBuffer spasswd,
                ByteArray[] history) throws UserBadPasswordException {

        if (spasswd == null || history == null || notReuseLastPasswords == 0) {
            return;
        }

        byte[] hash = hashPassword (spasswd);

        for (int i = 0; i < notReuseLastPasswords && i < history.length; i++) {
            ByteArray record = history[i];

            boolean match = true;
            
            // Only the first hash.length bytes of each record are compared. A longer record whose
            // prefix equals the hash counts as a duplicate.
            for (int j = 0; j < hash.length; j++) {

                if (record.getArray()[j] != hash[j]) {
                    match = false;
                    break;
                }
            }

            if (match) {
                throw new UserBadPasswordException ("New password duplicates "
                    +"a previously used password");
            }
        }
    }


    /**
     * Utility method which hashes a password according to the password rules
     * specified by this object.
     */
    
    private byte[] hashPassword(SecureStringBuffer spasswd)
        throws UserBadPasswordException {

        byte password[] = null;

        ExtendedHasher hasher = new ExtendedHasher();

        try {
            // History entries only match if they were made from UTF-8 bytes with these same hasher
            // settings.
            password = spasswd.toUTF8ByteArray();
            hasher.setInput (password);
            return hasher.getOutput (20, 2);
        } finally {

            // The password bytes and the hasher state are wiped even when hashing throws.
            SecureUtils.wipe (password);
            password = null;
            hasher.wipe();
            hasher = null;
        }
    }

}
