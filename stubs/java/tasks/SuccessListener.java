// Stand-in for Google Play services' task success listener (OnSuccessListener).
package tasks;

public interface SuccessListener {
    void onSuccess(Object result);
}
