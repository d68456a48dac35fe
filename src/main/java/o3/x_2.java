package o3;

/** scopes.Scopes under the name this package's callers use. */
public final class x_2 extends scopes.Scopes {
}
