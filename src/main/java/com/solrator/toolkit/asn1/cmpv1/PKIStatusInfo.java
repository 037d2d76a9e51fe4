package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.exceptions.BinaryStringFormatException;
import com.solrator.toolkit.util.BinaryString;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.math.BigInteger;
import java.util.Vector;

/**
 * The PKIStatusInfo ASN1 type as defined in the CMPv1 protocol.
 * <p>
 * <b>ASN1 Definition:</b>
 * 
 * <pre>
 *       PKIStatusInfo ::= SEQUENCE {
 *            status        PKIStatus,
 *            statusString  PKIFreeText     OPTIONAL,
 *            failInfo      PKIFailureInfo  OPTIONAL }
 *
 *       PKIStatus ::= INTEGER {
 *           granted                (0),
 *           grantedWithMods        (1),
 *           rejection              (2),
 *           waiting                (3),
 *           revocationWarning      (4),
 *           revocationNotification (5),
 *           keyUpdateWarning       (6) }
 *
 *      PKIFreeText ::= SEQUENCE SIZE (1..MAX) OF UTF8String
 *
 *      PKIFailureInfo ::= BIT STRING {
 *        badAlg              (0),
 *          -- unrecognized or unsupported Algorithm Identifier
 *        badMessageCheck     (1),
 *          -- integrity check failed
 *        badRequest          (2),
 *          -- transaction not permitted or supported
 *        badTime             (3),
 *          -- messageTime was not sufficiently close to the system time,
 *          -- as defined by local policy
 *        badCertId           (4),
 *          -- no certificate could be found matching the provided criteria
 *        badDataFormat       (5),
 *          -- the data submitted has the wrong format
 *        wrongAuthority      (6),
 *          -- the authority indicated in the request is different from the
 *          -- one creating the response token
 *        incorrectData       (7),
 *          -- the requester's data is incorrect (used for notary services)
 *        missingTimeStamp    (8),
 *          -- when the timestamp is missing but should be there (by policy)
 *        badPOP              (9),
 *          -- the proof-of-possession failed
 *        timeNotAvailable   (14),
 *          -- the TSA's time source is not available
 *        unacceptedPolicy   (15),
 *          -- the requested TSA policy is not supported by the TSA
 *        unacceptedExtension (16),
 *          -- the requested extension is not supported by the TSA
 *        addInfoNotAvailable (17),
 *          -- the additional information requested could not be understood
 *          -- or is not available
 *        systemFailure      (25)
 *          -- the request cannot be handled due to system failure
 *        }
 * </pre>
 * 
 */
public class PKIStatusInfo implements ASN1Type
{

	/**
	 * Holds the raw PKIStatus integer. Any int is accepted, including values outside 0..6, for
	 * which toMessageString writes no status word.
	 */
	private int status;

	/**
	 * Null means statusString is absent. Once built by setStatusString, addStatusString or decode,
	 * it holds at least one String, in order.
	 */
	private Vector statusStrings;

	/**
	 * Null means failInfo is absent. Bit positions follow PKIFailureInfo.
	 */
	private BinaryString failInfo;//it's a BIT STRING

	/**
	 * Values are the PKIStatus INTEGER codes. As compile-time constants they can serve as case
	 * labels in toMessageString.
	 */
	public static class PKIStatus
	{// use when you want to set the status field of the PKIStatusInfo object

		public static final byte granted = (byte) 0;

		public static final byte grantedWithMods = (byte) 1;

		public static final byte rejection = (byte) 2;

		public static final byte waiting = (byte) 3;

		public static final byte revocationWarning = (byte) 4;

		public static final byte revocationNotification = (byte) 5;

		public static final byte keyUpdateWarning = (byte) 6;

		private PKIStatus()
		{
		}

	}
	
	/**
	 * These are bit positions, not masks, and are passed to BinaryString.isBitSet.
	 */
	public static class PKIFailureInfo
	{// use this when you want to check the value of a bit in the failInfo field

		public static final byte badAlg = (byte) 0;

		public static final byte badMessageCheck = (byte) 1;

		public static final byte badRequest = (byte) 2;

		public static final byte badTime = (byte) 3;

		public static final byte badCertId = (byte) 4;

		public static final byte badDataFormat = (byte) 5;

		public static final byte wrongAuthority = (byte) 6;

		public static final byte incorrectData = (byte) 7;

		public static final byte missingTimeStamp = (byte) 8;

		public static final byte badPOP = (byte) 9;

		public static final byte timeNotAvailable = (byte) 14;

		public static final byte unacceptedPolicy = (byte) 15;

		public static final byte unacceptedExtension = (byte) 16;

		public static final byte addInfoNotAvailable = (byte) 17;

		public static final byte systemFailure = (byte) 25;

		private PKIFailureInfo()
		{
		}
	}
	/**
	 * Constructor. Please note that statusString (freeText) and failInfo are
	 * set to null
	 * 
	 * @param status
	 *            The status
	 * @see PKIStatus
	 */
	public PKIStatusInfo(int status)
	{
		setStatus(status);
	}

	/**
	 * Constructor.
	 * 
	 * @param obj
	 *            the ASN1Object to decode
	 * @exception CodingException
	 *                thrown if there is a decoding error
	 */
	public PKIStatusInfo(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * Returns a new array on each call, so changing it does not alter this object. Returns null
	 * when statusString is absent.
	 */
	public String[] getStatusString()
	{
		if (statusStrings == null)
		{
			return null;
		}
		String ret[] = new String[statusStrings.size()];
		return (String[]) statusStrings.toArray(ret);
	}

	public BinaryString getFailInfo()
	{
		return this.failInfo;
	}

	private void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Null clears statusString. An empty array is rejected because PKIFreeText is SIZE (1..MAX).
	 * Element order is kept.
	 */
	public void setStatusString(String[] items)
	{
		if (items == null)
		{
			statusStrings = null;
		}
		else
		{
			int count = items.length;
			if (count == 0)
			{
				throw new IllegalArgumentException("'statusString' must contain at least one component");
			}
			statusStrings = new Vector(count);
			for (int i = 0; i < count; ++i)
			{
				statusStrings.add(items[i]);
			}
		}
	}

	/**
	 * Null items are ignored. The first non-null item creates the list, so it is never left empty
	 * by this method.
	 */
	public void addStatusString(String item)
	{
		if (item != null)
		{
			if (statusStrings == null)
			{
				statusStrings = new Vector();
			}
			statusStrings.add(item);
		}
	}

	
	public void setFailInfo(BinaryString failInfo)
	{
		this.failInfo = failInfo;
	}
	
	/**
	 * Decodes the object.
	 * 
	 * @param obj
	 *            the object to be decoded
	 * @exception CodingException
	 *                thrown if there is a decoding error
	 */
	public void decode(ASN1Object obj) throws CodingException
	{
		if (obj == null)
		{
			throw new IllegalArgumentException("'obj' cannot be null");
		}
		// Both optional fields are cleared first so a reused instance keeps no values from an
		// earlier decode. They also mark "already seen" for the duplicate checks below.
		this.statusStrings = null;
		this.failInfo = null;
		try
		{
			SEQUENCE seq = null;
			try
			{
				seq = (SEQUENCE) obj;
			}
			catch (ClassCastException cce)
			{
				throw new CodingException("must be a SEQUENCE");
			}
			// Allows 1 component (status only) up to 3 (status plus both optional fields).
			int count = seq.countComponents();
			if (count < 1)
			{
				throw new CodingException("not enough components");
			}
			else if (count > 3)
			{
				throw new CodingException("too many components");
			}
			int offset = 0;
			try
			{
				INTEGER sts = (INTEGER) seq.getComponentAt(offset++);
				BigInteger bi_sts = (BigInteger) sts.getValue();
				// BigInteger.intValue keeps only the low-order 32 bits of a larger status.
				setStatus(bi_sts.intValue());
			}
			catch (ClassCastException cce)
			{
				throw new CodingException("'status' must be an INTEGER");
			}
			// Optional components are told apart by universal type, not by position. statusString
			// and failInfo are therefore accepted in either order, and each at most once.
			for (int i = offset; i < count; ++i)
			{
				ASN1Object comp = seq.getComponentAt(i);
				if (comp.isA(ASN.SEQUENCE))
				{
					if (this.statusStrings != null)
					{
						throw new CodingException("structure contains multiple 'statusString' components");
					}
					SEQUENCE text = (SEQUENCE) comp;
					int textCount = text.countComponents();
					if (textCount < 1)
					{// don't allow empty sequence
						throw new CodingException("'statusString' must contain at least one component");
					}
					try
					{
						for (int j = 0; j < textCount; ++j)
						{
							// Goes through addStatusString, which creates the list on the first
							// string. Because textCount is at least 1, statusStrings is non-null
							// afterwards.
							addStatusString((String) ((UTF8String) text.getComponentAt(j)).getValue());
						}
					}
					catch (ClassCastException cce)
					{
						throw new CodingException("'statusString' components must be UTF8Strings");
					}
				}
				else if (comp.isA(ASN.BIT_STRING))
				{
					if (this.failInfo != null)
					{
						throw new CodingException("structure contains multiple 'failInfo' components");
					}
					BIT_STRING fai = (BIT_STRING) comp;
					try
					{
						// The BIT_STRING's binary-digit text is parsed into a BinaryString. A
						// format error becomes a CodingException.
						this.setFailInfo(new BinaryString(fai.getBinaryString()));
					}
					catch (BinaryStringFormatException bsfe)
					{
						throw new CodingException("'failInfo': " + bsfe.getMessage());
					}
				}
				else
				{
					throw new CodingException("invalid optional component");
				}
			}
		}
		catch (CodingException ce)
		{
			// Only CodingExceptions are caught and re-thrown here with this prefix. Other runtime
			// exceptions pass through unchanged.
			throw new CodingException("PKIStatusInfo decode error - " + ce.getMessage());
		}
	}

	/**
	 * Returns an ASN1Object which holds the data for this object.
	 * 
	 * @return An ASN1Object ready for DER-encoding
	 */
	public ASN1Object toASN1Object()
	{
		// Components are written in schema order: status, then statusString, then failInfo. Each
		// optional one is written only when non-null.
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new INTEGER(this.status));
		if (this.statusStrings != null)
		{
			SEQUENCE str = new SEQUENCE();
			int count = this.statusStrings.size();
			for (int i = 0; i < count; ++i)
			{
				str.addComponent(new UTF8String((String) this.statusStrings.elementAt(i)));
			}
			seq.addComponent(str);
		}
		if (this.failInfo != null)
		{
			// Uses the same binary-digit text form that decode reads back.
			seq.addComponent(new BIT_STRING(this.failInfo.toString()));
		}
		return seq;
	}

	/**
	 * Creates a legible textual representation of this object.
	 * 
	 * @return the textual representation
	 */
	public String toString()
	{
		return ASN1.print(toASN1Object());
	}

	
	/**
	 * Builds one line: the status name, then " - " and the strings joined by "; ", then " -" and
	 * the name of each set failure bit. Example: status 2, strings {"a","b"}, bit 1 set gives
	 * "rejection - a; b - badMessageCheck".
	 */
	public String toMessageString()
	{//between the status, the status strings, and the fail info, there might be some useful information
		StringBuffer mssg = new StringBuffer();
		switch (this.status)
		{
			case PKIStatus.granted :
				mssg.append("granted");
				break;
			case PKIStatus.grantedWithMods :
				mssg.append("grantedWithMods");
				break;
			case PKIStatus.rejection :
				mssg.append("rejection");
				break;
			case PKIStatus.waiting :
				mssg.append("waiting");
				break;
			case PKIStatus.revocationWarning :
				mssg.append("revocationWarning");
				break;
			case PKIStatus.revocationNotification :
				mssg.append("revocationNotification");
				break;
			case PKIStatus.keyUpdateWarning :
				mssg.append("keyUpdateWarning");
				break;
		}
		if (this.statusStrings != null)
		{
			mssg.append(" - ");
			int count = this.statusStrings.size();
			for (int i=0;i<count; i++)
			{
				if (i != 0)
					mssg.append("; ");
				mssg.append(this.statusStrings.elementAt(i));
			}
		}
		// An empty bit string is skipped so that no bare " -" is appended.
		if ((this.failInfo != null) && (this.failInfo.toString().length() != 0))
		{
			mssg.append(" -");
			if (this.failInfo.isBitSet(PKIFailureInfo.badAlg))
			{
				mssg.append(" badAlg");
			}
			if (this.failInfo.isBitSet(PKIFailureInfo.badMessageCheck))
			{
				mssg.append(" badMessageCheck");
			}
			if (this.failInfo.isBitSet(PKIFailureInfo.badRequest))
			{
				mssg.append(" badRequest");
			}
			if (this.failInfo.isBitSet(PKIFailureInfo.badTime))
			{
				mssg.append(" badTime");
			}
			if (this.failInfo.isBitSet(PKIFailureInfo.badCertId))
			{
				mssg.append(" badCertId");
			}
			if (this.failInfo.isBitSet(PKIFailureInfo.badDataFormat))
			{
				mssg.append(" badDataFormat");
			}
			if (this.failInfo.isBitSet(PKIFailureInfo.wrongAuthority))
			{
				mssg.append(" wrongAuthority");
			}
			if (this.failInfo.isBitSet(PKIFailureInfo.incorrectData))
			{
				mssg.append(" incorrectData");
			}
			if (this.failInfo.isBitSet(PKIFailureInfo.missingTimeStamp))
			{
				mssg.append(" missingTimeStamp");
			}
			if (this.failInfo.isBitSet(PKIFailureInfo.badPOP))
			{
				mssg.append(" badPOP");
			}
			if (this.failInfo.isBitSet(PKIFailureInfo.timeNotAvailable))
			{
				mssg.append(" timeNotAvailable");
			}
			if (this.failInfo.isBitSet(PKIFailureInfo.unacceptedPolicy))
			{
				mssg.append(" unacceptedPolicy");
			}
			if (this.failInfo.isBitSet(PKIFailureInfo.unacceptedExtension))
			{
				mssg.append(" unacceptedExtension");
			}
			if (this.failInfo.isBitSet(PKIFailureInfo.addInfoNotAvailable))
			{
				mssg.append(" addInfoNotAvailable");
			}
			if (this.failInfo.isBitSet(PKIFailureInfo.systemFailure))
			{
				mssg.append(" systemFailure");
			}
		}
		return mssg.toString();
	}


}
