// Stand-in for the third-party library's PKCS#12 AuthenticatedSafe: one content of the file with
// its bags.
package iaik.pkcs.pkcs12;

public class AuthenticatedSafe {

    private final SafeBag[] safeBags;

    AuthenticatedSafe(SafeBag[] safeBags) {
        this.safeBags = safeBags;
    }

    public SafeBag[] getSafeBags() {
        return safeBags;
    }
}
