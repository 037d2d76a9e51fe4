/*
 * Reads a fixed-length PEM-style archive header from a stream and extracts its protection flags,
 * certificates, wrapped keys, signature and cipher parameters. parse reads exactly the given
 * number of bytes into headerText, then asks findHeaderValue for fields one after another. Each
 * found field moves the shared position cursor past it, so fields must be requested in the order
 * the header holds them. parseDekInfo turns DEK-Info into an algorithm choice in options and a
 * parameter spec in params. The getters hold results only after parse has run, and
 * decryptSignature may then replace the stored signature.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.security.spec.Cast3ParameterSpec;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.x509.X509CertificateWrapper;

import iaik.security.cipher.CAST128ParameterSpec;
import iaik.utils.Base64Exception;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public class PemParsedHeader
{
	/**
	 * Nothing is read until parse is called; parse then consumes exactly inHeaderLen bytes.
	 */
	PemParsedHeader(InputStream in, int inHeaderLen)
	{
		this.headerLength = inHeaderLen;
		this.input = in;
		this.options=new PemOptions();
		this.recipientKeyInfo=new Hashtable();
	}

	void setUseOaep(boolean useOaep)
	{
		this.useOaep = useOaep;
	}

	boolean isUseOaep()
	{
		return useOaep;
	}

	void setBase64Encoded(boolean base64Encoded)
	{
		options.setBase64Encoded(base64Encoded);
	}


	void parse() throws ArchiveException
	{
		int count=0;
		boolean signed=false;
		boolean encrypted=false;
		boolean compressed=false;
		byte headerBytes[] = new byte [headerLength];
		try
		{
			count = 0;
			int n;
			// read may return fewer bytes than asked, so this loops until the array is full; a
			// return of 0 or -1 stops early, and the length check below rejects the header.
			while (count < headerBytes.length && (n=input.read(headerBytes,count,headerBytes.length-count)) > 0)
			{
				count += n;
			}
		}
		catch (IOException e)
		{
			throw new ArchiveException("Could not read all of the header!",e);
		}
		if (count != headerLength )
		{
			throw new ArchiveException("Could not read all of the header!");
		}
		headerText = new StringBuffer(headerLength);
		for (int i=0;i<headerBytes.length;i++)
		{
			// Each byte becomes one char; bytes 0x80 and up sign-extend to U+FF80 to U+FFFF, while
			// ASCII text is kept as is.
			headerText.append((char)headerBytes[i]);
		}
		String headerValue = null;
		headerValue = findHeaderValue("Proc-Type");
		// ENCRYPTED expects a key block and recipients, MIC-ONLY expects only a signature;
		// anything else, including a missing field (an empty string), is rejected.
		if (headerValue.equalsIgnoreCase("4,ENCRYPTED"))
		{
			encrypted=true;
		}
		else if (headerValue.equalsIgnoreCase("4,MIC-ONLY"))
		{
			signed=true;
		}
		else
		{
			throw new ArchiveException("Bad header: unknown protection type");
		}
		// Finding this field moves the cursor past it, so later searches start after it.
		String contentDomain = findHeaderValue("Content-Domain");

		headerValue = findHeaderValue("EntrustFile-Version");
		// A missing version field yields an empty string and fails this check too.
		if (!headerValue.equals("2.0"))
		{
			throw new ArchiveException("Bad header: unknown archive version "+headerValue+", the only known version is 2.0");
		}
		String certificate=null;
		if (encrypted)
		{
			String dekInfo = findHeaderValue("DEK-Info");
			parseDekInfo(dekInfo);
			// This first certificate is the one whose Key-Info is stored below under its history
			// name.
			certificate=removeSpaces(findHeaderValue("Originator-Certificate"));
			count++;
			byte[] encodedCertificate = null;
			encodedCertificate = iaik.utils.Util.toASCIIBytes( certificate );
			try
			{
				encodedCertificate = iaik.utils.Util.Base64Decode(encodedCertificate);
			}
			catch(iaik.utils.Base64Exception e)
			{
				throw new ArchiveException("Could not decode originator certificate", e);
			}
			try
			{
				this.originatorCertificate=new X509Certificate(encodedCertificate);
			}
			catch (CertificateException e)
			{
				this.originatorCertificate=null;
				throw new ArchiveException("Badly encoded certificate in PEM header",e);
			}
			String keyInfo = removeSpaces(findHeaderValue("Key-Info"));
			if (keyInfo.length() == 0)
			{
				throw new ArchiveException("Message header corrupt: message is encrypted but Key-Info header is missing");
			}
			// Text before the last comma is skipped; only the last part is Base64-decoded into the
			// key bytes.
			int lastComma=keyInfo.lastIndexOf(',');
			byte keyInfoBytes[] = null;
			try
			{
				keyInfoBytes = iaik.utils.Util.Base64Decode( iaik.utils.Util.toASCIIBytes(  keyInfo.substring(lastComma+1) ) );
			}
			catch(iaik.utils.Base64Exception e)
			{
				throw new ArchiveException("Could not decode Key-Info field",e);
			}
			X509CertificateWrapper wrapper = new X509CertificateWrapper(this.originatorCertificate);
			// store the originator's key info in the table
			recipientKeyInfo.put(wrapper.getHistoryName(),keyInfoBytes);
		}
		// MIC-ONLY headers must carry a certificate. For encrypted headers the search continues
		// after the first Key-Info, so a second Originator-Certificate marks the archive as also
		// signed and supplies the verification certificate.
		if (signed)
		{
			certificate=removeSpaces(findHeaderValue("Originator-Certificate"));
			if (certificate.length() == 0)
			{
				throw new ArchiveException("Bad header: missing verification certificate");
			}
		}
		else
		{
			certificate=removeSpaces(findHeaderValue("Originator-Certificate"));
			if (certificate.length() > 0)
			{
				if (encrypted)
				{
					signed=true;
				}
				else
				{
					throw new ArchiveException("Bad header: too many certificates");
				}
			}
		}
		if (signed)
		{

			byte[] encodedCertificate = null;
			encodedCertificate = iaik.utils.Util.toASCIIBytes( certificate );
			try
			{
				encodedCertificate = iaik.utils.Util.Base64Decode(encodedCertificate);
			}
			catch(iaik.utils.Base64Exception e)
			{
				throw new ArchiveException( "Could not decode originator verification certificate", e );
			}
			try
			{
				this.verificationCertificate=new X509Certificate(encodedCertificate);
			}
			catch (CertificateException e)
			{
				this.verificationCertificate=null;
				throw new ArchiveException("Badly encoded certificate in PEM header",e);
			}
			// The signature is the Base64 text after the last comma of MIC-Info, spaces removed;
			// it is stored as is, and decryptSignature may later replace it.
			String signatureInfo = findHeaderValue("MIC-Info");
			if (signatureInfo.length() == 0)
			{
				throw new ArchiveException("Message header is corrupt: message is signed but missing the MIC-Info header.");
			}
			int lastComma=signatureInfo.lastIndexOf(',');
			try
			{
				this.signature = iaik.utils.Util.Base64Decode( iaik.utils.Util.toASCIIBytes( removeSpaces(signatureInfo.substring(lastComma+1)) ) );
			}
			catch(iaik.utils.Base64Exception e)
			{
				throw new ArchiveException("Could not decode signature",e);
			}
		}

		String recipientInfo=null;
		if (encrypted)
		{
			// Each Recipient-ID-Asymmetric is paired with the next Key-Info after it; the loop
			// ends at the first search that finds no further recipient field. A repeated recipient
			// ID replaces the earlier entry in the table.
			for (recipientInfo=removeSpaces(findHeaderValue("Recipient-ID-Asymmetric")); recipientInfo.length() > 0; recipientInfo=removeSpaces(findHeaderValue("Recipient-ID-Asymmetric")))
			{
				headerValue = findHeaderValue("Key-Info");
				int lastComma=headerValue.lastIndexOf(',');
				byte keyInfoBytes[] = null;
				try
				{
					keyInfoBytes = iaik.utils.Util.Base64Decode( iaik.utils.Util.toASCIIBytes( removeSpaces(headerValue.substring(lastComma+1)) ) );
				}
				catch(iaik.utils.Base64Exception e)
				{
					throw new ArchiveException("Could not decode Key-Info field",e);
				}
				recipientKeyInfo.put(recipientInfo,keyInfoBytes);
			}
		}
		headerValue = findHeaderValue("Compress-Info");
		// An absent Compress-Info means uncompressed; when present, CM-1 is the only value
		// accepted.
		if (headerValue.length() > 0)
		{
			if (headerValue.equals("CM-1"))
			{
				compressed=true;
			}
			else
			{
				throw new ArchiveException("Bad header: Unknown compression method "+headerValue+", the only valid compression method is CM-1");
			}
		}
		options.setEncrypted(encrypted);
		options.setSigned(signed);
		options.setCompressed(compressed);
	}

	public X509Certificate getOriginatorCertificate()
	{
		return originatorCertificate;
	}

	public X509Certificate getVerificationCertificate()
	{
		return verificationCertificate;
	}

	public PemOptions getOptions()
	{
		// dont return the actual object
		return new PemOptions(this.options);
	}

	public AlgorithmParameterSpec getParams()
	{
		return params;
	}

	/**
	 * The internal table is returned, so changes by the caller show in this header. Keys are
	 * recipient IDs plus the originator's history name; values are decoded Key-Info bytes.
	 */
	public java.util.Map getRecipientKeyInfo()
	{
		return recipientKeyInfo;
	}

	public byte[] getSignature()
	{
		return signature;
	}

	private void parseDekInfo(String dekInfo) throws ArchiveAlgorithmException
	{
		//  CAST5-CBC,globalRandomIV,128
		//  CAST3-CBC,globalRandomIV,128
		//  RC2-CBC,globalRandomIV,64
		//  AES-CBC,9C88E7921F47F73DF5F74A815D2B7956,256,1
		//  AES-CBC,E6D4183AFDE65EACAED0040A72335918,192,1
		//  AES-CBC,CCCBA1458451DEE88A6F01755DFB1EC7,128,1
		//  IDEA-CBC,2E39027B43D957AC,128
		//  DES-EDE3-CBC,A8631EAE8BE99DAD
		//  DES-CBC,EC55BAB8582AA61A
		int commaIndex = dekInfo.indexOf(',');
		// Text before the first comma names the algorithm and the rest holds its parameters; e.g.
		// DES-CBC followed by a hex IV uses the whole remainder as IV. A value without a comma, or
		// starting with one, is rejected.
		if (commaIndex > 0)
		{
			String algorithmName=dekInfo.substring(0,commaIndex);
			String iv=null;
			String params=dekInfo.substring(commaIndex+1,dekInfo.length());
			int keyLength=0;
			if (algorithmName.equals("AES-CBC"))
			{
				// AES parameters are IV, key length and one more integer; the key length picks the
				// 256, 192 or 128-bit AES identifier. A non-numeric part throws
				// NumberFormatException out of parse.
				int lastComma=params.indexOf(',');
				if (lastComma <= 0)
				{
					throw new ArchiveAlgorithmException("Bad parameter encoding for AES");
				}
				iv=params.substring(0,lastComma);
				String remaining=params.substring(lastComma+1,params.length());
				lastComma=remaining.indexOf(',');
				if (lastComma <= 0)
				{
					throw new ArchiveAlgorithmException("Bad parameter encoding for AES");
				}
				keyLength=Integer.parseInt(remaining.substring(0,lastComma));
				int keyHex=Integer.parseInt(remaining.substring(lastComma+1,remaining.length()));

				if (keyLength == 256)
				{
					options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.id_aes256_CBC,keyLength);
				}
				else if (keyLength == 192)
				{
					options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.id_aes192_CBC,keyLength);
				}
				else if (keyLength == 128)
				{
					options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.id_aes128_CBC,keyLength);
				}
				else
				{
					throw new ArchiveAlgorithmException("Bad key length for AES");
				}
			}
			else if (algorithmName.equals("CAST5-CBC"))
			{
				// CAST5, CAST3 and IDEA carry an IV and a key length separated by one comma.
				int lastComma=params.indexOf(',');
				if (lastComma <= 0)
				{
					throw new ArchiveAlgorithmException("Bad parameter encoding for CAST5");
				}
				iv=params.substring(0,lastComma);
				keyLength=Integer.parseInt(params.substring(lastComma+1,params.length()));
				options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.cast5CBC,keyLength);
			}
			else if (algorithmName.equals("CAST3-CBC"))
			{
				int lastComma=params.indexOf(',');
				if (lastComma <= 0)
				{
					throw new ArchiveAlgorithmException("Bad parameter encoding for CAST3");
				}
				iv=params.substring(0,lastComma);
				keyLength=Integer.parseInt(params.substring(lastComma+1,params.length()));
				options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.cast3CBC,keyLength);
			}
			else if (algorithmName.equals("DES-EDE3-CBC"))
			{
				// Triple-DES and DES carry only an IV, and the key length is passed as 0.
				iv=params;
				keyLength=0;
				options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.des_EDE3_CBC,keyLength);
			}
			else if (algorithmName.equals("DES-CBC"))
			{
				iv=params;
				keyLength=0;
				options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.desCBC,keyLength);
			}
			else if (algorithmName.equals("IDEA-CBC"))
			{
				int lastComma=params.indexOf(',');
				if (lastComma <= 0)
				{
					throw new ArchiveAlgorithmException("Bad parameter encoding for IDEA");
				}
				iv=params.substring(0,lastComma);
				keyLength=Integer.parseInt(params.substring(lastComma+1,params.length()));
				options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.ideaCBC,keyLength);
			}
			else if (algorithmName.equals("RC2-CBC"))
			{
				// the parameters are an ASN.1 sequence, and are base64
				byte[] encodedParams = null;
				// The Base64 text decodes to an encoded RC2 parameter structure;
				// AlgorithmParameters turns it into an RC2ParameterSpec whose effective key bits
				// become the key length.
				encodedParams = Util.toASCIIBytes( params );
				try
				{
					encodedParams = Util.Base64Decode(encodedParams);
				}
				catch (Base64Exception e)
				{
					throw new ArchiveAlgorithmException("Could not decode RC2 parameters",e);
				}
				try
				{
					AlgorithmParameters parameters = AlgorithmParameters.getInstance("RC2");
					parameters.init(encodedParams);
					// The Class object is loaded once and cached in the static
					// rc2ParameterSpecClass.
					this.params = parameters.getParameterSpec(rc2ParameterSpecClass==null?(rc2ParameterSpecClass=loadClass("javax.crypto.spec.RC2ParameterSpec")):rc2ParameterSpecClass);
					keyLength=((RC2ParameterSpec)this.params).getEffectiveKeyBits();
				}
				catch (Exception e)
				{
					throw new ArchiveAlgorithmException("Could not decode parameters for RC2-compatible algorithm",e);
				}
				options.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.rc2CBC,keyLength);
			}
			else
			{
				throw new ArchiveAlgorithmException("Unknown encryption algorithm used to encrypt archive!");
			}
			// RC2 leaves iv null, so no IV bytes are built and the spec assigned above is kept.
			byte[] ivData = (iv == null) ? null : hexToBytes(iv);
			try
			{
				// CAST5 and CAST3 need specs that carry the key length next to the IV; the
				// remaining algorithms other than RC2 get a plain IV spec.
				if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.cast5CBC))
				{
					this.params=new CAST128ParameterSpec(keyLength,ivData);
				}
				else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.cast3CBC))
				{
					this.params = new Cast3ParameterSpec(keyLength,ivData);
				}
				else if (!options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.rc2CBC))
				{
					// RC2 parameters were already assigned above
					try
					{
						this.params = new IvParameterSpec(ivData);
					}
					catch(Exception e)
					{
						// If the IV spec cannot be built, params is left null instead of failing
						// the parse.
						this.params=null;
					}
				}
			}
			catch (Exception e)
			{
				throw new ArchiveAlgorithmException("Unable to get algorithm parameter!",e);
			}
		}
		else
		{
			throw new ArchiveAlgorithmException("Bad DEK-Info field in header, cannot decode algorithm name");
		}
	}

	private static byte[] hexToBytes(String hexString)
	throws IllegalArgumentException, NumberFormatException
	{
		ByteArray theArray = new ByteArray();
		theArray.fromHexString(hexString);
		return theArray.getArray();
	}

	/**
	 * Finds the field name from the cursor onward, then the first colon after it; the value runs
	 * to the CRLF before the next colon, or to the end, so it may span lines. E.g. for "Proc-Type:
	 * 4,ENCRYPTED", CRLF, "Content-Domain: ...", the colon is at 9, the next colon at 38 and the
	 * CRLF at 22, giving "4,ENCRYPTED" and cursor 22. A miss returns "" and leaves the cursor
	 * unchanged.
	 */
	private String findHeaderValue(String field)
	{
		int index = headerText.indexOf(field,position);
		if (index >= 0)
		{
			int colonIndex = indexOfChar(headerText,':',index);
			if (colonIndex < 0)
			{
				return "";
			}
			int nextField = indexOfChar(headerText, ':',colonIndex+1);
			if (nextField > 0)
			{
				// back up to the line break before the next field
				nextField = lastIndexOfString(headerText,"\r\n",nextField);
			}
			else
			{
				// last field, go to end of text
				nextField=headerText.length();
			}
			if (nextField > colonIndex)
			{
				position=nextField;
				return (headerText.substring(colonIndex+1,nextField).trim());
			}
		}
		return "";
	}

	private static int indexOfChar(StringBuffer buffer, char ch,int startIndex)
	{
		for (int i=startIndex;i<buffer.length();i++)
		{
			if (buffer.charAt(i)==ch)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the start of the last occurrence of pattern that ends at or before indexFrom, or -1;
	 * the scan starts at indexFrom minus the pattern length and walks backward.
	 */
	private static int lastIndexOfString(StringBuffer text, String pattern, int indexFrom )
	{
		if (indexFrom < (pattern.length()))
		{
			return -1;
		}
		indexFrom=((indexFrom>= 0)?indexFrom:0);
		if ( pattern.length() == 0 )
		{
			return indexFrom;
		}
		char[] patternChars = pattern.toCharArray();

		for (int i = ( indexFrom - patternChars.length); i >= 0; i--)
		{

			if ( text.charAt(i) == patternChars[0] )
			{
				int m = i+1;
				int j = m + patternChars.length - 1;
				// A mismatch sets j to 0, which ends the loop with m != j, so only a full match
				// reaches the return below.
				for (int k = 1; m < j ; m++ )
				{
					if ( text.charAt(m) != patternChars[ k++ ] )
					{
						j = 0;
					}
				}
				if (m == j )
				{
					return i;
				}
			}
		}
		return -1;
	}

	private String removeSpaces(String text)
	{
		// Only ' ' characters are dropped; tabs and line breaks stay in the result.
		StringBuffer out=new StringBuffer(text.length());
		for (int i=0; i< text.length(); i++)
		{
			if (text.charAt(i) != ' ')
			{
				out.append(text.charAt(i));
			}

		}

		return out.toString();
	}
	void decryptSignature(javax.crypto.Cipher receiverCipher) throws com.solrator.toolkit.exceptions.ArchiveException
	{
		try
		{
			// The caller must pass an initialised cipher. With no signature parsed, the null
			// access is caught here and reported as an ArchiveException.
			signature=receiverCipher.doFinal(signature,0,signature.length);
		}
		catch (Exception e)
		{
			throw new ArchiveException("Could not decrypt signature",e);
		}
	}
	static Class loadClass(String className)
	{
		try
		{
			return  Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// A missing class is raised as NoClassDefFoundError, an unchecked error, so callers
			// need no catch.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class rc2ParameterSpecClass;
	/**
	 * Cipher parameters built by parseDekInfo; null until an encrypted header is parsed, or when
	 * an IV spec could not be built.
	 */
	private AlgorithmParameterSpec params;
	private int headerLength;
	private InputStream input;
	private PemOptions options;
	private X509Certificate verificationCertificate;
	private X509Certificate originatorCertificate;
	private byte[] signature;
	private boolean useOaep;
	private java.util.Hashtable recipientKeyInfo;
	private StringBuffer headerText;
	/**
	 * Search cursor into headerText shared by every findHeaderValue call; it only moves forward.
	 */
	private int position;
}
