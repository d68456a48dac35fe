package app.punch;

import java.util.Set;

/**
 * Continuation for PunchQueue.removeSent that keeps the suspended locals and the step label
 * between resumes.
 */
public final class PunchContinuation extends c3.c_2 {
    public Object L$0;
    public Set L$1;
    public w3.d_2 L$2;
    public Object result;
    public int label;
    public final PunchQueue this$0;

    public PunchContinuation(PunchQueue punchQueue, a3.e_2 continuation) {
        super(continuation);
        this.this$0 = punchQueue;
    }

    @Override
    public final Object i(Object outcome) {
        this.result = outcome;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.removeSent(null, this);
    }
}
