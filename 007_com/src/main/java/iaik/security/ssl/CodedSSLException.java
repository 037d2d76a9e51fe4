package iaik.security.ssl;

/**
 * An <code>SSLException</code> that contains an error code, e.g. for use 
 * when sending alerts.
 */ 
class CodedSSLException extends SSLException{
    
    /**
     * The error code associated with this exception.
     */
    int code;
    
    /**
     * Returns the error code associated with this exception.
     * @return The error code associated with this exception.
     */
    int getCode(){
        return code;
    }
    
    /**
     * Creates an <code>SSLException</code> with the specified detail message
     * and error code.
     * @param message The detail message of this exception.
     * @param code The error code.
     */
    CodedSSLException(String message, int code){
        super(message);
        this.code = code;
    }
    
    CodedSSLException(){
    	super();
    }
}
