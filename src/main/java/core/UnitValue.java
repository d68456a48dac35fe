package core;

import kotlin.Unit;

/** kotlin.Unit for the Java blocks that return or resume with it. */
public final class UnitValue {
    private UnitValue() {
    }

    public static final Unit INSTANCE = Unit.INSTANCE;
}
