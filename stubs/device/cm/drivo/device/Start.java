// The start command: the app on the Robolectric device, playing a file of JSON lines (-Dscript=FILE); with
// -Dphone=DIR, the phone's storage and keys are kept in DIR from one run to the next.
package cm.drivo.device;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class Start {
    @Test
    public void play() throws Exception {
        Path kept = System.getProperty("phone") == null ? null : Paths.get(System.getProperty("phone"));
        if (kept != null) Phone.restore(kept);
        Phone phone = Phone.start(line -> System.out.println(line));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (!line.isBlank()) phone.play(line);
        }
        if (kept != null) phone.keep(kept);
    }
}
