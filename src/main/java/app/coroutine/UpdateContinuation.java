/*
 * Holds the state needed to resume Repository.update: the resumed result, a step counter and the
 * saved patch and firstArg. invokeSuspend calls update again with this object as its continuation.
 */
package app.coroutine;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import data.Patch;

/** Resumes {@link Repository#update} after it suspends. */
public final class UpdateContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public Patch patch;
    public Object firstArg;

    public final Repository owner;

    public UpdateContinuation(Repository owner, ContinuationImpl bridgeCont) {
        super(bridgeCont);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        // Null is passed for both leading arguments, so the re-entered call can reach the patch
        // only through this continuation's fields. The sign bit on state marks the call as a
        // resumption.
        Object returned = owner.update(null, null, this);
        if (returned == CoroutineSingletons.COROUTINE_SUSPENDED) return returned;
        return new l5.g_2(returned);
    }
}
