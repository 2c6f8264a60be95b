package cm.drivo.pro;

import android.app.Application;

// Démarre les SDK au lancement du process ; start() ne fait rien sans
// consentement accordé et est idempotent.
public class DrivoApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    // Adapters are restored from the persisted consent and config on every process start.
    DrivoAds.start(this);
  }
}
