/*
 * Wraps the connection test's device read as a Kotlin Result.
 */
package app.comm

import core.Outcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** The connection test's read of one device. */
object ZkRead {
    /**
     * Runs ZkReadCoroutine's block: the device's serial and the text shown to the user, or the
     * failure that stopped the read.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun readInfo(target: ZkTarget): Result<Pair<String, String>> {
        // coroutineScope returns only after the block and any children it starts have finished.
        val value = coroutineScope(ZkReadCoroutine(target, null) as suspend CoroutineScope.() -> Outcome).value
        val error = Outcome.exceptionOrNull(value)
        // On success the value is cast without a check to a pair of strings.
        return if (error != null) Result.failure(error) else Result.success(value as Pair<String, String>)
    }
}
