package app.encoding;

import java.nio.charset.Charset;

/**
 * Name of the platform default charset and whether it is a Japanese encoding.
 */
public abstract class CharsetSupport {
    /**
     * Read once when the class loads, so a later change to the default charset is not seen.
     */
    public static final String defaultCharsetName = Charset.defaultCharset().name();

    /** Whether Shift_JIS or EUC-JP is the default charset. */
    public static final boolean isJapaneseCharset =
            "Shift_JIS".equalsIgnoreCase(defaultCharsetName) || "EUC-JP".equalsIgnoreCase(defaultCharsetName);
}
