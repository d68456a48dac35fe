package scopes;

/** scopes.Scopes under the name this package's callers use. */
public final class LifecycleScopes extends scopes.Scopes {
}
