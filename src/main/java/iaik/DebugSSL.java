package iaik;

/**
 *  SSL specific debug settings.
 */
public class DebugSSL {

    /**
     *  Debug mode.
     */
    public final static boolean mode = false;



    /**
     * Static final booleans are inlined into callers, so changing any flag here needs callers
     * recompiled.
     */
    public final static boolean COMMERCIAL_VERSION = true;



    /**
     *  ssl 2 interoperability enabled?
     */
    public final static boolean SSL2 = true;



    /**
     *  Interoperability with OpenSSL version handling enabled?
     */
    public final static boolean BUG_OPENSSL_VERSION = true;



    /**
     *  Interoperability with older Netscape version 2 browsers enabled?
     */
    public final static boolean BUG_NETSCAPE_V2 = true;



    /**
     *  Only exportable cipher suites?
     */
    public final static boolean EXPORTABLE_ONLY = false;



    /**
     * The private constructor prevents instances, since this class only holds constants.
     */
    private DebugSSL() { }

}
