// Stand-in for Play services' rpc executors: inline runs the task on the calling thread.
package rpc;

import java.util.concurrent.Executor;

public final class RpcExecutors {
    public static final Executor inline = Runnable::run;

    private RpcExecutors() {
    }
}
