// The phone's settings screens: once listed, only those open; any other screen is absent (ActivityNotFoundException).
package cm.drivo.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowPackageManager;

final class Screens {
    private Screens() {}

    /**
     * {"device":"screens","has":[...]}: each entry is a settings action ("android.settings.…"), or
     * an app's screen "package/activity" (its app is then installed, with a launcher entry).
     */
    static void has(Application app, JSONArray list) throws Exception {
        shadowOf(app).checkActivities(true);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (int i = 0; i < list.length(); i++) {
            String s = list.getString(i);
            int slash = s.indexOf('/');
            if (slash > 0) {
                ComponentName c = new ComponentName(s.substring(0, slash), s.substring(slash + 1));
                pm.addActivityIfNotPresent(c);
                IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                launcher.addCategory(Intent.CATEGORY_DEFAULT);
                pm.addIntentFilterForActivity(c, launcher);
            } else {
                ComponentName c = new ComponentName("com.android.settings", s);
                pm.addActivityIfNotPresent(c);
                IntentFilter plain = new IntentFilter(s);
                plain.addCategory(Intent.CATEGORY_DEFAULT);
                pm.addIntentFilterForActivity(c, plain);
                IntentFilter forPackage = new IntentFilter(s);
                forPackage.addCategory(Intent.CATEGORY_DEFAULT);
                forPackage.addDataScheme("package");
                pm.addIntentFilterForActivity(c, forPackage);
            }
        }
    }
}
