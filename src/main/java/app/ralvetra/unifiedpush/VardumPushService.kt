package app.ralvetra.unifiedpush

import android.util.Log
import org.json.JSONObject
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/**
 * Entry point of the UnifiedPush protocol. The distributor invokes the callbacks here;
 * messages are handled only as wakeup signals that show a generic notification.
 */
class VardumPushService : PushService() {

    private val tag = "VardumPush"

    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
        Log.i(tag, "new endpoint received (instance=$instance)")
        // A missing key set is stored as empty strings.
        VardumPushStore.saveEndpoint(
            applicationContext,
            endpoint.url,
            endpoint.pubKeySet?.pubKey,
            endpoint.pubKeySet?.auth,
        )
    }

    override fun onMessage(message: PushMessage, instance: String) {
        // Undecrypted pushes show no notification at all.
        if (!message.decrypted) {
            Log.i(tag, "push not encrypted to this phone — ignored")
            return
        }
        // Any parse failure counts as a non-call: then only the generic message is shown.
        val isCall = runCatching {
            // Non-JSON or non-UTF-8 content throws here and falls back to a message notification.
            val json = JSONObject(String(message.content, Charsets.UTF_8).trim())
            val t = json.optLong("t", 0L)
            // t is epoch milliseconds; 0 or absent counts as fresh, and a t in the future gives a
            // negative age and also counts. A call 90 000 ms old shows as a message.
            val fresh = t == 0L || System.currentTimeMillis() - t < CALL_FRESH_MS
            fresh && json.optString("kind") == "call"
        }.getOrDefault(false)
        Log.i(tag, "ping received (call=$isCall, decrypted=${message.decrypted})")
        VardumNotifier.show(applicationContext, isCall)
    }

    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        Log.w(tag, "registration failed: ${reason.name}")
        VardumPushStore.saveError(applicationContext, reason.name)
    }

    override fun onUnregistered(instance: String) {
        Log.i(tag, "unregistered by distributor")
        VardumPushStore.clear(applicationContext)
    }

    private companion object {
        /** Maximum age of `t` for a call ping to still count as a call. */
        const val CALL_FRESH_MS = 60_000L
    }
}
