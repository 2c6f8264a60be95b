/*
 * Holds the state needed to resume Repository.execute: the resumed result, a step counter and the
 * saved request and firstArg. invokeSuspend drives execute forward by calling it again with itself
 * as the continuation.
 */
package app.coroutine;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import net.Request;

/** Resumes {@link Repository#execute} after it suspends. */
public final class ExecuteContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public Request request;
    public Object firstArg;

    public final Repository owner;

    public ExecuteContinuation(Repository owner, ContinuationImpl bridgeCompletion) {
        super(bridgeCompletion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        // Both leading arguments are null on this path, so the re-entered call sees its data only
        // through this continuation. The sign bit on state marks the call as a resumption, and the
        // low bits keep its step.
        Object returned = owner.execute(null, null, this);
        if (returned == CoroutineSingletons.COROUTINE_SUSPENDED) return returned;
        return new l5.g_2(returned);
    }
}
