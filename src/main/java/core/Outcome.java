/*
 * Carries an untyped result; exceptionOrNull returns a Result.Failure's Throwable and null for
 * anything else, null included.
 */
package core;

import kotlin.Result;

/** A value or a failure (kotlin.Result.Failure), as a block hands it back to Java. */
public final class Outcome {
    public final Object value;

    public Outcome(Object value) {
        this.value = value;
    }

    public static Throwable exceptionOrNull(Object value) {
        return value instanceof Result.Failure ? ((Result.Failure) value).exception : null;
    }
}
