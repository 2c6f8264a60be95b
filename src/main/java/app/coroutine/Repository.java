/*
 * Keeps records by id and a queue of outgoing requests, and exposes both as suspending static
 * operations. Each operation takes one of two paths. On a first call it wraps the caller's
 * continuation in one of its own type, stores what it needs in it, sets state 1, hands its work to
 * suspend and answers the suspended marker. On re-entry, the sign bit of state sends it straight
 * to finished with the stored result. Store work holds the records lock, outbox work holds the
 * outbox lock, and every transport call runs outside both.
 */
package app.coroutine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Function;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import data.Filter;
import data.Patch;
import data.Record;
import data.RecordList;
import net.Request;

/**
 * Records kept in memory and requests for the server. Each operation takes the repository it
 * works on first, runs its work on the io executor and suspends until that is done; its
 * continuation then resumes it, and the finished value comes back wrapped in an {@code l5.g_2}.
 */
public final class Repository {
    /**
     * Runs every operation's work; resumeWith is called on its thread.
     */
    private final Executor io;
    /**
     * Sends one request and answers the reply; execute and refresh call it on the io thread with
     * no lock held.
     */
    private final Function<Request, Object> transport;
    /**
     * Every access holds this map's own lock; re-storing an id keeps the position it was first
     * stored at.
     */
    private final Map<String, Record> records = new LinkedHashMap<>();
    /**
     * Waiting requests, guarded by their own lock, not the records'.
     */
    private final List<Request> outbox = new ArrayList<>();

    public Repository(Executor io, Function<Request, Object> transport) {
        this.io = io;
        this.transport = transport;
    }

    /** Runs work on io, then resumes the continuation (through its dispatcher) with the value or failure. */
    private static Object suspend(Repository repo, ContinuationImpl cont, Callable<Object> work) {
        // Taken before the work is posted, so the resume goes through the caller's interceptor
        // when there is one.
        Continuation<Object> resumed = IntrinsicsKt.intercepted(cont);
        repo.io.execute(() -> {
            Object value;
            try {
                // A thrown exception becomes a failure result, so resumeWith is reached in every
                // case and the caller meets the exception on resume.
                value = work.call();
            } catch (Throwable t) {
                value = ResultKt.createFailure(t);
            }
            resumed.resumeWith(value);
        });
        // The caller must suspend; the value arrives only through resumeWith.
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }

    /** The value the work gave, or its failure thrown. */
    private static Object finished(Object result) {
        // A failure result is thrown as its exception; any other value passes through as it is.
        ResultKt.throwOnFailure(result);
        return result;
    }

    /** Removes every record; gives how many there were. */
    public static Object clear(Repository repo, Continuation<?> completion) {
        // A continuation of this operation's own type with the sign bit of state set is the
        // resumption. Subtracting MIN_VALUE clears that bit, turning -2147483647 back into 1, and
        // the stored result is given.
        if (completion instanceof ClearContinuation && (((ClearContinuation) completion).state & Integer.MIN_VALUE) != 0) {
            ClearContinuation c = (ClearContinuation) completion;
            c.state -= Integer.MIN_VALUE;
            return finished(c.result);
        }
        // A completion that is not a ContinuationImpl fails this cast before any work is posted.
        ClearContinuation c = new ClearContinuation(repo, (ContinuationImpl) completion);
        c.firstArg = repo;
        c.state = 1;
        return suspend(repo, c, () -> {
            synchronized (repo.records) {
                // Reading the size and clearing both happen under one lock, so a record stored
                // concurrently is either counted and removed or left in place.
                int n = repo.records.size();
                repo.records.clear();
                return n;
            }
        });
    }

    /** Gives how many records there are. */
    public static Object count(Repository repo, Continuation<?> completion) {
        if (completion instanceof CountContinuation && (((CountContinuation) completion).state & Integer.MIN_VALUE) != 0) {
            CountContinuation c = (CountContinuation) completion;
            c.state -= Integer.MIN_VALUE;
            return finished(c.result);
        }
        CountContinuation c = new CountContinuation(repo, (ContinuationImpl) completion);
        c.state = 1;
        return suspend(repo, c, () -> {
            synchronized (repo.records) {
                return repo.records.size();
            }
        });
    }

    /** Stores the record under its id; gives it back. */
    public static Object create(Object repository, Record record, Continuation<?> completion) {
        if (completion instanceof CreateContinuation && (((CreateContinuation) completion).state & Integer.MIN_VALUE) != 0) {
            CreateContinuation c = (CreateContinuation) completion;
            c.state -= Integer.MIN_VALUE;
            // Only a failure matters here. The previous record that put answered is dropped, and
            // the record kept in the continuation is given back.
            finished(c.result);
            return c.record;
        }
        Repository repo = (Repository) repository;
        CreateContinuation c = new CreateContinuation(repo, (ContinuationImpl) completion);
        c.firstArg = repo;
        c.record = record;
        c.state = 1;
        return suspend(repo, c, () -> {
            synchronized (repo.records) {
                // Replaces any record with the same id and answers the replaced one, or null.
                return repo.records.put(record.id, record);
            }
        });
    }

    /** Stores every record of the list; gives how many were stored. */
    public static Object createAll(Repository repo, RecordList list, Continuation<?> completion) {
        if (completion instanceof CreateAllContinuation && (((CreateAllContinuation) completion).state & Integer.MIN_VALUE) != 0) {
            CreateAllContinuation c = (CreateAllContinuation) completion;
            c.state -= Integer.MIN_VALUE;
            finished(c.result);
            // This is the list's size, not how much the map grew. A list with ids x, x and y
            // stores two entries but gives 3, and an empty list gives 0.
            return c.list.size();
        }
        CreateAllContinuation c = new CreateAllContinuation(repo, (ContinuationImpl) completion);
        c.firstArg = repo;
        c.list = list;
        c.state = 1;
        return suspend(repo, c, () -> {
            // The whole list is stored under one lock, so no other operation sees it half stored.
            synchronized (repo.records) {
                for (Record r : list) {
                    repo.records.put(r.id, r);
                }
                return null;
            }
        });
    }

    /** Gives the records that the filter selects, in storing order. */
    public static Object find(Repository repo, Filter filter, Continuation<?> completion) {
        if (completion instanceof FindContinuation && (((FindContinuation) completion).state & Integer.MIN_VALUE) != 0) {
            FindContinuation c = (FindContinuation) completion;
            c.state -= Integer.MIN_VALUE;
            return finished(c.result);
        }
        FindContinuation c = new FindContinuation(repo, (ContinuationImpl) completion);
        c.firstArg = repo;
        c.filter = filter;
        c.state = 1;
        return suspend(repo, c, () -> {
            RecordList found = new RecordList();
            synchronized (repo.records) {
                // Walks the map in storing order; a record with a null value never matches.
                for (Record r : repo.records.values()) {
                    if (filter.matches(r)) {
                        found.add(r);
                    }
                }
            }
            return found;
        });
    }

    /** Gives the record with the patch applied, or null when no record has the patch's id. */
    public static Object update(Object repository, Patch patch, Continuation<?> completion) {
        if (completion instanceof UpdateContinuation && (((UpdateContinuation) completion).state & Integer.MIN_VALUE) != 0) {
            UpdateContinuation c = (UpdateContinuation) completion;
            c.state -= Integer.MIN_VALUE;
            return finished(c.result);
        }
        Repository repo = (Repository) repository;
        UpdateContinuation c = new UpdateContinuation(repo, (ContinuationImpl) completion);
        c.firstArg = repo;
        c.patch = patch;
        c.state = 1;
        return suspend(repo, c, () -> {
            synchronized (repo.records) {
                // An absent id adds nothing and answers null. A present one is replaced by the
                // patched copy, which keeps its position and is returned.
                return repo.records.computeIfPresent(patch.id, (id, r) -> patch.applyTo(r));
            }
        });
    }

    /** Sends the request to the server now; gives its reply. */
    public static Object execute(Object repository, Request request, Continuation<?> completion) {
        if (completion instanceof ExecuteContinuation && (((ExecuteContinuation) completion).state & Integer.MIN_VALUE) != 0) {
            ExecuteContinuation c = (ExecuteContinuation) completion;
            c.state -= Integer.MIN_VALUE;
            return finished(c.result);
        }
        Repository repo = (Repository) repository;
        ExecuteContinuation c = new ExecuteContinuation(repo, (ContinuationImpl) completion);
        c.firstArg = repo;
        c.request = request;
        c.state = 1;
        // An exception from the transport becomes the failure thrown on resume.
        return suspend(repo, c, () -> repo.transport.apply(request));
    }

    /** Keeps the request for the next refresh; gives how many wait. */
    public static Object enqueue(Object repository, Request request, Continuation<?> completion) {
        if (completion instanceof EnqueueContinuation && (((EnqueueContinuation) completion).state & Integer.MIN_VALUE) != 0) {
            EnqueueContinuation c = (EnqueueContinuation) completion;
            c.state -= Integer.MIN_VALUE;
            return finished(c.result);
        }
        Repository repo = (Repository) repository;
        EnqueueContinuation c = new EnqueueContinuation(repo, (ContinuationImpl) completion);
        c.firstArg = repo;
        c.request = request;
        c.state = 1;
        return suspend(repo, c, () -> {
            synchronized (repo.outbox) {
                repo.outbox.add(request);
                // Size after adding: with two requests waiting, the next enqueue gives 3.
                return repo.outbox.size();
            }
        });
    }

    /** Sends the waiting requests to the server in order; gives how many were sent. */
    public static Object refresh(Repository repo, Continuation<?> completion) {
        if (completion instanceof RefreshContinuation && (((RefreshContinuation) completion).state & Integer.MIN_VALUE) != 0) {
            RefreshContinuation c = (RefreshContinuation) completion;
            c.state -= Integer.MIN_VALUE;
            return finished(c.result);
        }
        RefreshContinuation c = new RefreshContinuation(repo, (ContinuationImpl) completion);
        c.firstArg = repo;
        c.state = 1;
        return suspend(repo, c, () -> {
            List<Request> sending;
            synchronized (repo.outbox) {
                // The outbox is copied and cleared under the lock and the copy is sent outside it,
                // so requests enqueued during sending wait for the next refresh.
                sending = new ArrayList<>(repo.outbox);
                repo.outbox.clear();
            }
            for (Request r : sending) {
                // If one send throws, the operation fails, and the requests after it in this batch
                // are neither sent nor put back.
                repo.transport.apply(r);
            }
            // Counts the batch that was taken, 0 when nothing waited.
            return sending.size();
        });
    }
}
