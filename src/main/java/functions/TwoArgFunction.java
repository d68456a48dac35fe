package functions;

import kotlin.jvm.functions.Function2;

/** Kotlin's Function2 under the name the Java blocks implement. */
public interface TwoArgFunction extends Function2<Object, Object, Object> {
}
