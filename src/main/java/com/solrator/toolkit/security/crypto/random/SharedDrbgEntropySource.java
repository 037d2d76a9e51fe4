/*
 * Hands out entropy from one DRBGusingSHA512 that every instance shares, created once when the
 * class loads.
 */
package com.solrator.toolkit.security.crypto.random;

class SharedDrbgEntropySource implements EntropySource
{
    private static DRBGusingSHA512 sharedGenerator = new DRBGusingSHA512(DRBGusingSHA512.SECURITY_STRENGTH, false, null, new SeedGenerator());

// javadoc inherited
    public byte[] getEntropy(int amount)
    {
        // Requests for more than SECURITY_STRENGTH bytes are refused before the generator is
        // touched.
        if (amount > DRBGusingSHA512.SECURITY_STRENGTH)
            throw new SecurityException("Not enough entropy available");
        byte[] result;
        // Locks the shared generator so concurrent callers do not interleave its state; a nonzero
        // status from generateOutput means failure.
        synchronized (sharedGenerator)
        {
            result = new byte[amount];
            if (sharedGenerator.generateOutput(result, amount, false, null, null) != 0)
                throw new SecurityException("The DRBG could not generate any entropy");
        }
        return result;
    }
}
