// Stand-in for Firebase measurement's service: its logger, app id and the handler delayed tasks run on.
package measurement;

import android.os.Handler;
import android.os.Looper;

public class MeasurementService {
    public final MeasurementLogger logger = new MeasurementLogger();
    public final Handler handler = new Handler(Looper.getMainLooper());
    private final AppIdentity identity;

    public MeasurementService(String appId) {
        identity = new AppIdentity(appId);
    }

    public static void checkInitialized(MeasurementLogger logger) {
        if (logger == null) {
            throw new IllegalStateException("Component not created");
        }
    }

    public AppIdentity idProvider() {
        return identity;
    }

    public static final class AppIdentity {
        private final String appId;

        AppIdentity(String appId) {
            this.appId = appId;
        }

        public String getAppId() {
            return appId;
        }
    }
}
