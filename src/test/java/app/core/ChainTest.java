/*
 * Drives TypedHolder's chain on a three-thread pool. Each step records its name as its callable
 * starts, so the tests can check start order, that a step cancelled before it starts is skipped,
 * and that a step is called at most once.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class ChainTest {
    /**
     * Three threads, so unsequenced steps could start side by side.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * Synchronized because steps add to it from pool threads.
     */
    private final List<String> started = Collections.synchronizedList(new ArrayList<>());

    @After
    public void stop() {
        pool.shutdownNow();
    }

    /**
     * The step records its name and answers the given future, so the test decides when that step's
     * future completes.
     */
    private FutureCallable step(String name, ListenableFuture<?> answer) {
        return () -> {
            started.add(name);
            return answer;
        };
    }

    @Test
    public void chainedCallablesRunOneAfterAnotherInSubmissionOrder() throws Exception {
        TypedHolder sequencer = new TypedHolder(1);
        SettableFuture<Object> first = SettableFuture.create();
        ListenableFuture<?> a = sequencer.chain(step("a", first), pool);
        ListenableFuture<?> b = sequencer.chain(step("b", Futures.immediateFuture("B")), pool);
        ListenableFuture<?> c = sequencer.chain(step("c", Futures.immediateFuture("C")), pool);

        // Gives b time to start early; it must still be waiting on a's unfinished future.
        Thread.sleep(200);
        assertEquals(List.of("a"), started);   // b waits for a's future, not for a's call
        // Completing a's future is what lets b and then c start.
        first.set("A");
        assertEquals("C", c.get(5, TimeUnit.SECONDS));
        assertEquals("A", a.get());
        assertEquals("B", b.get());
        assertEquals(List.of("a", "b", "c"), started);
    }

    @Test
    public void aStepCancelledBeforeItRunsIsNeverCalledAndTheNextOneStillRuns() throws Exception {
        TypedHolder sequencer = new TypedHolder(1);
        SettableFuture<Object> first = SettableFuture.create();
        sequencer.chain(step("a", first), pool);
        ListenableFuture<?> b = sequencer.chain(step("b", Futures.immediateFuture("B")), pool);
        ListenableFuture<?> c = sequencer.chain(step("c", Futures.immediateFuture("C")), pool);

        // b is cancelled while a's future is still pending, before b could start.
        b.cancel(false);
        first.set("A");
        assertEquals("C", c.get(5, TimeUnit.SECONDS));
        assertEquals(List.of("a", "c"), started);
    }

    @Test
    public void aStepIsCalledAtMostOnce() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        FutureCallable work = () -> Futures.immediateFuture(calls.incrementAndGet());
        // Built directly around an executor in NOT_RUN and the work, without a chain.
        TypedHolder once = new TypedHolder(0, new SequencedExecutor(RunState.NOT_RUN), work);

        assertEquals(1, once.call().get());
        // The second call answers a cancelled future and leaves the work uncalled.
        assertTrue(once.call().isCancelled());
        assertEquals(1, calls.get());
    }
}
