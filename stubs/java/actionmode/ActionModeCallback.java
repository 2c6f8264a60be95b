// Stand-in for AppCompat's ActionMode.Callback: the four calls of an action mode's life.
package actionmode;

import android.view.Menu;
import android.view.MenuItem;

public interface ActionModeCallback {
    boolean onCreateActionMode(SupportActionMode mode, Menu menu);

    boolean onPrepareActionMode(SupportActionMode mode, Menu menu);

    boolean onActionItemClicked(SupportActionMode mode, MenuItem item);

    void onDestroyActionMode(SupportActionMode mode);
}
