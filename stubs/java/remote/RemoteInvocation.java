// Stand-in for Play services' RemoteCall: the call made on a connected client.
package remote;

public interface RemoteInvocation {
    void accept(Object client, Object source) throws Exception;
}
