/*
 * Computes and checks a keyed MAC over a JAR's contents, stored Base64-encoded as the MACValue
 * main attribute of its manifest. mac writes that value into the manifest by rebuilding the JAR,
 * and authenticate recomputes it and compares. Both read the manifest through loadManifest and MAC
 * the same input from buildMacInput. That input leaves out every META-INF entry, so storing the
 * MAC does not change it. One Mac instance, chosen by setMacAlgorithm, is re-keyed for every
 * computation, while convertToJarProtocol is a separate helper that rewrites URLs ending in .jar!/
 * into jar: form.
 */
package com.solrator.toolkit.security.fips;

import com.solrator.toolkit.tracing.TraceLog;

import iaik.security.cipher.SecretKey;
import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.crypto.Mac;

public class JarAuthenticator
{
    private static final String JAR_SUFFIX = ".jar!/";
    private static final String FILE_PREFIX = "file:/";
    private static final String FILE_URL_PREFIX = "file://";

    private String macAlgorithm;
    private Mac macInstance;
    
    public static String convertToJarProtocol(String url, TraceLog tl) 
    { 
    	int jarPartLength = JAR_SUFFIX.length();
    	int jarExclamationIndex = url.lastIndexOf(JAR_SUFFIX);
    	
    	String convertedJarUrlString = null;
    	
        if ( (jarExclamationIndex != -1) &&
             (jarExclamationIndex == url.length()-jarPartLength) ) {

            convertedJarUrlString = url;

            if( convertedJarUrlString.toLowerCase().startsWith("jar:") ) {
                tl.trace("URL to JAR file is already valid jar protocol: " + convertedJarUrlString);
            }
            else {
                tl.trace("Converting to jar protocol from: " + convertedJarUrlString);

                if( convertedJarUrlString.indexOf(':') != -1 ) {
                    convertedJarUrlString = "jar"+convertedJarUrlString.substring( 
                                                                 convertedJarUrlString.indexOf(':') );
                }
                
                // If file:/ already follows the first colon, no prefix is inserted. For example,
                // x:file:/a.jar!/ becomes jar:file:/a.jar!/ and is returned here.
                if( convertedJarUrlString.indexOf(FILE_PREFIX,
                								  convertedJarUrlString.indexOf(':')) != -1 ) {
                    
                    tl.trace("Converted to: " + convertedJarUrlString);
                    
                    return convertedJarUrlString;
                    
                }
                                
                // With no colon in the URL, file:/ is prepended and no jar: scheme is added, so
                // /lib/a.jar!/ ends as file:/lib/a.jar!/.
                convertedJarUrlString = convertedJarUrlString.substring(0,convertedJarUrlString.indexOf(':')+1) + FILE_PREFIX + convertedJarUrlString.substring(convertedJarUrlString.indexOf(':')+1);
                
                tl.trace("Converted to: " + convertedJarUrlString);
                
                int dp = convertedJarUrlString.indexOf(FILE_URL_PREFIX);
                
                if (dp != -1) {
                	convertedJarUrlString = convertedJarUrlString.substring(0, dp+FILE_URL_PREFIX.length()-1) + convertedJarUrlString.substring(dp+FILE_URL_PREFIX.length());
                }                

            }
        }
        else {
        	convertedJarUrlString = url;
        }
        
        return convertedJarUrlString;
        
    }
    
    public JarAuthenticator() {
    	setMacAlgorithm("DESede");
    	
    	
    }
    
    public JarAuthenticator(String macAlgorithm) {
    	setMacAlgorithm(macAlgorithm);
    }
    
    public void setMacAlgorithm(String macAlgorithm) {
    	
    	if( macAlgorithm == null ) {
    		throw new IllegalArgumentException("'macAlgorithm' cannot be null");
    	}
    	
    	// Only a missing algorithm falls through to the IAIK provider. A missing first provider
    	// raises NoSuchProviderException, which becomes a SecurityException without IAIK being
    	// tried.
    	try {
    		try {
    	        macInstance = Mac.getInstance(macAlgorithm, "Entrust");
    		}
    		catch( NoSuchAlgorithmException nsae ) {
    			macInstance = Mac.getInstance(macAlgorithm, "IAIK");
    		}
		}
    	catch( NoSuchAlgorithmException nsae ) {
    		throw new IllegalArgumentException("'"+macAlgorithm+"' is not a supported MAC algorithm");
    	}
    	catch (NoSuchProviderException e) {
            throw new SecurityException(
            	"The 'Entrust' or 'IAIK' provider is not installed, but required");
		}
    	
    	
    	// The name is recorded only after a Mac was found, so a failed call leaves the previous
    	// algorithm and instance in place.
    	this.macAlgorithm = macAlgorithm;
    }
    
    public String getMacAlgorithm() {
    	
    	SecurityEngine.assertCryptoOperationsAllowed();
    	
    	return macAlgorithm;
    }

    public void mac(JarFile jar, byte[] key) 
    				throws IOException, 
    					   InvalidKeyException {
    	
    	if( jar == null ) {
    		throw new IllegalArgumentException("'jar' cannot be null");
    	}
    	
    	if( key == null ) {
    		throw new IllegalArgumentException("'key' cannot be null");
    	}
    	
		Manifest manifest = loadManifest(jar);
        byte[] newMac = Util.Base64Encode(computeMac(jar, key));
        
        // The manifest, and with it the JAR file, is rewritten only when the stored value differs.
        // saveManifest closes the given JarFile, so it cannot be read afterwards.
        if (!(new String(newMac)).equals(manifest.getMainAttributes().getValue("MACValue"))) {
            manifest.getMainAttributes().putValue("MACValue", new String(newMac));
            saveManifest(jar, manifest);
        }
    	
    }
    
    public boolean authenticate(JarFile jar, byte[] key) 
    				throws IOException, 
    					   InvalidKeyException {
    	
    	SecurityEngine.assertCryptoOperationsAllowed();
    	
    	if( jar == null ) {
    		throw new IllegalArgumentException("'jar' cannot be null");
    	}
    	
    	if( key == null ) {
    		throw new IllegalArgumentException("'key' cannot be null");
    	}
    	
		Manifest manifest = loadManifest(jar);
        // The MAC is computed before the attribute is checked, so a missing value still costs a
        // full pass over the JAR.
        byte[] newMac = Util.Base64Encode(computeMac(jar, key));
        String value = manifest.getMainAttributes().getValue("MACValue");
        
        if( value == null ) {
        	return false;
        }
        
        // Compares the Base64 bytes with the bytes of the stored text, so any difference in the
        // encoding counts as a mismatch.
        return Arrays.equals(newMac, value.getBytes());
    }
    
    private Manifest loadManifest(JarFile jar) throws IOException {
        
        JarEntry manifestEntry = jar.getJarEntry(JarFile.MANIFEST_NAME);

        // Falls back to a case-insensitive scan. The entry is reset to null after each miss, so it
        // stays null when nothing matches.
        if (manifestEntry == null) {
            Enumeration e = jar.entries();
            while( e.hasMoreElements() ) {
                manifestEntry = (JarEntry)e.nextElement();
                if (manifestEntry.getName().equalsIgnoreCase(JarFile.MANIFEST_NAME)) {
                    break;
                }
                manifestEntry = null;
            }
        }

        Manifest manifest = new Manifest();
        if( manifestEntry != null ) {
            try {
            	InputStream manifestStream = jar.getInputStream(manifestEntry);
            	try {
            		manifest = new Manifest(manifestStream);
            	}
            	finally {
            		manifestStream.close();
            	}
            }
            catch (IOException e) {
                throw new IOException(
                    "Unable to extract the manifest from '" +
                    jar.getName() + "': " + e.toString());
            }
        } else {
            // A JAR without a manifest gets a new one with a version and a creator, so mac can
            // still store MACValue. authenticate finds no value in it and returns false.
            Attributes mainAttributes = manifest.getMainAttributes();
            mainAttributes.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
            mainAttributes.putValue("Created-By", 
            	System.getProperty("java.version") + " ( " + System.getProperty("java.vendor") + ")");
        }
        
        return manifest;
    }
    
    private byte[] computeMac(JarFile jar, byte[] key) 
    	throws IOException, 
    		   InvalidKeyException {
    	
    	byte[] macInput = buildMacInput(jar);
    	
        // The raw key bytes are wrapped as a key for the configured algorithm, and the shared Mac
        // is re-initialized. All computations on one authenticator therefore share that Mac's
        // state.
        SecretKey secretKey = new SecretKey(key, macAlgorithm);

        try {
        	macInstance.init(secretKey);
        }
        catch( InvalidKeyException ike ) {
        	throw new InvalidKeyException("The MAC key is not valid: " + ike.getMessage());
        }
		
		return macInstance.doFinal(macInput);
    }

    private byte[] buildMacInput(JarFile jar) 
     	throws IOException {
		
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

        byte[] data = new byte[1024];
        
        try {
            Enumeration e = jar.entries();
            SortedMap jarEntryMap = new TreeMap();

            while( e.hasMoreElements() ) {
            	JarEntry entry = (JarEntry)e.nextElement();

                String entryName = entry.getName();

                // Names starting with META-INF in any letter case are left out, which keeps the
                // manifest holding the MAC outside its own input.
                if (!(entryName.toUpperCase().startsWith("META-INF"))) {
                    jarEntryMap.put(entryName, entry);
                }
            }

            // The TreeMap orders entries by name, so the input does not depend on archive order.
            // For example, entries b/X.class, a/Y.class and META-INF/MANIFEST.MF give the bytes of
            // a/Y.class followed by those of b/X.class.
            Iterator sortedEntries = jarEntryMap.values().iterator();

            while (sortedEntries.hasNext()) {
                JarEntry entry = (JarEntry) sortedEntries.next();

                InputStream entryData = jar.getInputStream(entry);

                int len;
                while ( (len=entryData.read(data)) > 0 )
                    baos.write(data, 0, len);

                entryData.close();
            }
        }
		catch (IOException e) {
			throw new IOException(
				"Error occured while reading the JAR file: " + e.getMessage());
		}
        
        return baos.toByteArray();

    }
    
    private void saveManifest(JarFile oldJar, Manifest newManifest) throws IOException {
        
        // The new JAR is written next to the old one under a .tmp name and then replaces it.
        File oldJarFile = new File(oldJar.getName());
        String newJarName = oldJar.getName() + ".tmp";
        File newJarFile = new File(newJarName);
        
        try {
        	
            FileOutputStream fos = new FileOutputStream(newJarFile);

            JarOutputStream jos = new JarOutputStream(
                                         fos, newManifest);

            Enumeration e = oldJar.entries();

            byte[] data = new byte[1024];
            while( e.hasMoreElements() ) {

                JarEntry entry = (JarEntry) e.nextElement();

                // The old manifest is skipped because the JarOutputStream already wrote the new
                // one, while other META-INF entries are copied. Each copy is a new entry built
                // from the name alone, so only names and contents carry over.
                if (!entry.getName().equalsIgnoreCase(JarFile.MANIFEST_NAME)) {

                    JarEntry newEntry = new JarEntry(entry.getName());

                    jos.putNextEntry(newEntry);

                    InputStream is = oldJar.getInputStream(entry);
                    int len;
                    while( (len=is.read(data)) > 0 ) {
                        jos.write(data, 0, len);
                    }

                    jos.closeEntry();
                }
            }

            jos.flush();
            jos.close();

            // The old JarFile is closed before the delete so that its handle is released. A failed
            // delete or rename is reported as an IOException.
            oldJar.close();

            if (!oldJarFile.delete()) {
                throw new IOException(
                    "Unable to delete the old JAR file");
            }

            if (!newJarFile.renameTo(oldJarFile)) {
                throw new IOException(
                    "Unable to rename the new JAR file");
            }

        }
        catch( IOException ioe2 ) {
            throw new IOException(
                "Error occured while updating '" + oldJar.getName() + "': " + ioe2.getMessage());
        }
    }
}
