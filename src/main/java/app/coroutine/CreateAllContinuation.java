package app.coroutine;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import data.RecordList;

/** Resumes {@link Repository#createAll} after it suspends. */
public final class CreateAllContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public RecordList list;
    public Repository firstArg;

    public final Repository owner;

    public CreateAllContinuation(Repository owner, ContinuationImpl bridgeCont) {
        super(bridgeCont);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit flags a resume to createAll, and the low bits hold the step to continue.
        // The saved list and firstArg stand in for the null arguments.
        this.state |= Integer.MIN_VALUE;
        Object returned = owner.createAll(null, null, this);
        if (returned == CoroutineSingletons.COROUTINE_SUSPENDED) return returned;
        return new l5.g_2(returned);
    }
}
