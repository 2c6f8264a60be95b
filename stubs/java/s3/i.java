// Stand-in for Play Integrity's IntegrityTokenRequest: the nonce and the Cloud project number.
package s3;

public final class i {
    public final String a;
    public final long b;

    public i(String nonce, long cloudProjectNumber) {
        this.a = nonce;
        this.b = cloudProjectNumber;
    }
}
