package app.coroutine;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import data.Filter;

/** Resumes {@link Repository#find} after it suspends. */
public final class FindContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public Filter filter;
    public Repository firstArg;

    public final Repository owner;

    public FindContinuation(Repository owner, ContinuationImpl bridgeCont) {
        super(bridgeCont);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks a resume for find, and the low bits keep its step. The null arguments
        // are rebuilt from the saved filter and firstArg.
        this.state |= Integer.MIN_VALUE;
        Object returned = owner.find(null, null, this);
        if (returned == CoroutineSingletons.COROUTINE_SUSPENDED) return returned;
        return new l5.g_2(returned);
    }
}
