// Stand-in for Play Integrity's IntegrityTokenResponse.
package s3;

public abstract class b_2 {
}
