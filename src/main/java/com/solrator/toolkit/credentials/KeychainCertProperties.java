package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.exceptions.KeychainException;
import com.solrator.toolkit.keychain.JniKeychain;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.PEMString;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.utils.Base64Exception;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Provides access to a certificate's properties stored in the keychain certificate
 * property cache. Provides for a value retrieval, write and delete operations.
 */
public class KeychainCertProperties {

    /**
     * Only this section of the cache file is read or written.
     */
    private static final String SECTION_NAME = "Certificate Properties";
    
    private static final String CONTAINER_NAME_KEY = "ContainerName";
    private static final String ROLE_POLICY_DN_KEY = "RolePolicyDN";
    private static final String CERT_DEFN_POLICY_DN_KEY = "CertDefnPolicyDN";
    private static final String CERT_DEFN_NAME_KEY = "CertDefnName";
    private static final String EVENT_IDENTIFIER_KEY = "EventIdentifier";
    private static final String EVENT_INDICATOR_KEY = "EventIndicator";
    private static final String ROLE_ID_PKIX_MESSAGE_KEY = "RoleIDPKIXMessage";
    private static final String NO_KEY_ROLLOVER_KEY = "NoKeyRollover";
    private static final String MAPPED_CONTAINER_NAME_KEY = "MappedContainerName";
    private static final String CERT_PUBLICATION_PENDING_KEY = "CertificatePublicationPending";
    private static final String CERT_MANAGEMENT_STATE_KEY = "CertManagementState";
    private static final String CERT_ARCHIVED_KEY = "CertArchived";
    private static final String FRIENDLY_NAME_KEY = "FriendlyName";
    /**
     * The key text is what is stored on disk. Changing its spelling would leave values already
     * written unreadable.
     */
    private static final String SECURITY_STORE_TYPE_KEY = "SecuriyStoreType";
    private static final String ENTRUST_SECURITY_STORE_KEY = "EntrustSecurityStore";
    private static final String TOKEN_ID_KEY = "TokenID";

    /**
     * Management states are compared by exact value, not as bit flags. A stored 6 matches neither
     * state.
     */
    private static final int UPDATE_SILENTLY_STATE = 2;
	private static final int READONLY_STATE = 4;
	
    /**
     * Everything in this map is written back by write(). An absent key means each getter's default
     * applies.
     */
    private HashMap<String, String> properties = new HashMap<String, String>();
    private String filePath;
        
    /**
     * Loads the certificate properties associated with the given certificate.
     * 
     * @param userCertificate  
     *          The certificate to load the properties for.
     *          
     * @throws KeychainException 
     *          If an error occurs while loading the properties.
     *          
     * @throws IllegalArgumentException
     *          If the certificate is <code>NULL</code>.
     */
    public KeychainCertProperties(final X509Certificate userCertificate) throws KeychainException {
        if (null == userCertificate){
            throw new IllegalArgumentException("The user certificate is required");
        }
        
        this.loadProperties(userCertificate.getIssuerDN_2(), userCertificate.getSerialNumber());
    }
    
    /**
     * Loads the certificate properties associated with the certificate 
     * specified by the given issuer name and certificate serial number.
     * 
     * @param issuerDN     
     *          The name of the issuer of the certificate.
     * @param serialNumber 
     *          The serial number of the certificate.
     *          
     * @throws KeychainException 
     *          If an error occurs while loading the properties.
     */
    public KeychainCertProperties(final Name issuerDN, final BigInteger serialNumber) throws KeychainException{
        // This constructor does no null check of its own. loadProperties throws
        // IllegalArgumentException for a null argument, and that exception is not caught there.
        this.loadProperties(issuerDN, serialNumber);
    }
    
    
    /* load the properties for given certificate */
    private void loadProperties(final Name issuerDN, final BigInteger serialNumber) throws KeychainException{
        try {
            if (null == issuerDN || null == serialNumber){
                throw new IllegalArgumentException("Invalid issuer DN or certificate serial number (null pointer).");
            }
            
            // The cache file name comes from the DER-encoded issuer. It is Base64-encoded, wrapped
            // as a PEM string, and joined by a comma to the decimal serial. Example: serial 4660
            // gives "<pem>,4660". Any change to this text moves the file.
            final String name = Util.toASCIIString(Util.Base64Encode(DerCoder.encode(issuerDN.toASN1Object())));
            final String pemString = new PEMString(name).getPemString();

            final String certIdentifier =  pemString + "," + serialNumber; 
            // The "Entrust" provider must be registered. Otherwise NoSuchProviderException is
            // rethrown as KeychainException.
            final MessageDigest digester = MessageDigest.getInstance("SHA-256", "Entrust");
            
            // getBytes uses the platform default charset. The same text must encode the same way
            // to find the same file. Each digest() call resets the digester, so the two hashes are
            // independent. Each is 32 bytes.
            final byte[] encodedData = digester.digest(certIdentifier.getBytes());
            final String fileName = new ByteArray(encodedData).toHexString();
            
            // The subfolder depends only on the issuer name, so all certificates from one issuer
            // share a folder.
            final byte[] encodedPath = digester.digest(issuerDN.getName().getBytes());
            final String fileSubfolder = new ByteArray(encodedPath).toHexString();
            
            // The layout is <application support>/<application name>/CertPropCache/<issuer
            // hash>/<certificate hash>.
            final String filePath =  JniKeychain.getApplicationSupportFolder() + "/" + 
            		JniKeychain.getApplicationName() + "/CertPropCache/" + fileSubfolder + "/" + fileName;
            
            this.filePath = filePath;
            
            // A FileNotFoundException from here leaves the map empty, so every getter returns its
            // default.
            final IniFile propertyFile = new IniFile(filePath);
            
            for(final String line : (Vector<String>) propertyFile.getSection(SECTION_NAME)){
            	// skip null lines
            	if (null == line){
                    continue;
                }
            	
            	final int equalIndex = line.indexOf('=');
            
            	// skip incorrectly formatted lines
                if (equalIndex <= 0){
                    continue;
                }
                
                final String key = line.substring(0, equalIndex);

               // skip null keys
                if (null == key){
                    continue;
                }
                
                final String value = line.substring(equalIndex + 1);
                
                // skip null values
                if (null == value){
                    continue;
                }
                
                // When a key repeats, the later line wins.
                properties.put(key, value);
            }
            
        } catch(final NoSuchAlgorithmException | NoSuchProviderException e){
            throw new KeychainException(e.getMessage(), e);
        } catch (final FileNotFoundException e) {
            // skip, load the default values
        } 
    }
    
    /**
     * Prepares the files required to save out the loaded properties.
     * 
     * @throws IOException
     *          If an error occurs while preparing the files required to save.
     */
    private void prepareFile() throws IOException{
        final String parentPath = filePath.substring(0, filePath.lastIndexOf("/"));
        
        final File f = new File(parentPath);
        
        boolean isDirectoryCreated = true;
        try{
          // If a regular file sits at the folder path, mkdirs returns false and an IOException is
          // thrown.
          if (false == f.exists()){
              isDirectoryCreated = f.mkdirs();
          } else  if (false == f.isDirectory()){
              isDirectoryCreated = f.mkdirs();
          }
          
          if(isDirectoryCreated){
              final File cacheFile = new File(filePath);
              
              if(false == cacheFile.exists()){
                  // An existing cache file is kept and its content is replaced by write().
                  cacheFile.createNewFile();
              }
          } else {
              throw new IOException("Failed to create a directory " + parentPath); 
          }
        } catch(final IOException e){
            throw e;
        }
    }
    
    /* helper method to put a string value */
    private void putString(final String key, final String value){
        properties.put(key, value);
    }
    
    /* helper method to get a string value */
    private String getString(final String key){
        return properties.get(key);
    }
    
    /* helper method to put a boolean value */
    private void putBoolean(final String key, final boolean value){
        properties.put(key, Boolean.toString(value));
    }
    
    /* helper method to get a boolean value */
    private boolean getBoolean(final String key, final boolean defaultValue){
        boolean retValue = defaultValue;
        
        final String valueString = properties.get(key);
        if(null == valueString || valueString.isEmpty()){
            return retValue;
        }
        
        // Any text other than "true", ignoring case, reads as false.
        retValue = Boolean.valueOf(valueString);
        return retValue;
    }
    
    /* helper method to put an int value */
    private void putInt(final String key, final int value){
        properties.put(key, Integer.toString(value));
    }
    
    /* helper method to get an int value */
    private int getInt(final String key, final int defaultValue){
        int retValue = defaultValue;
        
        final String valueString = properties.get(key);
        if(null == valueString || valueString.isEmpty()){
            return retValue;
        }

        // A non-numeric stored value throws NumberFormatException instead of returning the
        // default.
        retValue =  Integer.valueOf(valueString);
        return retValue;
    }
    
    /**
     * Writes out the loaded properties.
     * 
     * @throws IOException
     *          If an error occurs while writing out the properties.
     */
    public void write() throws IOException {
        // The folder and file must exist before the output stream opens.
        prepareFile();
        
        // Opening the stream truncates the file before the IniFile is built on the same path.
        final FileOutputStream fos = new FileOutputStream(filePath);
        try {
        final IniFile file = new IniFile(filePath);
        
        for(final Map.Entry<String, String> entry : this.properties.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            
            file.putString(SECTION_NAME, key, value);
        }
        
        file.writeStream(fos);
        } finally {
            fos.close();
        }
    }
    
    /**
     * Delete the loaded properties from the underlying properties file.
     */
    public void delete(){
        // The in-memory properties stay loaded, so a later write() recreates the file.
        final File file = new File(this.filePath);
        
        if (file.exists()){
            file.delete();
        }
    }
    
    /**
     * Sets the keychain container name.
     * 
     * @param keychainContainerName 
     *          The keychain container name.
     */
    public void setKeychainContainerName(final String keychainContainerName){
        this.putString(CONTAINER_NAME_KEY, keychainContainerName);
    }

    /**
     * Returns the keychain container name.
     * 
     * @return 
     *          The keychain container name.
     */
    public String getKeychainContainerName(){
        return this.getString(CONTAINER_NAME_KEY);
    }
    
    /**
     * Sets the role policy certificate DN.
     * 
     * @param rolePolicyDN     
     *          The role policy certificate DN.
     */
    public void setRolePolicyCertDN(final String rolePolicyDN){
        this.putString(ROLE_POLICY_DN_KEY, rolePolicyDN);
    }
    
    /**
     * Returns the role policy certificate DN.
     * 
     * @return 
     *          The role policy certificate DN.
     */
    public String getRolePolicyCertDN(){
        return this.getString(ROLE_POLICY_DN_KEY);
    }

    /**
     * Sets the certificate definition policy certificate DN.
     * 
     * @param certDefinitionPolicyDN 
     *          The certificate definition policy certificate DN.
     */
    public void setCertDefinitionPolicyCertDN(final String certDefinitionPolicyDN){
        this.putString(CERT_DEFN_POLICY_DN_KEY, certDefinitionPolicyDN);
    }
    
    /**
     * Returns the certificate definition policy certificate DN.
     * 
     * @return 
     *          The certificate definition policy certificate DN.
     */
    public String getCertDefinitionPolicyCertDN(){
        return this.getString(CERT_DEFN_POLICY_DN_KEY);
    }
    
    /**
     * Sets the certificate definition name.
     * 
     * @param certDefnName     
     *          The certificate definition name. 
     */
    public void setCertDefnName(final String certDefnName){
        this.putString(CERT_DEFN_NAME_KEY, certDefnName);
    }
    
    /**
     * Returns the certificate definition name.
     * 
     * @return 
     *          The certificate definition name.
     */
    public String getCertDefnName(){
        return this.getString(CERT_DEFN_NAME_KEY);
    }
    
    /**
     * Sets the event identifier.
     * 
     * @param eventId 
     *          The event identifier.
     */
    public void setEventIdentifier(final EntrustEventIdentifier eventId){
        if (null != eventId){
            // The layout is 12 bytes. Byte 0 is a position flag and bytes 1 to 3 are zero. Bytes 4
            // to 7 hold the partition and bytes 8 to 11 the position, both little-endian. Example:
            // partition 258 gives bytes 4 to 7 of 02 01 00 00. intValue keeps only the low 32
            // bits.
            final byte[] encodedEventId = new byte[12];

            final int eventPartition = eventId.getEventPartition().intValue();
            encodedEventId[4] = (byte)eventPartition;
            encodedEventId[5] = (byte)(eventPartition >>> 8);
            encodedEventId[6] = (byte)(eventPartition >>> 16);
            encodedEventId[7] = (byte)(eventPartition >>> 24);
            
            final BigInteger eventPosition = eventId.getEventPosition();
            if (null != eventPosition){
                encodedEventId[0] = (byte)1; // indicate event position is present 
                final int position = eventPosition.intValue();
                
                encodedEventId[8] = (byte)position;
                encodedEventId[9] = (byte)(position >>> 8);
                encodedEventId[10] = (byte)(position >>> 16);
                encodedEventId[11] = (byte)(position >>> 24);
            }

            final String encodedEventIdStr = Util.toASCIIString(Util.Base64Encode(encodedEventId));
            this.putString(EVENT_IDENTIFIER_KEY, encodedEventIdStr);
        } else {
            // A null event stores an empty string, which the getter reads back as null.
            this.putString(EVENT_IDENTIFIER_KEY, "");
        }
    }
    
    /**
     * Returns the event identifier data.
     * 
     * @return 
     *          The event identifier.
     */
    public EntrustEventIdentifier getEventIdentifier(){
        EntrustEventIdentifier eventId = null;
        
        try{
            final String eventIdStr = this.getString(EVENT_IDENTIFIER_KEY);
            if (null != eventIdStr && !eventIdStr.isEmpty()){
                final byte[] encodedEventId = Util.Base64Decode(Util.toASCIIBytes(eventIdStr));
                // This reverses the encoding above and expects at least 12 decoded bytes. The top
                // byte needs no mask because shifting it by 24 drops the sign extension.
                final int eventPartition = (encodedEventId[4] & 0xFF) | ((encodedEventId[5] & 0xFF) << 8) | 
                        ((encodedEventId[6] & 0xFF) << 16) | (encodedEventId[7] << 24);
                
                eventId = new EntrustEventIdentifier(BigInteger.valueOf(eventPartition));
                // Only bit 0 of byte 0 marks the position as present.
                final boolean isEventPositionPresent = (encodedEventId[0] & 1) == 1;
                
                if (isEventPositionPresent){
                    final int position = (encodedEventId[8] & 0xFF) | ((encodedEventId[9] & 0xFF) << 8) | 
                            ((encodedEventId[10] & 0xFF) << 16) | (encodedEventId[11] << 24);
                    
                    eventId.setEventPosition(BigInteger.valueOf(position));
                }
            }
            
        } catch (Base64Exception e){
            // Invalid Base64 clears the stored value in memory, and null is returned. The cleared
            // value reaches disk only on the next write().
            this.setEventIdentifier(null);
        }       
        
        return eventId;
    }
    
    /**
     * Sets the event indicator.
     * 
     * @param eventIndicator
     *          The event indicator.
     */
    public void setEventIndicator(final byte eventIndicator){
        // Byte.toString stores signed decimal, so (byte) 0x80 is saved as "-128".
        this.putString(EVENT_INDICATOR_KEY, Byte.toString(eventIndicator));
    }
    
    /**
     * Returns the event indicator.
     * 
     * @return 
     *          The event indicator.
     */
    public byte getEventIndicator(){
        byte eventIndicatorVal = 0;
        
        final String eventIndicatorValStr = this.getString(EVENT_INDICATOR_KEY);
        if(null == eventIndicatorValStr || eventIndicatorValStr.isEmpty()){
            return eventIndicatorVal;
        }

        // Byte.valueOf accepts only -128 to 127. Anything else throws NumberFormatException.
        eventIndicatorVal =  Byte.valueOf(eventIndicatorValStr);
        return eventIndicatorVal;
    }
    
    /**
     * Sets the role ID PKIX message.
     * 
     * @param roleIDPKIXMessage
     *          The role ID PKIX message.
     */
    public void setRoleIDPKIXMessage(final byte[] roleIDPKIXMessage){
        if (null != roleIDPKIXMessage){
            final String roleIDPKIXMessageStr = 
            		new PEMString(Util.toASCIIString(Util.Base64Encode(roleIDPKIXMessage))).getPemString();
            
            this.putString(ROLE_ID_PKIX_MESSAGE_KEY, roleIDPKIXMessageStr);
        } else {
            this.putString(ROLE_ID_PKIX_MESSAGE_KEY, "");
        }
    }
    
    /**
     * Returns the role ID PKIX message.
     * 
     * @return 
     *          The role ID PKIX message.
     */
    public byte[] getRoleIDPKIXMessage(){
        byte[] encodedData = null;
        
        try{
            final String encodedDataStr = this.getString(ROLE_ID_PKIX_MESSAGE_KEY);
            if (null != encodedDataStr && !encodedDataStr.isEmpty()){
                encodedData = Util.Base64Decode(Util.toASCIIBytes(encodedDataStr));
            }
        } catch (final Base64Exception e){
            // Invalid Base64 clears the stored message in memory, and null is returned.
            this.setRoleIDPKIXMessage(null);
        }       
        
        return encodedData;
    }

    /**
     * Sets the key update not allowed flag.
     * 
     * @param keyUpdateNotAllowed 
     *          The key update not allowed flag value.
     */
    public void setKeyUpdateNotAllowed(final boolean keyUpdateNotAllowed){
        this.putBoolean(NO_KEY_ROLLOVER_KEY, keyUpdateNotAllowed);
    }
    
    /**
     * Returns the key update not allowed flag.
     * 
     * @return 
     *          The key update not allowed flag.
     */
    public boolean isKeyUpdateNotAllowed(){
        return this.getBoolean(NO_KEY_ROLLOVER_KEY, false);
    }

    /**
     * Sets the certificate publication pending state indicator.
     * 
     * @param certPublicationPending 
     *          The certificate publication pending state indicator value.
     */
    public void setCertPublicationPending(final int certPublicationPending){
        this.putInt(CERT_PUBLICATION_PENDING_KEY, certPublicationPending);
    }
    
    /**
     * Returns the certificate publication pending state indicator.
     * 
     * @return 
     *          The certificate publication pending state indicator.
     */
    public int getCertPublicationPending(){
        return this.getInt(CERT_PUBLICATION_PENDING_KEY, 0);
    }
    
    /**
     * Sets the certificate management state indicator.
     * 
     * @param certManagementState  
     *          The certificate management state indicator.
     */
    public void setCertManagementState(final int certManagementState){
        this.putInt(CERT_MANAGEMENT_STATE_KEY, certManagementState);
    }
    
    /**
     * Returns the certificate management state indicator.
     * 
     * @return 
     *          The certificate management state indicator.
     */
    public int getCertManagementState(){
        return this.getInt(CERT_MANAGEMENT_STATE_KEY, 0);
    }
    
    /**
     * Returns <code>true</code> if the credential should be updated silently; otherwise 
     * returns <code>false</code>.
     * 
     * @return <code>true</code> if the credential should be updated silently; otherwise 
     *         <code>false</code>.
     */
    public boolean shouldPerformUpdateSilently(){
        return UPDATE_SILENTLY_STATE == this.getCertManagementState();
    }
    
    /**
     * Returns <code>true</code> if the digital ID is read-only; otherwise <code>false</code>.
     * 
     * @return <code>true</code> if the digital ID is read-only; otherwise <code>false</code>.
     */
    public boolean isReadonlyDigitalID(){
        return READONLY_STATE == this.getCertManagementState();
    }
    
    /**
     * Sets the mapped container name of the certificate. 
     * 
     * @param mappedContainerName 
     *          The mapped container name.
     */
    public void setMappedContainerName(final String mappedContainerName){
        this.putString(MAPPED_CONTAINER_NAME_KEY, mappedContainerName);
    }
    
    /**
     * Returns the mapped container name of the certificate.
     * 
     * @return 
     *          The mapped container name.
     */
    public String getMappedContainerName(){
        return this.getString(MAPPED_CONTAINER_NAME_KEY);
    }
    
    /**
     * Sets the cert archived flag.
     * 
     * @param certArchived 
     *          The cert archived flag.
     */
    public void setCertArchived(final boolean certArchived){
        this.putBoolean(CERT_ARCHIVED_KEY, certArchived);
    }
    
    /**
     * Returns the cert archived flag.
     * 
     * @return 
     *          The cert archived flag.
     */
    public boolean isCertArchived(){
        return this.getBoolean(CERT_ARCHIVED_KEY, false);
    }
    
    /**
     * Sets the friendly name for the certificate.
     * 
     * @param friendlyName 
     *          The friendly name for the certificate.
     */
    public void setFriendlyName(final String friendlyName){
        this.putString(FRIENDLY_NAME_KEY, friendlyName);
    }
    
    /**
     * Returns the friendly name of the certificate.
     * 
     * @return 
     *          The friendly name.
     */
    public String getFriendlyName(){
        return this.getString(FRIENDLY_NAME_KEY);
    }
    
    /**
     * Sets the security store type.
     * 
     * @param securityStoreType
     *          The security store type.
     */
    public void setSecurityStoreType(final int securityStoreType){
        this.putInt(SECURITY_STORE_TYPE_KEY, securityStoreType);
    }
    
    /**
     * Returns the security store type.
     * 
     * @return 
     *          The security store type.
     */
    public int getSecurityStoreType(){
        // A missing value reads as 0 here, which cannot be told apart from a stored 0.
        return this.getInt(SECURITY_STORE_TYPE_KEY, 0);
    }
    
    /**
     * Returns the security store type with default value of '-1'.
     * 
     * @return 
     *          The security store type with default value of '-1'.
     */
    public int getSecurityStoreTypeWithoutDefault(){
        // The -1 default lets callers tell a missing value from a stored 0.
        return this.getInt(SECURITY_STORE_TYPE_KEY, -1);
    }
    
    /**
     * Sets the entrust security store.
     * 
     * @param entrustSecurityStore 
     *          The entrust security store.
     */
    public void setEntrustSecurityStore(final String entrustSecurityStore){
        this.putString(ENTRUST_SECURITY_STORE_KEY, entrustSecurityStore);
    }
    
    /**
     * Returns the entrust security store.
     * 
     * @return 
     *          The entrust security store.
     */
    public String getEntrustSecurityStore(){
        return this.getString(ENTRUST_SECURITY_STORE_KEY);
    }
    
    /**
     * Sets the token ID.
     * 
     * @param tokenID 
     *          The token ID.
     */
    public void setTokenID(final String tokenID){
        this.putString(TOKEN_ID_KEY, tokenID);
    }
    
    /**
     * Returns the token ID.
     * 
     * @return 
     *          The token ID.
     */
    public String getTokenID(){
        return this.getString(TOKEN_ID_KEY);
    }
    
}
