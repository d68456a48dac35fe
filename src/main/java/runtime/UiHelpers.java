package runtime;

/** util.UiHelpers under the name this package's callers use. */
public final class UiHelpers extends util.UiHelpers {
}
