package app.punch

import org.json.JSONObject

/**
 * The outcome of [PunchQueue.submitPunch]. [success] means the server settled the punch (accepted
 * it, or rejected it for good); otherwise it stays queued. [queueSize] is what is still queued
 * afterwards and [responseCode] the HTTP code (0 when no answer came back).
 */
data class PunchResponse(
    val success: Boolean,
    val accepted: Boolean,
    val json: JSONObject?,
    val rejection: PunchRejection?,
    val queueSize: Int,
    val responseCode: Int,
) {
    /** The server's reply body. */
    val data: JSONObject? get() = json

    /** The server answered for this punch. */
    val online: Boolean get() = success

    /** The HTTP code, for [ApiClient.describeError]. */
    val error: Int get() = responseCode
}
