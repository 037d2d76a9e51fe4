/*
 * Holds compile-time constant flags; the private constructor blocks instances of the class.
 */
package iaik;

/**
 *  Debug flags.
 */

public class Debug {

    /**
     *  Debug mode.
     */
    public final static boolean mode = false;



    public final static boolean COMMERCIAL_VERSION = true;



    private Debug() { }

}
