package com.solrator.toolkit.archive;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** An ASN1Object type to represent a Graphic String  */

public class  GraphicString extends		ASN1Object
		 
{
	static Class classRef;
	
	String value = new String();

	/**
	 * Universal ASN.1 tag 25 is GraphicString.
	 */
	public static final ASN asnGraphicString =
	  new ASN(25, "GraphicString");

	static
	{
		try {
			// Any Exception during registration is ignored, so class loading does not fail here.
			ASN.register(asnGraphicString, classRef == null ? (classRef = loadClass("com.solrator.toolkit.archive.GraphicString")) : classRef);
		}
		catch (Exception e) {}
	}	
	
	static Class loadClass(String name)
	{
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException x) {
			// This Error is not caught by the registration block, which catches only Exception.
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
	
    /**
     *  toString : convert the object to a string
     */
    public String toString() {
        return super.toString() + "\"" + value + "\"";
    }
	
	protected void decode(int bytesNumber, InputStream inStream)
					throws  IOException
	{
		byte[] b;
		
		/* check to see that the byte array is okay */
		if (bytesNumber < 0) {
			throw new IOException("Bad GraphicString: length=" + bytesNumber);
		}

		// Huge lengths from corrupt input are reported as IOException instead of an Error.
		try {
			b = new byte[bytesNumber];
		} catch (OutOfMemoryError er) {
			throw new IOException("Fail to decode GraphicString. Out of memory: length=" + bytesNumber);
		}

		Util.fillArray(b, inStream);
			
		// Bytes are read as ASCII, and encode() writes them back the same way.
		value = Util.toASCIIString(b);
	}
	
	 protected void encode(OutputStream outStream)
                throws IOException
        {
		outStream.write(Util.toASCIIBytes(value));
	}
	
	/***************************************************************
	 * implementation of the abstract base class methods

	 */

	/**   Set the value of this object */

	public void setValue(Object obj)  {
		value = (String)obj;
		}

	/**   Get the value of this object */
	public Object getValue()  {
		return value;
		}

	// the constructor needs to set some values
	public GraphicString (String  iGraphicString)	{
		this();
		value = iGraphicString;
		}

	public GraphicString ()	{
		asnType = asnGraphicString;
		}

}
