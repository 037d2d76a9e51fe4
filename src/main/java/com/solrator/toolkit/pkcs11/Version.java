/*
 * Holds a major and minor number pair, which the no-argument constructor leaves at 0 and 0, and
 * renders it as "major.minor", for example "2.10".
 */
package com.solrator.toolkit.pkcs11;

public class Version
{
    private int major;
    private int minor;

    Version()
    {
    }

    Version(int major, int minor)
    {
	this.major = major;
	this.minor = minor;
    }

    public int getMajor()
    {
	return major;
    }
    
    public int getMinor()
    {
	return minor;
    }
    
    public String toString()
    {
	return new StringBuffer().append(major).append(".").append(minor).toString();
    }
}
