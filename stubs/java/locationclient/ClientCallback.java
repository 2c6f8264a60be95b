// Stand-in for a Play services client callback: reads (and would replace) the value it holds.
package locationclient;

import androidx.emoji2.text.g_2;

public interface ClientCallback {
    g_2 current();

    void update(g_2 value);
}
