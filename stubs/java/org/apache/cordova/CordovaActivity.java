// Stand-in for Cordova's CordovaActivity: the activity whose content view the holder attaches to.
package org.apache.cordova;

import android.app.Activity;

public class CordovaActivity extends Activity {
}
