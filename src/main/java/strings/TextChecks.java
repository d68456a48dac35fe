package strings;

/** text.TextFunctions under the name this package's callers use. */
public final class TextChecks extends text.TextFunctions {
}
