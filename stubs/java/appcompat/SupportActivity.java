// Stand-in for AppCompat's AppCompatCallback: told when a support action mode ends.
package appcompat;

import actionmode.SupportActionMode;

public interface SupportActivity {
    void onSupportActionModeFinished(SupportActionMode mode);
}
