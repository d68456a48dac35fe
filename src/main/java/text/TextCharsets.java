package text;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** The charsets for stored text and for the scanner's option and name fields. */
public final class TextCharsets {
    private TextCharsets() {
    }

    public static final Charset STANDARD = Charsets.UTF_8;
    public static final Charset DEVICE = Charsets.UTF_8;
    public static final Charset OPTION_CHARSET = Charsets.UTF_8;
    public static final Charset NAME_CHARSET = Charsets.UTF_8;
}
