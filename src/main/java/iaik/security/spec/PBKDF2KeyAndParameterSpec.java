/*
 * Holds the inputs of a PBKDF2 key derivation (password, salt, iteration count, derived key length
 * in bytes and the HMAC algorithm used as pseudo-random function) and converts them to and from an
 * ASN.1 parameter SEQUENCE. Four constructors fill these fields: from defaults, from explicit
 * values with lower limits, from a decoded parameter SEQUENCE plus a fallback key length, or from
 * a JCE PBEKeySpec plus an HMAC name. Every constructor first passes the password through
 * setPassword, which rejects null. decode and toASN1Object share one component order: salt,
 * iteration count, optional key length, algorithm identifier.
 */
package iaik.security.spec;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.spec.PBEKeySpec;

public class PBKDF2KeyAndParameterSpec extends PBEKeyAndParameterSpec implements ASN1Type
{
    /**
     * Kept when no algorithm is given; decode replaces it with HMAC-SHA1 when the parameters name
     * none.
     */
    private AlgorithmID kdfAlgorithm = AlgorithmID.MacAlgs.id_hmacWithSHA256;
    private SecureStringBuffer securePassword;
    public static final int DEFAULT_ITERATION_COUNT = 1000;
    public static final int MIN_ITERATION_COUNT     = 1;
    public static final int DEFAULT_KEY_LENGTH      = 32;
    public static final int MIN_KEY_LENGTH          = 4;
    public static final int DEFAULT_SALT_LENGTH     = 16;

    public PBKDF2KeyAndParameterSpec(SecureStringBuffer password)
    {
        this.setPassword(password);
        // Yields a random 16-byte salt, 1000 iterations and a 32-byte derived key.
        this.salt = this.generateSalt(DEFAULT_SALT_LENGTH);
        this.iterationCount = DEFAULT_ITERATION_COUNT;
        this.derivedKeyLength = DEFAULT_KEY_LENGTH;
        this.kdfAlgorithm = AlgorithmID.MacAlgs.id_hmacWithSHA256;
    }

    public PBKDF2KeyAndParameterSpec(SecureStringBuffer password, byte[] initSalt, int iterations, int keyLen,
            AlgorithmID algId)
    {
        this.setPassword(password);
        if (initSalt != null)
        {
            this.salt = initSalt;
        }
        else
        {
            this.salt = this.generateSalt(DEFAULT_SALT_LENGTH);
        }
        try
        {
            // A count of 0 or less becomes 1, while 5000 stays 5000.
            if (iterations >= MIN_ITERATION_COUNT)
            {
                this.iterationCount = iterations;
            }
            else
            {
                this.iterationCount = MIN_ITERATION_COUNT;
            }
        }
        catch (IllegalArgumentException iae)
        {
            throw iae;
        }
        try
        {
            // Every value up to 4 ends as 4, e.g. keyLen 0 gives 4, while keyLen 16 stays 16.
            if (keyLen > MIN_KEY_LENGTH)
            {
                this.derivedKeyLength = keyLen;
            }
            else
            {
                this.derivedKeyLength = MIN_KEY_LENGTH;
            }
        }
        catch (IllegalArgumentException iae)
        {
            throw iae;
        }
        try
        {
            // A null algId keeps the HMAC-SHA256 default from the field initializer.
            if (algId != null)
            {
                this.kdfAlgorithm = algId;
            }
        }
        catch (IllegalArgumentException iae)
        {
            throw iae;
        }
    }

    public PBKDF2KeyAndParameterSpec(ASN1Object pbkdf2Params, SecureStringBuffer password, int derivedKeyLen) throws CodingException
    {
        this.setPassword(password);
        this.decode(pbkdf2Params);
        // decode leaves -1 when the parameters carry no key length; the caller's value fills it
        // only if it is at least 4, otherwise 32 is used, so a missing length with derivedKeyLen 2
        // ends as 32.
        if (this.derivedKeyLength == -1 && derivedKeyLen >= MIN_KEY_LENGTH)
        {
            this.setDerivedKeyLength(derivedKeyLen);
        }
        if (this.derivedKeyLength == -1)
        {
            this.setDerivedKeyLength(DEFAULT_KEY_LENGTH);
        }
    }

    /**
     * Salt and iteration count are copied from the spec unchanged, and its key length in bits
     * becomes bytes, without the minimums the other constructors apply. The salt is null if the
     * spec has none.
     */
    public PBKDF2KeyAndParameterSpec(PBEKeySpec ks, String algorithm)
    {
        this.setPassword(new SecureStringBuffer(ks.getPassword()));
        this.salt = ks.getSalt();
        this.iterationCount = ks.getIterationCount();
        this.derivedKeyLength = ks.getKeyLength() / 8;
        // Names are matched ignoring case; an unknown name such as HmacMD5 throws
        // IllegalArgumentException after the other fields were set, so no object results.
        if (algorithm.equalsIgnoreCase("HmacSHA1"))
        {
            this.kdfAlgorithm = new AlgorithmID(ObjectID.Algorithms.id_hmacWithSHA1);
        }
        else
        {
            try
            {
                if (algorithm.equalsIgnoreCase("HmacSHA224"))
                {
                    this.kdfAlgorithm = new AlgorithmID(ObjectID.Algorithms.id_hmacWithSHA224);
                    return;
                }
            }
            catch (IllegalArgumentException iae)
            {
                throw iae;
            }
            try
            {
                if (algorithm.equalsIgnoreCase("HmacSHA256"))
                {
                    this.kdfAlgorithm = new AlgorithmID(ObjectID.Algorithms.id_hmacWithSHA256);
                    return;
                }
            }
            catch (IllegalArgumentException iae)
            {
                throw iae;
            }
            try
            {
                if (algorithm.equalsIgnoreCase("HmacSHA384"))
                {
                    this.kdfAlgorithm = new AlgorithmID(ObjectID.Algorithms.id_hmacWithSHA384);
                    return;
                }
            }
            catch (IllegalArgumentException iae)
            {
                throw iae;
            }
            try
            {
                if (algorithm.equalsIgnoreCase("HmacSHA512"))
                {
                    this.kdfAlgorithm = new AlgorithmID(ObjectID.Algorithms.id_hmacWithSHA512);
                    return;
                }
            }
            catch (IllegalArgumentException iae)
            {
                throw iae;
            }
            throw new IllegalArgumentException("Unsupported pseudo-random function.");
        }
    }

    /**
     * Draws the salt from the provider's default SecureRandom; the array is 16 bytes long on every
     * call.
     */
    byte[] generateSalt(int length)
    {
        SecureRandom rand = Entrust.getDefaultSecureRandomInstance();
        byte[] salt = new byte[16];
        rand.nextBytes(salt);
        return salt;
    }

    public AlgorithmID getKDF()
    {
        return this.kdfAlgorithm;
    }

    @Override
    public void decode(ASN1Object asn) throws CodingException
    {
        // Component 0 is read as the salt bytes and component 1 as the iteration count, narrowed
        // to int by intValue.
        this.salt = (byte[]) asn.getComponentAt(0).getValue();
        this.iterationCount = ((BigInteger) asn.getComponentAt(1).getValue()).intValue();
        this.derivedKeyLength = -1;
        int algIdIndex = 2;
        this.kdfAlgorithm = AlgorithmID.MacAlgs.id_hmacWithSHA1;
        if (asn.countComponents() > algIdIndex)
        {
            try
            {
                // The optional key length sits at index 2; if that component is not an INTEGER the
                // cast fails, the exception is swallowed and index 2 is read as the algorithm
                // identifier instead. For example, salt, count, AlgorithmIdentifier leaves the key
                // length at -1 and takes the OID from the third component's first element.
                this.derivedKeyLength = ((BigInteger) asn.getComponentAt(algIdIndex).getValue()).intValue();
                ++algIdIndex;
            }
            catch (Exception e)
            {
                // the key length is optional
            }
            if (asn.countComponents() > algIdIndex)
            {
                ASN1Object algIdASN = asn.getComponentAt(algIdIndex);
                this.kdfAlgorithm = new AlgorithmID((ObjectID) algIdASN.getComponentAt(0));
            }
        }
    }

    void setPassword(SecureStringBuffer password)
    {
        try
        {
            if (password == null)
            {
                throw new IllegalArgumentException("The Password cannot be null for key derivation to operate correctly");
            }
        }
        catch (IllegalArgumentException iae)
        {
            throw iae;
        }
        // The buffer itself is kept, so later changes by the caller show through getPassword and
        // getSecurePassword.
        this.securePassword = password;
    }

    @Override
    public byte[] getPassword()
    {
        // A new byte array is built from the buffer on each call.
        return this.securePassword.toByteArray();
    }

    public SecureStringBuffer getSecurePassword()
    {
        return this.securePassword;
    }

    void setDerivedKeyLength(int length)
    {
        // No lower limit is checked here, unlike in the explicit-value constructor.
        this.derivedKeyLength = length;
    }

    @Override
    public ASN1Object toASN1Object()
    {
        // Components are written in the order decode reads them. The key length is always
        // included, and a null algorithm is written as HMAC-SHA1, the same default decode assumes.
        SEQUENCE pbkdf2Params = new SEQUENCE();
        try
        {
            pbkdf2Params.addComponent(new OCTET_STRING(this.getSalt()));
            pbkdf2Params.addComponent(new INTEGER(BigInteger.valueOf(this.getIterationCount())));
            pbkdf2Params.addComponent(new INTEGER(BigInteger.valueOf(this.getDerivedKeyLength())));
            if (this.kdfAlgorithm == null)
            {
                pbkdf2Params.addComponent(AlgorithmID.MacAlgs.id_hmacWithSHA1.toASN1Object());
                return pbkdf2Params;
            }
        }
        catch (IllegalArgumentException iae)
        {
            throw iae;
        }
        pbkdf2Params.addComponent(this.kdfAlgorithm.toASN1Object());
        return pbkdf2Params;
    }
}
