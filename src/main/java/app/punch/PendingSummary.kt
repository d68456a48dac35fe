package app.punch

/**
 * The outcome of one queue flush: how many punches the server took and how many it rejected,
 * how many are still queued, and whether every chunk got a usable answer.
 */
data class PendingSummary(
    val accepted: Int,
    val rejected: Int,
    val pending: Int,
    val ok: Boolean,
)
