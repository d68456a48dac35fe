package coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

/** Kotlin's SuspendLambda under the name the Java blocks extend. */
public abstract class SuspendTask extends SuspendLambda {
    protected SuspendTask(int arity, Continuation<Object> completion) {
        super(arity, completion);
    }
}
