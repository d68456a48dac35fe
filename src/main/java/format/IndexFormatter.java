/*
 * Looks up an index in the held JSONArray and returns that entry as text.
 */
package format;

import org.json.JSONArray;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Maps an index to the text of that entry of a JSON array (variant 1, the one its caller uses). */
public final class IndexFormatter extends Lambda implements Function1 {
    public final int variant;
    public final JSONArray array;

    public IndexFormatter(int variant, JSONArray array) {
        super(1);
        this.variant = variant;
        this.array = array;
    }

    @Override
    public final Object invoke(Object index) {
        // opt gives null for an out-of-range index, which String.valueOf turns into "null"; an
        // index that is not a Number throws ClassCastException.
        return String.valueOf(array.opt(((Number) index).intValue()));
    }
}
