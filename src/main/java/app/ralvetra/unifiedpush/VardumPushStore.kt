/*
 * Persists the push endpoint URL, its public key and auth secret, and the last registration error
 * in one private SharedPreferences file. saveEndpoint and clear invoke listener after apply, which
 * updates the in-memory values at once, so a listener calling endpoint sees the new state.
 */
package app.ralvetra.unifiedpush

import android.content.Context
import android.content.SharedPreferences

/**
 * Single source of truth for the UnifiedPush endpoint and any registration error.
 */
object VardumPushStore {
    private const val PREFS = "vardum_unifiedpush"
    private const val K_URL = "url"
    private const val K_PUB = "pubKey"
    private const val K_AUTH = "auth"
    private const val K_ERR = "lastError"

    /**
     * Invoked whenever the endpoint is saved or cleared; failures in it are swallowed.
     */
    @Volatile
    var listener: (() -> Unit)? = null

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun saveEndpoint(c: Context, url: String, pubKey: String?, auth: String?) {
        // Null keys are stored as empty strings, and a successful save drops any earlier error.
        prefs(c).edit()
            .putString(K_URL, url)
            .putString(K_PUB, pubKey ?: "")
            .putString(K_AUTH, auth ?: "")
            .remove(K_ERR)
            .apply()
        runCatching { listener?.invoke() }
    }

    fun endpoint(c: Context): Map<String, String>? {
        val p = prefs(c)
        // The URL marks registration: with only an error stored this returns null.
        val url = p.getString(K_URL, null) ?: return null
        return mapOf(
            "url" to url,
            "pubKey" to (p.getString(K_PUB, "") ?: ""),
            "auth" to (p.getString(K_AUTH, "") ?: ""),
        )
    }

    fun saveError(c: Context, reason: String) =
        prefs(c).edit().putString(K_ERR, reason).apply()

    fun lastError(c: Context): String? =
        prefs(c).getString(K_ERR, null)

    fun clear(c: Context) {
        prefs(c).edit().clear().apply()
        runCatching { listener?.invoke() }
    }
}
