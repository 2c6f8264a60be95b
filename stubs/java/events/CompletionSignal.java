// Stand-in for Play services' "on done" callback.
package events;

public interface CompletionSignal {
    void onDone();
}
