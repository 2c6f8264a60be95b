/*
 * Holds the state needed to resume Repository.count, namely the last resumed result and a step
 * counter. invokeSuspend re-enters count with this object as its continuation.
 */
package app.coroutine;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Resumes {@link Repository#count} after it suspends. */
public final class CountContinuation extends ContinuationImpl {
    public Object result;
    public int state;

    public final Repository owner;

    public CountContinuation(Repository owner, ContinuationImpl bridgeCont) {
        super(bridgeCont);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks the call to count as a resumption, and the low bits keep its
        // step. If count suspends again, its COROUTINE_SUSPENDED marker goes straight back up.
        this.state |= Integer.MIN_VALUE;
        Object returned = owner.count(null, this);
        if (returned == CoroutineSingletons.COROUTINE_SUSPENDED) return returned;
        return new l5.g_2(returned);
    }
}
