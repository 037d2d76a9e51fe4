package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.util.IniCertReader;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.x509.X509CRL;

import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

/**
 * Class that lets you specify several LDAP or LDAPS directories (primary and secondary) on which operations will be performed on the
 * first available directory.
 */
public final class MultipleDirectories implements LdapDirectory {

	private JNDIDirectory directory;
	private Vector hosts;
	private Vector ports;
	private X509Certificate[] trustCerts;

	/*
	 * Following properties need to overrride defualt LdapDirectory values settings.
	 */
	private String protocol = "3";
	private int operationTimeLimit = 30;
	private int connectTimeLimit = 30;
	private boolean secure = false;

	public MultipleDirectories(IniFile iniFile) throws ParseException {
		this(iniFile, null);
	}

	/**
	 * Constructs a MultipleDirectory instance from an IniFile object and an LDAPS trust store.
	 * @param iniFile A IniFile object that contains information about the LDAP server.
	 * @param trustStore The trust store to be used with LDAPS.
	 * @throws ParseException
	 */
	public MultipleDirectories(IniFile iniFile, X509Certificate[] trustStore) throws ParseException {
		String s;
		hosts = new Vector();
		ports = new Vector();
		String map = iniFile.getString("Entrust Settings", "Server");
		s = iniFile.getString("Directory Connection Settings", "SecureLDAP");
		if (s.equals("1")) {
			map = iniFile.getString("Entrust Settings", "SecureLDAPServer");
			secure = true;
		}
		parseAddresses(map);

		s = "Directory Connection Settings";
		protocol = iniFile.getString(s, "DirectoryProtocol", "LDAPV3");

		operationTimeLimit = iniFile.getInt(s, "DirectoryOperationTimeLimit", 30);

		connectTimeLimit = iniFile.getInt(s, "DirectoryConnectTimeLimit", 30);

		if (trustStore == null) {
			trustCerts = IniCertReader.readPEMCerts(iniFile, 100000);
		}
		else {
			trustCerts = trustStore;
		}
	}

	/**
	 * Constructs a MultipleDirectories instance from a list of directories.
	 * @param s A String Object that represents a list of directories.
	 * @throws ParseException
	 */
	public MultipleDirectories(String s) throws ParseException {
		hosts = new Vector();
		ports = new Vector();
		parseAddresses(s);
	}

	private void parseAddresses(String s) throws ParseException {
		if (s == null) {
			throw new NullPointerException("The directory address is null.");
		}
		if (s.length() == 0) {
			return;
		}
		int i = -1;
		do {

			// Add next directory from s to internal vectors
			{
				int j2 = i + 1;
				i = s.indexOf(",", j2);
				if (i == -1) {
					i = s.length();
				}

				String temp = s.substring(j2, i).trim();

				int port = 389;

				if (secure) {
					port = 636;
				}

				int k = temp.indexOf("+");

				if (k != -1) {
					try {
						port = Integer.parseInt(temp.substring(k + 1));
					}
					catch (NumberFormatException _ex) {
						throw new ParseException(temp.substring(k + 1) + " is not a parsable integer string.", j2 + k);
					}
				}

				hosts.add(k != -1 ? temp.substring(0, k) : temp);
				ports.add(new Integer(port));
			}
		}
		while (i + 1 < s.length());
	}

	/* Returns the first available directory from the available set */
	private JNDIDirectory connectAvailable() {

		for (int s = 0; s < hosts.size(); s++) {
			JNDIDirectory dir = new JNDIDirectory((String) hosts.elementAt(s), ((Integer) ports.elementAt(s)).intValue());

			if (trustCerts != null) {
				dir.getLDAPSConfig().addTrustCerts(trustCerts);
			}

			if (protocol.equalsIgnoreCase("LDAPV2")) {
				try {
					dir.setLdapVersion("2");
				}
				catch (NamingException nameexception) {}
			}

			dir.setConnectionTimeout(1000 * connectTimeLimit);
			dir.setSearchTimeout(1000 * operationTimeLimit);

			if (secure) {
				dir.getLDAPSConfig().setSSLEnabled(true);
			}

			if (dir.isAvailable()) {
				return dir;
			}
		}

		return null;
	}

	public byte[][] getAttr(String s, String s1) throws NamingException {

		if (directory != null) {
			try {
				return (directory.getAttr(s, s1));
			}
			catch (NamingException nameexception) {}
		}

		directory = connectAvailable();
		if (directory == null) {
			throw new CommunicationException("Could not find any available Directory");
		}

		return directory.getAttr(s, s1);
	}

	public X509CRL[] getCRLs(String s, boolean flag) throws NamingException, CRLException {
		if (directory != null) {
			try {
				return (directory.getCRLs(s, flag));
			}
			catch (NamingException namingexception) {}
		}

		directory = connectAvailable();
		if (directory == null) {
			throw new CommunicationException("Could not find any available Directory");
		}

		return directory.getCRLs(s, flag);
	}

	public boolean isAvailable() {

		if (directory != null && directory.isAvailable()) {
			return true;
		}

		directory = connectAvailable();
		return (directory != null);
	}

	/**
	 * Not used
	 * @param clientCert
	 * @param clientRootCert
	 * @param clientKey
	 */
	public void setClientCredentials(X509Certificate clientCert, X509Certificate clientRootCert, PrivateKey clientKey) {
		// Not used.
	}

	/**
	 * Returns the JNDIDirectory object in use by the MultipleDirectories object
	 * @return The JNDIDirectory object that represents the directory in use by the MultipleDirectories object
	 */
	public JNDIDirectory getDirectory() {

		if (directory == null) {
			directory = connectAvailable();
		}

		return directory;
	}
}
