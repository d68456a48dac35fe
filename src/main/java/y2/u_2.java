package y2;

import java.util.List;

/** y2.RejectionList under the name PunchRejectionStore uses. */
public final class u_2<E> extends RejectionList<E> {
    public u_2(List<? extends E> list) {
        super(list);
    }
}
