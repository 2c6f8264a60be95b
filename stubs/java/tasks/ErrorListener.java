// Stand-in for Google Play services' task failure listener (OnFailureListener).
package tasks;

public interface ErrorListener {
    void onError(Exception exception);
}
