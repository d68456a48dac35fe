package o3;

/** scopes.Scopes under the name this package's callers use. */
public final class ScopeProvider extends scopes.Scopes {
}
