// Stand-in for Firebase measurement's trigger URI waiting for registration.
package measurement;

public final class PendingTrigger {
    public final String uri;

    public PendingTrigger(String uri) {
        this.uri = uri;
    }
}
