// Stand-in for Play services' OnCompleteListener.
package tasks;

import android.os.Bundle;

public interface CompletionListener {
    void onComplete(PendingTask<Bundle> task);
}
