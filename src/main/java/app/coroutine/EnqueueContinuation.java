package app.coroutine;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import net.Request;

/** Resumes {@link Repository#enqueue} after it suspends. */
public final class EnqueueContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public Request request;
    public Object firstArg;

    public final Repository owner;

    public EnqueueContinuation(Repository owner, ContinuationImpl bridgeCont) {
        super(bridgeCont);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit flags a resume to enqueue, and the low bits keep its step. The null
        // arguments come back from request and firstArg.
        this.state |= Integer.MIN_VALUE;
        Object returned = owner.enqueue(null, null, this);
        if (returned == CoroutineSingletons.COROUTINE_SUSPENDED) return returned;
        return new l5.g_2(returned);
    }
}
