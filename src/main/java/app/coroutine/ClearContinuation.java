/*
 * Holds the state needed to resume Repository.clear: the last resumed result, a step counter and a
 * saved Repository. invokeSuspend hands control straight back to clear with this object as its
 * continuation.
 */
package app.coroutine;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Resumes {@link Repository#clear} after it suspends. */
public final class ClearContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public Repository firstArg;

    public final Repository owner;

    public ClearContinuation(Repository owner, ContinuationImpl bridgeCont) {
        super(bridgeCont);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit on state tells clear this is a resumption, while the low bits keep its
        // step. A COROUTINE_SUSPENDED reply is passed up unchanged so the caller keeps waiting.
        this.state |= Integer.MIN_VALUE;
        Object returned = owner.clear(null, this);
        if (returned == CoroutineSingletons.COROUTINE_SUSPENDED) return returned;
        return new l5.g_2(returned);
    }
}
