package tracking

/** Returns the first state that differs from [NOT_EMITTED], or [NOT_EMITTED] when none does. */
internal fun numFlows(numbers: Array<PluginState>): PluginState =
    numbers.firstOrNull { it != NOT_EMITTED } ?: NOT_EMITTED
