package cm.drivo.secure;
import android.location.LocationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ZzDebugTest {
    @Test public void dbg() {
        long now0 = System.currentTimeMillis();
        Integrity.lastMockAt = now0 - 10 * 60_000L - 1;
        System.out.println("DBG3 cc=" + androidx.core.content.ContextCompat.checkSelfPermission(RuntimeEnvironment.getApplication(), "android.permission.ACCESS_FINE_LOCATION") + " uid=" + android.os.Process.myUid() + " appuid=" + RuntimeEnvironment.getApplication().getApplicationInfo().uid);
        android.location.Location fx = new android.location.Location("gps"); fx.setMock(true); DrivoSecurePlugin.noteFix(fx);
        System.out.println("DBG4 appnow=" + Integrity.lastMockAt + " sc=" + android.os.SystemClock.currentThreadTimeMillis() + " up=" + android.os.SystemClock.uptimeMillis());
        Integrity.lastMockAt = now0 - 10 * 60_000L - 1;
        System.out.println("DBG2 now0=" + now0 + " last=" + Integrity.lastMockAt + " now=" + System.currentTimeMillis() + " r=" + Integrity.lastFixMock(RuntimeEnvironment.getApplication()));
        android.app.Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = app.getSystemService(LocationManager.class);
        System.out.println("DBG now=" + System.currentTimeMillis() + " app=" + app.getClass() + " fine=" + app.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") + " providers=" + lm.getProviders(true));
        for (String p : lm.getProviders(true)) { android.location.Location l = lm.getLastKnownLocation(p); System.out.println("DBG " + p + " " + l + " mock=" + (l != null && l.isMock())); }
    }
}
