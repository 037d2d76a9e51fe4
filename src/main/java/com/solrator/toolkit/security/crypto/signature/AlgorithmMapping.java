/*
 * Holds, for each signature algorithm, three implementation class names (default, PKCS #11 and
 * CAPI) and picks one by key type. The static initializer loads three key classes through
 * privileged actions. A failed load leaves that field null, so that key family never matches and
 * its keys fall through to the default. resolveAlgName checks PKCS #11 first, then CAPI or the
 * CAPI dummy key, and throws InvalidKeyException when the mapping holds null for the matched
 * family.
 */
package com.solrator.toolkit.security.crypto.signature;

final class AlgorithmMapping {
    /**
     * A null entry means the backend is not supported; md2 has no CAPI name, and pss has neither a
     * PKCS #11 nor a CAPI name.
     */
    static final AlgorithmMapping md2     = new AlgorithmMapping("com.solrator.toolkit.security.crypto.rsa.l", "com.solrator.toolkit.security.crypto.rsa.l", null);
    static final AlgorithmMapping md5     = new AlgorithmMapping("com.solrator.toolkit.security.crypto.rsa.m", "com.solrator.toolkit.security.crypto.rsa.m", "com.solrator.toolkit.security.crypto.rsa.h");
    static final AlgorithmMapping pss     = new AlgorithmMapping("com.solrator.toolkit.security.crypto.rsa.s", null,             null);
    static final AlgorithmMapping sha1    = new AlgorithmMapping("com.solrator.toolkit.security.crypto.rsa.n", "com.solrator.toolkit.security.crypto.rsa.n", "com.solrator.toolkit.security.crypto.rsa.i");
    static final AlgorithmMapping sha256  = new AlgorithmMapping("com.solrator.toolkit.security.crypto.rsa.o", "com.solrator.toolkit.security.crypto.rsa.o", null);
    static final AlgorithmMapping sha384  = new AlgorithmMapping("com.solrator.toolkit.security.crypto.rsa.p", "com.solrator.toolkit.security.crypto.rsa.p", null);
    static final AlgorithmMapping sha512  = new AlgorithmMapping("com.solrator.toolkit.security.crypto.rsa.q", "com.solrator.toolkit.security.crypto.rsa.q", null);
    static final AlgorithmMapping ssl     = new AlgorithmMapping("com.solrator.toolkit.security.crypto.rsa.t", "com.solrator.toolkit.security.crypto.rsa.t", "com.solrator.toolkit.security.crypto.rsa.j");

    static final Class pkcs11KeyClass;
    static final Class capiKeyClass;
    static final Class capiDummyKeyClass;
    static {
        // Each class is loaded in its own try block so that one failure does not stop the others,
        // and each finally block assigns its static final field exactly once.
        Class aClass = null;
        try {
            aClass = (Class)java.security.AccessController.doPrivileged(new TokenPrivateKeyLoader());
        } catch(Exception ex) {
            //ignore: pkcs11KeyClass will remain null
        } finally {
            pkcs11KeyClass = aClass;
        }

        aClass = null;
        try {
            aClass = (Class)java.security.AccessController.doPrivileged(new CapiPrivateKeyLoader());
        } catch(Exception ex) {
            //ignore: capiKeyClass will remain null
        } finally {
            capiKeyClass = aClass;
        }

        aClass = null;
        try {
            aClass = (Class)java.security.AccessController.doPrivileged(new CapiDummyPrivateKeyLoader());
        } catch(Exception ex) {
            //ignore: capiDummyKeyClass will remain null
        } finally {
            capiDummyKeyClass = aClass;
        }
    }

    private String defaultAlgName;
    private String pkcs11AlgName;
    private String capiAlgName;

    private AlgorithmMapping(String defaultAlgName, String pkcs11AlgName, String capiAlgName) {
        this.defaultAlgName = defaultAlgName;
        this.pkcs11AlgName  = pkcs11AlgName;
        this.capiAlgName    = capiAlgName;
    }

    /**
     * For example, sha256 with a CAPI key throws because its CAPI name is null, while the same
     * mapping with any unmatched key returns the default name.
     */
    String resolveAlgName(java.security.Key key, String jcaAlgName) throws java.security.InvalidKeyException {
        if(pkcs11KeyClass != null && pkcs11KeyClass.isInstance(key)) {
            if(pkcs11AlgName == null) throw new java.security.InvalidKeyException("The '"+jcaAlgName+"' digital signature algorithm is not supported in PKCS #11 (Cryptoki)");

            return(pkcs11AlgName);
        }

        if((capiKeyClass != null && capiKeyClass.isInstance(key)) || (capiDummyKeyClass != null && capiDummyKeyClass.isInstance(key))) {
            if(capiAlgName == null) throw new java.security.InvalidKeyException("The '"+jcaAlgName+"' digital signature algorithm is not supported in MS-CAPI");

            return(capiAlgName);
        }

        return(defaultAlgName);
    }
}
