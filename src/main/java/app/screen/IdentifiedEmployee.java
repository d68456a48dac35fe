/*
 * Holds one employee identified at the kiosk together with the direction of their next punch,
 * compared by value.
 */
package app.screen;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value class whose equals and hashCode both use id, name and nextDirection.
 */
public final class IdentifiedEmployee {
    public final long id;
    public final String name;
    public final String nextDirection;

    public IdentifiedEmployee(long id, String name, String nextDirection) {
        this.id = id;
        this.name = name;
        this.nextDirection = nextDirection;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IdentifiedEmployee)) {
            return false;
        }
        IdentifiedEmployee other = (IdentifiedEmployee) o;
        // The primitive id is compared first, as the cheapest check.
        if (this.id != other.id) {
            return false;
        }
        // areEqual treats two nulls as equal.
        if (!Intrinsics.areEqual(name, other.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(nextDirection, other.nextDirection)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // name and nextDirection are dereferenced directly, so both must be non-null before this
        // object is hashed.
        int result = Long.hashCode(id) * 31;
        // The usual 31-multiplier mix: id 1 gives 31 before the name's hash is added, and the sum
        // is then multiplied by 31 again.
        int withName = (name.hashCode() + result) * 31;
        return nextDirection.hashCode() + withName;
    }

    @Override
    public final String toString() {
        // The text begins with Identified( rather than the class name.
        return "Identified(id=" + id + ", name=" + name + ", nextDirection=" + nextDirection + ")";
    }
}
