package com.solrator.toolkit.credentials;

/** 
 *  This is the class used to specify the mechanism used to delete objects on tokens. NONE - Will not
 * 	delete any object from token if present.
 * 
 *  ENTRUST_OBJECTS - Will delete all object with Entrust specific labels from the token if present.
 * 	ALL_OBJECTS - Will delete all object from the token.
 */

public class TokenDeletionMechanism {
    
    /**
     * Instance of deletion mechanism used to indicate that tokens are not be cleared.
     * 
     */
    public final static TokenDeletionMechanism NONE = new TokenDeletionMechanism(0);
    
    /** 
     * Instance of deletion mechanism used to indicate that only Entrust specific
     * objects are be cleared from the token.
     * 
     */
    public final static TokenDeletionMechanism ENTRUST_OBJECTS = new TokenDeletionMechanism(1);
    
    /**
     *  Instance of deletion mechanism used to indicate that all objects be cleared from the token.
     */
    public final static TokenDeletionMechanism ALL_OBJECTS = new TokenDeletionMechanism(2);
    
    /**
     * The constructor is private, so the only instances are NONE (0), ENTRUST_OBJECTS (1) and
     * ALL_OBJECTS (2).
     */
    private int mechanismCode;
    
    private TokenDeletionMechanism(int mechanismCode) {
        this.mechanismCode = mechanismCode;
    }
    
    public boolean equals(Object obj) {
        if(this == obj) return true;
        // This rejects null and any other class. Two instances are equal when their codes match,
        // even if they are different objects.
        if(obj == null || obj.getClass() != getClass()) return false;
        
        TokenDeletionMechanism otherTokenDeletionMechanism = (TokenDeletionMechanism) obj;
        return (mechanismCode == otherTokenDeletionMechanism.mechanismCode);
    }

}
