package com.solrator.toolkit.capi;

/**
 * This class describes algorithms that may be applied to a key.
 *
 */
public final class DataEncryptionAlgorithms extends KeyAlgorithms {
    
    //The Capi standard encryption algorithms
    /**
     * This field holds the algorithm identifier associated with the DES key
     * algorithm and the DES bulk encryption algorithm. Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */
    public final static DataEncryptionAlgorithms CALG_DES = 
                              new DataEncryptionAlgorithms(0x6601);
                              
    /**
     * This field holds the algorithm identifier 
     * associated with the 3DES key algorithm and the 3DES bulk 
     * encryption algorithm. Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */
    public final static DataEncryptionAlgorithms CALG_3DES_112 = 
                              new DataEncryptionAlgorithms(0x6609);
                              
    /**
     * This field holds the algorithm identifier 
     * associated with the 3DES key algorithm and the 3DES bulk 
     * encryption algorithm. Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */                          
    public final static DataEncryptionAlgorithms CALG_3DES = 
                              new DataEncryptionAlgorithms(0x6603);
                              
    /**
     * This field holds the algorithm identifier
     * associated with the DESX key algorithm and the DESX bulk 
     * encryption algorithm. Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */
    public final static DataEncryptionAlgorithms CALG_DESX = 
                              new DataEncryptionAlgorithms(0x6604);
                              
    /**
     * This field holds the algorithm identifier 
     * associated with the RC2 key algorithm and the RC2 bulk 
     * encryption algorithm. Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */
    public final static DataEncryptionAlgorithms CALG_RC2 = 
                              new DataEncryptionAlgorithms(0x6602);
                              
    /**
     * This field holds the algorithm identifier 
     * associated with the RC4 bulk encryption algorithm and public and private 
     * key algorithms. Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */
    public final static DataEncryptionAlgorithms CALG_RC4 = 
                              new DataEncryptionAlgorithms(0x6801);
                              
    /**
     * This field holds the algorithm identifier 
     * associated with the RC5 key algorithm and the RC5 bulk 
     * encryption algorithm.Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */
    public final static DataEncryptionAlgorithms CALG_RC5 = 
                              new DataEncryptionAlgorithms(0x660d);
                              
    /**
     * This field holds the algorithm identifier 
     * associated with the SEAL encryption algorithm. Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */
    public final static DataEncryptionAlgorithms CALG_SEAL = 
                              new DataEncryptionAlgorithms(0x6802);
                              
    /**
     * This field holds the algorithm identifier
     * associated with the Skipjack encryption algorithm.Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */
    public final static DataEncryptionAlgorithms CALG_SKIPJACK = 
                              new DataEncryptionAlgorithms(0x660a);
                              
    /**
     * This field holds the algorithm identifier 
     * associated with the Fortezza Traffic Encryption Key (TEK) algorithm. 
     * Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */
    public final static DataEncryptionAlgorithms CALG_TEK = 
                              new DataEncryptionAlgorithms(0x660b);
                             
    /**
     * This field holds the algorithm identifier 
     * associated with the Cylink Message Encryption key (MEK) algorithm. 
     * Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */
    public final static DataEncryptionAlgorithms CALG_CYLINK_MEK = 
                              new DataEncryptionAlgorithms(0x660c);
    
    /**
     * This field holds the algorithm identifier 
     * associated with the 128 bit AES includes all AES key algorithm and AES bulk 
     * encryption algorithms. Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */
    public final static DataEncryptionAlgorithms CALG_AES_128 = 
                              new DataEncryptionAlgorithms(0x660e);

    /**
     * This field holds the algorithm identifier 
     * associated with the 192 bit AES algorithm and AES bulk 
     * encryption algorithms. Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */
    public final static DataEncryptionAlgorithms CALG_AES_192 = 
                              new DataEncryptionAlgorithms(0x660f);
    /**
     * This field holds the algorithm identifier 
     * associated with the 256 bit AES algorithm AES bulk 
     * encryption algorithms. Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */
    public final static DataEncryptionAlgorithms CALG_AES_256 = 
                              new DataEncryptionAlgorithms(0x6610);

    /**
     * This field holds the algorithm identifier 
     * associated with the flexible AES key algorithm.Validity of  
     * this algorithm is subject to compliance with FIPS 140-2 guidelines 
     * and therefore appropriate selection of provider types.
     */
    public final static DataEncryptionAlgorithms CALG_AES = 
                              new DataEncryptionAlgorithms(0x6611);
    
    //Constructs the object
    DataEncryptionAlgorithms(int algorithm) {
        // The constructor is package-private, so only this package creates instances, and the
        // constants above are meant to be the single instance for each identifier.
        // CryptProvider.supportsAlgorithm compares identifiers with ==, which depends on that.
        // Because the class extends KeyAlgorithms, these values pass the instanceof test in
        // CryptKey.getAlgorithm and can be cached there. Adding a constant means picking an
        // identifier not already used by another constant.
        super(algorithm);
    }
}
