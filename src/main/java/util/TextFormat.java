package util;

/** format.TextFormat under the name this package's callers use. */
public final class TextFormat extends format.TextFormat {
}
