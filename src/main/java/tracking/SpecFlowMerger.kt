package tracking

import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import model.Spec
import registry.Registry

internal suspend fun Registry.specToFlow(s: Spec, context: PunchStorage) {
    val flows = plugins
        .filter { it.supports(s) }
        .map { x -> channelFlow<PluginState> { x.run(this) } }
    // Nothing is emitted until every plugin flow has emitted once, and repeated merged states are
    // dropped.
    combine(flows) { states -> numFlows(states) }
        .distinctUntilChanged()
        .collect(BatchResult(context, s))
}
