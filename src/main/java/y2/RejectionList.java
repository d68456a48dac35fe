package y2;

import java.util.AbstractList;
import java.util.List;

/**
 * A read-only view of a list in reverse order, so an append-only log reads newest first. y2.u_2
 * is this class under its short name.
 */
public class RejectionList<E> extends AbstractList<E> {
    private final List<? extends E> list;

    public RejectionList(List<? extends E> list) {
        this.list = list;
    }

    @Override
    public E get(int index) {
        return list.get(list.size() - 1 - index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public int count() {
        return size();
    }
}
