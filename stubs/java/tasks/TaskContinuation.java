// Stand-in for Play services' Continuation: the next task, made from a finished one.
package tasks;

import android.os.Bundle;

public interface TaskContinuation {
    PendingTask<Bundle> then(PendingTask<Bundle> task) throws Exception;
}
