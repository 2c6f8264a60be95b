// Stand-in for Play services' Rpc client: sends a request bundle through its transport and gives the reply as a task.
package rpc;

import android.os.Bundle;

import java.util.function.Function;

import tasks.PendingTask;

public class RpcClient {
    public Function<Bundle, Bundle> transport;

    public PendingTask<Bundle> send(Bundle request) {
        try {
            return PendingTask.of(transport.apply(request), null);
        } catch (RuntimeException e) {
            return PendingTask.of(null, e);
        }
    }
}
