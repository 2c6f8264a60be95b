// Stand-in for Play Integrity's token response: the token it carries.
package s3;

public final class j_2 extends integrity.IntegrityResponse {
    public final String a;

    public j_2(String token) {
        this.a = token;
    }
}
