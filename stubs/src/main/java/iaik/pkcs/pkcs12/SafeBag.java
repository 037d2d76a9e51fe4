// Stand-in for the third-party library's PKCS#12 SafeBag: a bag with its type, local key id and
// friendly name.
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;

public abstract class SafeBag {

    private byte[] localKeyID;
    private String friendlyName;

    public abstract ObjectID getBagType();

    public void setLocalKeyID(byte[] localKeyID) {
        this.localKeyID = localKeyID;
    }

    public byte[] getLocalKeyID() {
        return localKeyID;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
