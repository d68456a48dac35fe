package strings;

/** text.TextFunctions under the name this package's callers use. */
public final class NumberFormatter extends text.TextFunctions {
}
