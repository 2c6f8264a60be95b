// Stand-in for the phone's microphone: MediaRecorder on the Robolectric device "records" silence at the set bit rate into its output file.
package cm.drivo.device;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MicShadow extends ShadowMediaRecorder {
  private long since;

  /** Opens the output file, empty until stop. */
  @Implementation
  @Override
  protected void start() {
    super.start();
    write(0);
    since = SystemClock.uptimeMillis();
  }

  /** Writes what was heard since start: as many bytes as the bit rate gives for that time. */
  @Implementation
  @Override
  protected void stop() {
    super.stop();
    write((int) ((SystemClock.uptimeMillis() - since) * getAudioEncodingBitRate() / 8000));
  }

  private void write(int bytes) {
    try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
      out.write(new byte[bytes]);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
