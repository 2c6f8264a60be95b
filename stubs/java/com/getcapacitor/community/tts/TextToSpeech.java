// Stand-in for the Capacitor community text-to-speech plugin: the order it lists voices in, by name.
package com.getcapacitor.community.tts;

import android.speech.tts.Voice;

public final class TextToSpeech {
  private TextToSpeech() {}

  public static int a(Voice x, Voice y) { return x.getName().compareTo(y.getName()); }
}
