// Stand-in for Play Integrity's IntegrityTokenResponse under the name the plugin's listener uses (one type with s3.b_2).
package integrity;

public abstract class IntegrityResponse extends s3.b_2 {
}
