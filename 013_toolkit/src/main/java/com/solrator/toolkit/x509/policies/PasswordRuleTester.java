package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import java.util.Arrays;
import java.util.Date;

/**
  The PasswordRuleTester class is intended to provide flexible password management to client applications.
  It ensures password meet a configurable set of usage rules including password complexity requirements.
 */

public final class PasswordRuleTester
{
  /**
   * 7 * 24 * 60 * 60 = 604800 seconds.
   */
  private static final long SECONDS_PER_WEEK = 7 * 24 * 60 * 60;

  /* Properties retained by this class */
  int expirationWeeks             = 0;
  /**
   * These defaults apply until same-package code changes the package-private fields.
   */
  int notReuseLastPasswords       = 8;
  int minimumPasswordLength       = 8;
  int loginTimeoutInMinutes       = 15;
  boolean nonAlphaRequired        = false;
  boolean upperCaseRequired       = true;
  boolean lowerCaseRequired       = true;
  boolean digitRequired           = true;
  boolean disableSLO              = false;


  /* Constant properties (not deemed configurable) */
  final boolean ok2repeat         = true;
  /**
   * These constants are not consulted by any validation in this class.
   */
  final boolean okBlanks          = true;
  final boolean caseIgnore        = false;


  /**
   * The constructor is package-private, so instances come only from this package.
   */
  PasswordRuleTester()
  {
  }


  /**
   * Returns the timeout for passwords, in weeks (0 means passwords never expire).
   * @return the timeout for passwords, in weeks (0 means passwords never expire).
   */
  public int getExpirationTimeInWeeks()
  {
    return this.expirationWeeks;
  }


  /**
   * Returns the number of previous passwords to check against (a value of zero means do not check previous entries).
   * @return the number of previous passwords to check against (a value of zero means do not check previous entries).
   */
  public int getNotReuseLastPasswords()
  {
    return this.notReuseLastPasswords;
  }


  /**
   * Returns the minimum password length (in characters).
   * @return the minimum password length (in characters).
   */
  public int getMinimumPasswordLength()
  {
    return this.minimumPasswordLength;
  }


  /**
   * Returns the login timeout (in minutes).
   * @return the login timeout (in minutes).
   */
  public int getLoginTimeoutInMinutes()
  {
    return this.loginTimeoutInMinutes;
  }


  /**
   * Returns true if the Single Login Option must be disabled, otherwise returns false.
   * @return Returns true if the Single Login Option must be disabled, otherwise returns false.
   */
  public boolean getDisableSLO()
  {
    return this.disableSLO;
  }
  

  /**
   * Returns whether repeated characters are allowed in passwords (NOT USED).
   * @return whether repeated characters are allowed in passwords (NOT USED).
   */
  public boolean getOk2repeat()
  {
    return this.ok2repeat;
  }


  /**
   * Returns whether blank characters in passwords are allowed (NOT USED).
   * @return whether blank characters in passwords are allowed (NOT USED).
   */
  public boolean getOkBlanks()
  {
    return this.okBlanks;
  }


  /**
   * Returns whether passwords require a digit or not.
   * @return whether passwords require a digit or not.
   */
  public boolean getDigit()
  {
    return this.digitRequired;
  }


  /**
   * Returns whether passwords must contain a lowercase character or not.
   * @return whether passwords must contain a lowercase character or not.
   */
  public boolean getLower()
  {
    return this.lowerCaseRequired;
  }


  /**
   * Returns whether passwords must contain an uppercase character or not.
   * @return whether passwords must contain an uppercase character or not.
   */
  public boolean getUpper()
  {
    return this.upperCaseRequired;
  }


  /**
   * Returns whether passwords must contain a non-alphanumeric character or not.
   * @return whether passwords must contain a non-alphanumeric character or not.
   */
  public boolean getNonAlpha()
  {
    return this.nonAlphaRequired;
  }


  /**
   * Returns whether passwords ignore case (NOT USED).
   * @return whether passwords ignore case (NOT USED).
   */
  public boolean getCaseIgnore()
  {
    return this.caseIgnore;
  }


  /**
   * Validate the given password against the configured rules.
   * @param pwd The password to validate (cannot be null).
   *            <p>
   *            Validation includes checking that the minimum length for the password is met.
   * @throws UserBadPasswordException if the password does not meet configured requirements.
   */
  public void validatePassword(SecureStringBuffer pwd) throws UserBadPasswordException
  {
    boolean digitSeen = false;
    boolean lowerSeen = false;
    boolean upperSeen = false;
    boolean nonAlphaSeen = false;
    StringBuffer buf = null;
    int len;

    try
    {
      // A null pwd causes a NullPointerException here, before any rule is checked.
      buf = pwd.getStringBuffer();
      len = buf.length();

      // Length counts chars of the buffer, not bytes.
      if (len < this.minimumPasswordLength)
        throw new UserBadPasswordException("Password is too short; must be at least " + this.minimumPasswordLength + " characters long");

      // Each char counts toward exactly one class. Whitespace, punctuation and letters that are
      // neither upper nor lower case all count as non-alpha.
      for (int i = 0; i < len; i++)
      {
        char c = buf.charAt(i);
        if (Character.isLowerCase(c)) {
          lowerSeen = true;
        } else if (Character.isUpperCase(c)) {
          upperSeen = true;
        } else if (Character.isDigit(c)) {
          digitSeen = true;
        } else {
          nonAlphaSeen = true;
        }
      }

      // Rules are checked in a fixed order, so only the first failing rule is reported.
      if (nonAlphaRequired && !nonAlphaSeen)
      {
        throw new UserBadPasswordException("Password must contain a non alpha character!");
      }
      if (upperCaseRequired && !upperSeen)
      {
        throw new UserBadPasswordException("Password must contain an upper case character!");
      }
      if (lowerCaseRequired && !lowerSeen)
      {
        throw new UserBadPasswordException("Password must contain a lower case character!");
      }
      if (this.digitRequired && !digitSeen)
      {
        throw new UserBadPasswordException("Password must contain a digit!");
      }
    }
    finally
    {
      // The finally block wipes the buffer whether validation passes or throws.
      digitSeen = false;
      lowerSeen = false;
      upperSeen = false;
      nonAlphaSeen = false;
      SecureUtils.wipe(buf);
      buf = null;
      len = -1;
    }
  }


  /**
   * Validate the given password against the configured rules.  In addition to the checks provided by the
   * single-argument method, this checks whether, based on the number of previous passwords to track
   * (see {@link #getNotReuseLastPasswords()}), the new password duplicates a prior password.
   * @param pwd  the (new) password to be used (cannot be null).
   * @param salts the hashes of previous passwords, compared in order from the first entry.
   * @throws UserBadPasswordException if the password does not meet configured requirements.
   */
  public void validatePassword(SecureStringBuffer pwd, ByteArray[] salts) throws UserBadPasswordException
  {
    // Rule checks run first, so a password that breaks a rule is never hashed or compared to
    // history.
    validatePassword(pwd);
    checkAgainstPasswordArrays(pwd, salts);
  }


  /**
   * Checks the supplied password against a history of previous hashed passwords.
   * @param pwd          the (new) password to be used.
   * @param hashSeq the hashed passwords.  Entry zero is the first; entry "n-1" is the most recent (n is the array size).
   * @throws UserBadPasswordException if the supplied password matches one of the passwords in hashSeq.
   */
  public void checkHistory(SecureStringBuffer pwd, byte[][] hashSeq) throws UserBadPasswordException
  {
    // A null password or a null history is silently accepted.
    if ((pwd == null) || (hashSeq == null))
      return;

    // A limit of zero disables the history check entirely.
    if (notReuseLastPasswords == 0)
      return;

    byte[] hash = hashPassword(pwd);
    int len = hashSeq.length;
    // This walks from the most recent entry backwards. With 10 entries and a limit of 8, it checks
    // indices 9 down to 2.
    for (int i = 0; i < notReuseLastPasswords && i < len; i++)
    {
      byte[] passedhash = hashSeq[len-1-i];
      // Arrays.equals never matches hashes of different lengths.
      if (Arrays.equals(hash, passedhash))
      {
        throw new UserBadPasswordException("New password duplicates a previously used password");
      }
    }
  }


  /**
   * Checks to see if the password has expired.
   *
   * @param salt the time the password was set, in seconds since the epoch.
   * @return True if the password has expired; otherwise returns false.
   */
  public boolean checkExpiry(int salt)
  {
    // A null date means passwords never expire.
    Date expiryDate = getExpirationDate(salt);
    if (expiryDate == null)
    {
      return false;
    }

    Date nowDate = new Date();
    // Expiry is strictly after the date, so at the exact expiry instant the password still counts
    // as valid.
    if (nowDate.after(expiryDate))
    {
      return true;
    }
    return false;
  }


  /**
   * Does nothing if the password has not expired; else throws a UserBadPasswordException.
   * @param salt the time the password was set, in seconds since the epoch.
   * @throws UserBadPasswordException thrown if the password has expired
   *                                  (indicates that a new password must be set).
   */
  public void assertNotExpired(int salt) throws UserBadPasswordException
  {
    Date expiryDate = getExpirationDate(salt);
    if (expiryDate == null)
    {
      /* Passwords do not expire */
      return;
    }

    if (checkExpiry(salt) == true)
    {
      throw new UserBadPasswordException("Password expired on '" + expiryDate + "'");
    }
  }


  /**
   * Returns the expiry date (or null if there isn't one).
   *
   * @param salt the time the password was set, in seconds since the epoch.
   * @return the expiry date (or null if there isn't one).
   */
  public Date getExpirationDate(int salt)
  {
    // Zero or negative weeks disable expiry. For example, salt 1000000 with 2 weeks gives (1000000
    // + 1209600) * 1000 ms; the long arithmetic avoids int overflow for large week counts.
    if (expirationWeeks <= 0)
    {
      /* Passwords do not expire */
      return null;
    }
    /* Return password start time plus time interval */
    return (new Date((salt + ((long)expirationWeeks) * SECONDS_PER_WEEK) * 1000L));
  }


  /**
   * Returns a "printable" multi-line viewable description of the password requirements.
   *
   * @return a "printable" multi-line viewable description of the password requirements.
   */
  @Override
  public String toString()
  {
    StringBuffer buf = new StringBuffer();

    buf.append("Password Rules:\n");
    // The history line is left out when the limit is zero.
    if (notReuseLastPasswords != 0)
    {
      buf.append("password must not repeat any of the prior " + notReuseLastPasswords + " passwords" + "\n");
    }
    buf.append("minimum length: " + minimumPasswordLength + " characters\n");
    if (nonAlphaRequired)
    {
      buf.append("must include non-alphanumeric character\n");
    }
    if (upperCaseRequired)
    {
      buf.append("must include upper-case character\n");
    }
    if (lowerCaseRequired)
    {
      buf.append("must include lower-case character\n");
    }
    if (digitRequired)
    {
      buf.append("must include a number\n");
    }
    if (expirationWeeks > 0)
    {
      buf.append("Passwords expire in " + expirationWeeks + " weeks\n");
    }
    else
    {
      buf.append("Passwords never expire\n");
    }
    return buf.toString();
  }



  /* ======================================================================================================================= */
  /* Internal Methods                                                                                                        */
  /* ======================================================================================================================= */


  private void checkAgainstPasswordArrays(SecureStringBuffer pwd, ByteArray[] zkeyHash) throws UserBadPasswordException
  {
    byte[] newPwdHash;

    if ((pwd == null) || (zkeyHash == null))
      return;

    if (notReuseLastPasswords == 0)
      return;

    newPwdHash = hashPassword(pwd);
  
    // Unlike checkHistory, this walks forward from index 0, checking at most notReuseLastPasswords
    // entries.
    for (int i = 0; ((i < notReuseLastPasswords) && (i < zkeyHash.length)); i++)
    {
      boolean failed = false;

      ByteArray currentZkh = zkeyHash[i];

      // Only the first newPwdHash.length bytes are compared, so each stored entry must hold at
      // least that many bytes. A longer entry with a matching prefix counts as a duplicate.
      for (int j = 0; j < newPwdHash.length; j++)
      {
        if (currentZkh.getArray()[j] != newPwdHash[j])
        {
          failed = true;
          break;
        }
      }
      // failed stays false only when every compared byte matched.
      if (!failed)
      {
        throw new UserBadPasswordException("New password duplicates a previously used password");
      }
    }
  }


  private byte[] hashPassword(SecureStringBuffer pwd) throws UserBadPasswordException
  {
    byte[] result = null;
    byte[] bytes = null;
    ExtendedHasher extendedHasher = new ExtendedHasher();

    try
    {
      bytes = pwd.toUTF8ByteArray();
      extendedHasher.setInput(bytes);
      // Both history checks rely on this hashing, so stored history hashes must have been produced
      // the same way.
      result = extendedHasher.getOutput(20, 2);
    }
    finally
    {
      // The UTF-8 copy and the hasher state are wiped even if hashing throws.
      SecureUtils.wipe(bytes);
      bytes = null;
      extendedHasher.wipe();
      extendedHasher = null;
    }
    return result;
  }

}
