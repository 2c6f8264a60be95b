/*
 * Robolectric tests for SafetyRecorder and SafetyRecorderService, which record the microphone in
 * segments, upload each finished segment and remove it from the phone. A local ApiServer that
 * accepts the token tok stores uploads in a temp folder, and stored() gives the path of each
 * upload there. Each test starts its own Phone, because some tests must first write leftover
 * segments into the service's base directory. Calls go out through phone.play, and next() reads
 * answers and events in print order. The wait and settle actions advance time and let background
 * work run. tearDown requires that the service has stopped by itself.
 */
package cm.drivo.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import cm.drivo.device.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SafetyRecorderTest {
    private File folder;
    private ApiServer server;
    private String url;
    private Phone phone;
    /**
     * Index of the first printed line next() has not yet moved past; it only grows.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("drivo-server").toFile();
        server = new ApiServer(0, "tok", folder);
        url = "http://localhost:" + server.port() + "/";
    }

    @After
    public void tearDown() throws Exception {
        // every test ends with the service stopped by itself and nothing left to send
        for (int i = 0; i < 100 && phone.service(SafetyRecorderService.class) != null; i++) settle(null, 50);
        assertNull(phone.service(SafetyRecorderService.class));
        settle(null, 200);
        server.stop();
    }

    private void settle(String until, long ms) throws Exception {
        // until names a reply or event to wait for (null for none), with ms as the limit.
        phone.device("settle", new JSONObject().put("until", until).put("ms", ms));
    }

    /** The next printed line with this reply or event, waiting for it if needed. */
    private JSONObject next(String name) throws Exception {
        // Two rounds: scan the lines printed so far, then settle for up to 8 s on the name and
        // scan once more before failing.
        for (int round = 0; round < 2; round++) {
            // Scanning under the list's own lock keeps appends from changing it during the loop.
            synchronized (phone.out) {
                for (int i = seen; i < phone.out.size(); i++) {
                    JSONObject l = phone.out.get(i);
                    // A line matches by its event name or, if it has none, by its reply name. seen
                    // moves past the match, so earlier lines with other names can no longer be
                    // matched: callers must ask for lines in print order.
                    if (name.equals(l.optString("event", l.optString("reply")))) {
                        seen = i + 1;
                        // Lines that carry data yield only the data; other lines yield the whole
                        // line.
                        return l.has("data") ? l.getJSONObject("data") : l;
                    }
                }
            }
            settle(name, 8000);
        }
        throw new AssertionError("no " + name + " in " + phone.out);
    }

    private void wait(int ms) throws Exception {
        phone.device("wait", new JSONObject().put("ms", ms));
    }

    private JSONObject start(long id, String token, int chunkSeconds, int maxSeconds) throws Exception {
        // The mic is granted first, so the start resolves without the permission prompt shown in
        // the first test.
        phone.device("grant", new JSONObject().put("permissions", new JSONArray().put(Manifest.permission.RECORD_AUDIO)));
        phone.play(call("start", new JSONObject().put("recordingId", id).put("server", url).put("token", token)
                .put("chunkSeconds", chunkSeconds).put("maxSeconds", maxSeconds)));
        return next("SafetyRecorder.start").getJSONObject("resolve");
    }

    private static String call(String method, JSONObject options) throws Exception {
        return new JSONObject().put("call", "SafetyRecorder." + method).put("options", options).toString();
    }

    private File stored(long id, int seq) {
        // The server names stored segments by plain seq, unlike the zero-padded file names on the
        // phone.
        return new File(folder, "safety-recordings/" + id + "/" + seq + ".m4a");
    }

    private static File leftover(long id, String port, int... seqs) throws Exception {
        // Writes a recording folder with meta.json and finished segments in the layout the service
        // keeps under its base directory.
        File dir = new File(SafetyRecorderService.baseDir(RuntimeEnvironment.getApplication()), String.valueOf(id));
        dir.mkdirs();
        Files.writeString(new File(dir, "meta.json").toPath(), new JSONObject().put("server", "http://localhost:" + port)
                .put("headers", new JSONObject().put("Authorization", "Bearer tok")).toString());
        // Each segment is 100 + seq bytes long, so a stored size tells which file was sent; seq 3
        // gives 103.
        for (int seq : seqs) Files.write(new File(dir, String.format("%05d.m4a", seq)).toPath(), new byte[100 + seq]);
        return dir;
    }

    @Test
    public void startAsksForTheMicRecordsUploadsAndStops() throws Exception {
        phone = Phone.start();
        // Without a recordingId the start is refused with code invalid.
        phone.play(call("start", new JSONObject().put("server", url)));
        assertEquals("invalid", next("SafetyRecorder.start").getString("code"));

        JSONObject options = new JSONObject().put("recordingId", 7).put("orderId", 3).put("server", url)
                .put("token", "tok").put("chunkSeconds", 10);
        phone.play(call("start", options));
        // Without a grant the call prompts for the mic; the answer action denies it, which gives
        // mic_denied.
        phone.device("answer", new JSONObject().put("grant", false));
        assertEquals("mic_denied", next("SafetyRecorder.start").getString("code"));

        phone.play(call("start", options));
        phone.device("answer", new JSONObject().put("grant", true));
        JSONObject started = next("SafetyRecorder.start").getJSONObject("resolve");
        assertTrue(started.getBoolean("recording"));
        assertEquals(7, started.getLong("recordingId"));
        assertEquals(3, started.getLong("orderId"));
        // in the foreground, on the safety channel
        JSONObject notice = phone.device("notifications", new JSONObject()).get(0);
        assertEquals(4545, notice.getInt("notification"));
        assertEquals("drivo_securite", notice.getString("channel"));

        wait(10_000);
        JSONObject chunk = next("SafetyRecorder.chunk");
        assertEquals(0, chunk.getInt("seq"));
        // 10 s at 32 kbps, stored by the server as sent, and gone from the phone
        assertEquals(40_000, chunk.getLong("bytes"));
        assertEquals(40_000, stored(7, 0).length());
        assertEquals(2, phone.call("SafetyRecorder.status", new JSONObject()).getJSONObject("resolve").getInt("seq"));

        wait(4_000);
        phone.play(call("stop", new JSONObject()));
        // The stopped event is printed before the stop reply, so they are read in that order.
        assertEquals("user", next("SafetyRecorder.stopped").getString("reason"));
        JSONObject stopped = next("SafetyRecorder.stop").getJSONObject("resolve");
        assertFalse(stopped.getBoolean("recording"));
        assertEquals(7, stopped.getLong("recordingId"));
        // the last segment goes out too
        assertEquals(16_000, next("SafetyRecorder.chunk").getLong("bytes"));
        assertEquals(16_000, stored(7, 1).length());
    }

    @Test
    public void segmentsRotateEveryTenSecondsAtLeastAndStopAtTheMaximumOnce() throws Exception {
        phone = Phone.start();
        // 5 s is raised to 10 s and 30 s to 60 s
        start(9, "tok", 5, 30);
        // The service keeps each recording in a folder named by its id under baseDir.
        File dir = new File(SafetyRecorderService.baseDir(phone.app), "9");
        wait(5_000);
        // A segment still being written carries a .part suffix next to meta.json.
        assertEquals("[00000.m4a.part, meta.json]", sorted(dir));
        wait(5_000);
        assertEquals(40_000, next("SafetyRecorder.chunk").getLong("bytes"));
        // At the 10 s rotation segment 0 was uploaded and removed, and segment 1 is now being
        // written.
        assertEquals("[00001.m4a.part, meta.json]", sorted(dir));

        // Four 10 s steps bring the recording to 50 s, still under the 60 s maximum.
        for (int s = 20; s <= 50; s += 10) wait(10_000);
        assertTrue(phone.call("SafetyRecorder.status", new JSONObject()).getJSONObject("resolve").getBoolean("recording"));
        wait(10_000);
        // The step to 60 s reaches the maximum and stops the recording with reason max.
        assertEquals("max", next("SafetyRecorder.stopped").getString("reason"));
        // A user stop after the maximum still resolves, and the count below checks that it adds no
        // second stopped event.
        phone.play(call("stop", new JSONObject()));
        assertFalse(next("SafetyRecorder.stop").getJSONObject("resolve").getBoolean("recording"));
        settle(null, 300);
        int stops = 0;
        for (JSONObject l : phone.out) if ("SafetyRecorder.stopped".equals(l.optString("event"))) stops++;
        assertEquals(1, stops);
    }

    @Test
    public void aStartForAnotherRecordingRotatesOnItsOwnChunkAndMaximum() throws Exception {
        phone = Phone.start();
        start(51, "tok", 10, 60);
        wait(5_000);
        // 52 starts 5 s after 51, while 51 is still recording.
        start(52, "tok", 30, 7200);
        // 51's next rotation was due now; the recorder's thread gets the time to run it
        wait(5_000);
        settle(null, 200);
        wait(25_000);
        JSONObject chunk;
        // Chunks of 51 are skipped; the first chunk of 52 comes 30 s after its start: 30 s × 4 000
        // bytes/s = 120 000 bytes.
        do chunk = next("SafetyRecorder.chunk"); while (chunk.getLong("recordingId") != 52);
        assertEquals(0, chunk.getInt("seq"));
        assertEquals(120_000, chunk.getLong("bytes"));
        // past 51's maximum, 52 still records until the user stops it
        wait(25_000);
        settle(null, 200);
        // About 60 s have now passed since 51 started; the first stopped event after 52's chunk
        // must be 52's own user stop.
        phone.play(call("stop", new JSONObject()));
        JSONObject stopped = next("SafetyRecorder.stopped");
        assertEquals(52, stopped.getLong("recordingId"));
        assertEquals("user", stopped.getString("reason"));
    }

    private static String sorted(File dir) {
        // Sorted so the listing compares the same whatever order File.list returns.
        List<String> names = new ArrayList<>(List.of(dir.list()));
        names.sort(null);
        return names.toString();
    }

    @Test
    public void serverConflictStopsTheRunningRecording() throws Exception {
        // Listing 8 in the server folder's closed file makes the server refuse recording 8 with
        // 409, as the asserts below expect.
        Files.writeString(new File(folder, "closed").toPath(), "8\n");
        phone = Phone.start();
        start(8, "tok", 10, 60);
        // The first rotation at 10 s leads to the refused upload.
        wait(10_000);
        JSONObject error = next("SafetyRecorder.error");
        assertEquals("rejected", error.getString("code"));
        assertEquals(409, error.getInt("status"));
        assertEquals("server", next("SafetyRecorder.stopped").getString("reason"));
        // The refused segment is not stored on the server.
        assertFalse(stored(8, 0).exists());
    }

    @Test
    public void leftSegmentsGoOutOnLoadLowestRecordingFirstAndRejectedOnesAreDropped() throws Exception {
        String port = String.valueOf(server.port());
        // The leftovers are written before Phone.start, so the service sends them on load without
        // any start call.
        leftover(10, port, 0);
        File nine = leftover(9, port, 3, 2);
        // a segment still being written is not sent
        Files.write(new File(nine, "00004.m4a.part").toPath(), new byte[100]);
        File bad = leftover(11, port, 0);
        // Recording 11's meta is rewritten without headers, so its upload carries no token.
        Files.writeString(new File(bad, "meta.json").toPath(), new JSONObject().put("server", url).toString());

        phone = Phone.start();
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            JSONObject chunk = next("SafetyRecorder.chunk");
            sent.add(chunk.getLong("recordingId") + "/" + chunk.getInt("seq"));
        }
        // The order is lowest recording first, then lowest seq, even though 9's files were written
        // with 3 before 2.
        assertEquals("[9/2, 9/3, 10/0]", sent.toString());
        assertEquals(103, stored(9, 3).length());
        // no token: refused for good, and deleted
        JSONObject error = next("SafetyRecorder.error");
        assertEquals("rejected", error.getString("code"));
        assertEquals(401, error.getInt("status"));
        assertEquals(11, error.getLong("recordingId"));
        assertFalse(stored(9, 4).exists());
    }

    @Test
    public void networkFailureKeepsTheSegmentAndRetries() throws Exception {
        int port = server.port();
        // Stopping the server first makes the leftover's upload fail at the network level.
        server.stop();
        leftover(5, String.valueOf(port), 0);
        phone = Phone.start();
        JSONObject error = next("SafetyRecorder.error");
        assertEquals("network", error.getString("code"));
        // The failed segment is kept and counted as pending.
        assertEquals(1, error.getInt("pending"));

        // Restarting on the same port lets the retry reach the server; the chunk that follows
        // leaves nothing pending.
        server = new ApiServer(port, "tok", folder);
        assertEquals(0, next("SafetyRecorder.chunk").getInt("pending"));
        assertEquals(100, stored(5, 0).length());
    }
}
