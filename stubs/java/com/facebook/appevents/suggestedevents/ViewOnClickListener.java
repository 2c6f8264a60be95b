// Stand-in for the Facebook SDK's suggested-events click listener: logs the click it is handed.
package com.facebook.appevents.suggestedevents;

import android.util.Log;

import org.json.JSONObject;

public final class ViewOnClickListener {
  // A click on a watched view: its features, its text and its path.
  public static void a(JSONObject viewData, String buttonText, ViewOnClickListener listener, String pathId) {
    Log.i("FacebookSdk", "click " + pathId + " \"" + buttonText + "\" " + viewData);
  }
}
