/*
 * Holds the state needed to resume Repository.create: the resumed result, a step counter and the
 * saved record and firstArg. invokeSuspend calls create again, passing itself as the continuation.
 */
package app.coroutine;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import data.Record;

/** Resumes {@link Repository#create} after it suspends. */
public final class CreateContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public Record record;
    public Object firstArg;

    public final Repository owner;

    public CreateContinuation(Repository owner, ContinuationImpl bridgeCont) {
        super(bridgeCont);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        // Both leading arguments go in as null, so only this continuation and its saved fields
        // carry data into the re-entered call. The sign bit set just above marks that call as a
        // resumption.
        Object returned = owner.create(null, null, this);
        if (returned == CoroutineSingletons.COROUTINE_SUSPENDED) return returned;
        return new l5.g_2(returned);
    }
}
