package iaik.smime;

import java.util.Observable;

public class SMIMECounter
  extends Observable
{
    /**
     * Singleton pattern. Use this instance to be observable/observer.
     */
    private static SMIMECounter instance = null;

    /**
     * Transaction code for S/MIME decryption.
     */
	protected final static int SMIME_DECRYPTION = 15;

    /**
     * Transaction code for S/MIME encryption.
     */
	protected final static int SMIME_ENCRYPTION = 14;

    /**
     * Transaction code for S/MIME verification.
     */
	protected final static int SMIME_VERIFICATION = 13;

    /**
     * Transaction code for S/MIME signing.
     */
	protected final static int SMIME_SIGNING = 12;

	/**
	 * Transaction code for XML decryption.
	 */
	protected final static int XML_DECRYPTION = 11;

	/**
	 * Transaction code for XML encryption.
	 */
	protected final static int XML_ENCRYPTION = 10;

	/**
	 * Transaction code for XML verification.
	 */
	protected final static int XML_VERIFICATION = 9;

	/**
	 * Transaction code for XML signing.
	 */
	protected final static int XML_SIGNING = 8;

	/**
	 * Transaction code for an unknown transaction.
	 */
	protected final static int UNKNOWN_TRANSACTION = 7;

	/**
	 * Transaction code for SSL server authentication.
	 */
	protected final static int SSL_SERVER_AUTHENTICATION = 6;
    
	/**
	 * Transaction code for SSL mutual authentication.
	 */
	protected final static int SSL_MUTUAL_AUTHENTICATION = 5;

	/**
	 * Transaction code for PKCS#7 decryption.
	 */
	protected final static int PKCS7_DECRYPTION = 4;

	/**
	 * Transaction code for PKCS#7 encryption.
	 */
	protected final static int PKCS7_ENCRYPTION = 3;
    
	/**
	 * Transaction code for PKCS#7 verification.
	 */
	protected final static int PKCS7_VERIFICATION = 2;

	/**
	 * Transaction code for PKCS#7 signing.
	 */
	protected final static int PKCS7_SIGNING = 1;

	/**
	 * Transaction code for login.
	 */
    protected final static int LOGIN = 0;


    /**
     * Triggers the observation process.
     */
    public void trigger(int which)
	{
		super.setChanged();
		super.notifyObservers(new Integer(which));
    }

    /**
     * Method to observe.
     * @return SMIMECounter the observable object.
     */
	public static SMIMECounter getInstance() {
	  if(instance == null) {	    
    	    instance = new SMIMECounter();
	  }
      return instance;
    }
    
	protected SMIMECounter()
    {}
}
