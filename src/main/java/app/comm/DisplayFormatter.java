/*
 * A one-argument function object with two shared instances selected by mode. deviceLabel turns a
 * JSON device object into a list line, and hexByte turns a number into two lowercase hex digits.
 */
package app.comm;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class DisplayFormatter extends kotlin.jvm.internal.Lambda implements Function1 {

    public static final DisplayFormatter deviceLabel = new DisplayFormatter(0);
    public static final DisplayFormatter hexByte = new DisplayFormatter(1);

    public final int mode;

    public DisplayFormatter(int mode) {
        super(1);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                JSONObject jSONObject = (JSONObject) obj;
                return "· " + jSONObject.optString("sn") + "  " + jSONObject.optString("ip");
            default:
                // Only the low 8 bits are kept, so 255 and -1 both become byte -1.
                byte byteValue = ((Number) obj).byteValue();
                // %02x prints a negative byte as unsigned, so -1 gives "ff" and 10 gives "0a".
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(byteValue)}, 1));
        }
    }
}
