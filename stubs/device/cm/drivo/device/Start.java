// The start command: the app on the Robolectric device, playing a file of JSON lines (-Dscript=FILE).
package cm.drivo.device;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void play() throws Exception {
        Phone phone = Phone.start(line -> System.out.println(line));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (!line.isBlank()) phone.play(line);
        }
    }
}
