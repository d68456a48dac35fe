package scopes;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

/**
 * The lifecycle scope of an activity, for launching from Java. scopes.LifecycleScopes,
 * o3.ScopeProvider and o3.x_2 name this same class.
 */
public class Scopes {
    public static LifecycleCoroutineScope of(LifecycleOwner owner) {
        return LifecycleOwnerKt.getLifecycleScope(owner);
    }

    public static LifecycleCoroutineScope scopeFor(LifecycleOwner owner) {
        return of(owner);
    }

    public static LifecycleCoroutineScope c(LifecycleOwner owner) {
        return of(owner);
    }
}
