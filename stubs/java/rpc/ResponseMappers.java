// Stand-in for Play services' rpc reply mapping: a reply with "error" fails, any other passes on.
package rpc;

import android.os.Bundle;

import java.io.IOException;

import tasks.PendingTask;
import tasks.TaskContinuation;

public final class ResponseMappers {
    public static final TaskContinuation DEFAULT = task -> {
        if (!task.isSuccessful()) {
            return task;
        }
        Bundle reply = task.getResult();
        if (reply != null && reply.containsKey("error")) {
            return PendingTask.of(null, new IOException(reply.getString("error")));
        }
        return task;
    };

    private ResponseMappers() {
    }
}
