// Stand-in for the third-party library's PKCS#12 KeyBag (also standing for a shrouded key bag).
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;

import java.security.PrivateKey;

public class KeyBag extends SafeBag {

    private final PrivateKey privateKey;
    private final boolean shrouded;

    public KeyBag(PrivateKey privateKey) {
        this(privateKey, true);
    }

    KeyBag(PrivateKey privateKey, boolean shrouded) {
        this.privateKey = privateKey;
        this.shrouded = shrouded;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public ObjectID getBagType() {
        return shrouded ? ObjectID.pkcs12_pkcs8ShroudedKeyBag : ObjectID.pkcs12_keyBag;
    }
}
