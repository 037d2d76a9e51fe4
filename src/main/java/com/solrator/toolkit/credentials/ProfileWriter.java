/*
 * Abstract base for credential writers. It holds the target directory and base name and declares
 * the password, credential, write and type operations, with defaults that return null or false or
 * do nothing. It derives requiresPassword from the writer type and keeps a flag, set only through
 * applyOverride, that changes which roaming rule subclasses enforce. Two static helpers recover
 * raw private key bytes from a masked key pair and map short protection names to PBE algorithm
 * identifiers.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import java.security.KeyException;

abstract class ProfileWriter {


	String directory;
	String baseName;


	abstract void setPasswords(SecureStringBuffer user_password_, SecureStringBuffer existing_password_)
	  throws UserFatalException, UserBadPasswordException;


	abstract boolean canWrite();


	abstract void setCredential(AbstractCredentialReader credential_)
	  throws UserFatalException;


	abstract void write(KeyEntry identity_, EntrustCertTypeSettings cert_type_settings_, boolean logAuditEvent_)
	    throws UserFatalException;


	abstract WriterType getWriterType();


	KeyGenerationUtil getKeyGenerator(String entity_dnEncoding_)
	  throws UserFatalException {
  	  return null; }

	String getLabel(boolean byEntityName_)
	  {
	  return null; }

	void reset() {/*no op*/}

	/**
	 * Only FILENAME_PROFILE_WRITER and TOKEN_WRITER need a password; every other type, including
	 * ones not listed, falls to the false return.
	 */
	boolean requiresPassword()
	  {
	  switch(getWriterType())
	    {
	    case FILENAME_PROFILE_WRITER:
      case TOKEN_WRITER:
        return true;

	    case STREAM_PROFILE_WRITER:
	    case INLINE_PKCS11_WRITER:
	    case CUSTOM_WRITER:
	    default: break;
	    }

	  return false;
  	 }


	String getDirectory()
	  {
	  return this.directory;
	  }


	String getBaseName()
	  {
	  return this.baseName;
	  }


	boolean isPersistent(AbstractCredentialReader reader_)
	  {
	  return false;
	  }


	/**
	 * Applies a privately flagged override setting.<BR>
	 *
	 * <BR>Specifying a null override or an unrecognized override has no effect.
	 *
	 *
	 * @param override_ an object representing the override variable.
	 **/
	void applyOverride(Object override_) {
      // A null or non-String override fails the instanceof test and is ignored; a matching string
      // sets the flag, and this method never clears it.
      if (override_ instanceof String) {
        String flag = (String)override_;

        if (flag.equals("VGhpcyBzZXR0aW5nIHdpbGwgZGlzYWJsZSB0aGUgcm9hbWluZyBwb2xpY3kgY2hlY2tzIGZvciBUcnVlcGFzcyEh"))
          roamingCheckDisabled = true;
        } }

	/**
	 * Returns if Client Policy Roaming check is disabled.<BR>
	 *
	 * false is the default unless a privately flagged override has enabled true.
	 **/
	boolean isRoamingCheckDisabled()
      { return roamingCheckDisabled; }

	/**
	 * Read by StreamProfileWriter2.checkClientPolicy: when true, that check requires permission
	 * for roaming instead of non-roaming.
	 */
	private boolean roamingCheckDisabled = false;


	/**
	 * Rebuilds key bytes from the two-element array the key returns: element 0 seeds a hash that
	 * is expanded to a mask as long as element 1, and the two are XORed byte by byte. The caller
	 * owns the returned array and should wipe it after use, as writeProfile does.
	 */
	static byte[] unscrambleKey(EntrustPrivateKey epk_)
	  throws KeyException
	  {
	  ConfinedPrivateKey.Exportable cpk=null;
	  try
	    { cpk = (ConfinedPrivateKey.Exportable) epk_; }
	  catch (ClassCastException e) {
  	    // A key of another class is turned into an unchecked exception, so callers see no checked
  	    // error for it.
  	    throw new RuntimeException("Logic Error: User keys must be all exportable Entrust private keys");}

	  byte[][] masked=cpk.getObfuscated();
	  ExtendedHasher hash=new ExtendedHasher();
	  byte[] key_bytes=new byte[masked[1].length];
	  byte[] mask_bytes=null;

	  try
	    {
	    hash.setInput(masked[0]);
	    mask_bytes=hash.getOutput(key_bytes.length,1);

	    for(int i=0;i<key_bytes.length;i++)
	      key_bytes[i]=(byte)((mask_bytes[i]&0xFF)^(masked[1][i]&0xFF));
	    }
	  finally
	    {
	    // The hasher state and the mask are wiped in the finally block, even when hashing throws.
	    hash.wipe();
	    hash=null;
	    SecureUtils.wipe(mask_bytes);
	    mask_bytes=null;
	    }

	  return key_bytes;
	  }

 /**
  * Matching ignores letter case, so "aes-gcm" yields "pbeWithSHA256AndAES-GCM". Any name not
  * listed throws UserFatalException with the name in the message.
  */
 static String toPbeAlgorithm(String pp_)
   throws UserFatalException
   {
	 if (pp_.equalsIgnoreCase("CAST"))
       { return "pbeWithSHA1AndCAST5-CBC"; }

     else if (pp_.equalsIgnoreCase("DES-CBC"))
       { return "pbeWithSHA1AndDES-CBC"; }

     else if (pp_.equalsIgnoreCase("TRIPLE-DES"))
       { return "pbeWithSHA1AndDES-EDE3-CBC"; }

     else if (pp_.equalsIgnoreCase("IDEA-CBC"))
       { return "pbeWithSHA1AndIDEA-CBC"; }

     else if (pp_.equalsIgnoreCase("AES-CBC"))
       { return "pbeWithSHA256AndAES-CBC"; }

     else if (pp_.equalsIgnoreCase("AES-GCM"))
       { return "pbeWithSHA256AndAES-GCM"; }

     else
       { throw new UserFatalException("The profile protection algorithm '" + pp_ + "' is unknown. "); }
   }

}
