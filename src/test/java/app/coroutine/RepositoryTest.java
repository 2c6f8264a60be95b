/*
 * Calls Repository's static suspend entry points from Java inside runBlocking, passing the
 * coroutine's continuation, and run returns the value each one resumes with. All calls share one
 * repository, built on a single-thread executor and a fake sender. The sender records "METHOD
 * path" for each request and throws for an empty path, so the tests can tell which requests went
 * out at once and which waited for refresh.
 */
package app.coroutine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import data.Filter;
import data.Patch;
import data.Record;
import data.RecordList;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import net.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

public class RepositoryTest {
    /**
     * One thread for the repository's background work; it is shut down after each test so it does
     * not outlive that test.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final List<String> sent = new ArrayList<>();
    /**
     * The fake sender throws for an empty path; otherwise it records the request and answers "ok "
     * plus the path.
     */
    private final Repository repo = new Repository(io, r -> {
        if (r.path.isEmpty()) {
            throw new IllegalArgumentException("no path");
        }
        sent.add(r.method + " " + r.path);
        return "ok " + r.path;
    });

    @After
    public void stop() {
        io.shutdownNow();
    }

    /** Runs one operation in a coroutine; the value comes back boxed by its continuation. */
    private static Object run(Function2<CoroutineScope, Continuation<? super Object>, Object> op) throws Exception {
        Object boxed = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, op);
        // Every operation, whatever its result type, must come back in this same box, whose field
        // a holds the value.
        assertTrue(boxed instanceof l5.g_2);
        return ((l5.g_2) boxed).a;
    }

    @Test
    public void eachOperationResumesThroughItsContinuationWithItsFinishedValue() throws Exception {
        Record car = new Record("1", "red car");
        // create resumes with the very instance it stored. createAll resumes with the number it
        // added, 2, so count then gives 3.
        assertSame(car, run((s, c) -> Repository.create(repo, car, c)));
        RecordList more = new RecordList();
        more.add(new Record("2", "blue car"));
        more.add(new Record("3", "bike"));
        assertEquals(2, run((s, c) -> Repository.createAll(repo, more, c)));
        assertEquals(3, run((s, c) -> Repository.count(repo, c)));

        // Filter "car" matches "red car" and "blue car" but not "bike", and they come back in
        // insertion order.
        RecordList cars = (RecordList) run((s, c) -> Repository.find(repo, new Filter("car"), c));
        assertEquals(List.of("1", "2"), List.of(cars.get(0).id, cars.get(1).id));
        assertEquals("green car", ((Record) run((s, c) -> Repository.update(repo, new Patch("1", "green car"), c))).value);
        // Patching an id that does not exist resumes with null rather than failing.
        assertNull(run((s, c) -> Repository.update(repo, new Patch("9", "x"), c)));

        assertEquals("ok /now", run((s, c) -> Repository.execute(repo, new Request("GET", "/now", null), c)));
        // enqueue only queues and resumes with the queue length, 1 and then 2, so sent still holds
        // just the GET.
        assertEquals(1, run((s, c) -> Repository.enqueue(repo, new Request("POST", "/a", "1"), c)));
        assertEquals(2, run((s, c) -> Repository.enqueue(repo, new Request("POST", "/b", "2"), c)));
        assertEquals(List.of("GET /now"), sent);
        // refresh sends both queued requests in order and resumes with how many it sent.
        assertEquals(2, run((s, c) -> Repository.refresh(repo, c)));
        assertEquals(List.of("GET /now", "POST /a", "POST /b"), sent);

        // clear resumes with the number of records it removed.
        assertEquals(3, run((s, c) -> Repository.clear(repo, c)));
        assertEquals(0, run((s, c) -> Repository.count(repo, c)));
    }

    @Test
    public void aFailedOperationThrowsWhereItResumes() {
        // The sender's exception comes out of runBlocking as itself, with its message intact.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> run((s, c) -> Repository.execute(repo, new Request("GET", "", null), c)));
        assertEquals("no path", e.getMessage());
    }
}
