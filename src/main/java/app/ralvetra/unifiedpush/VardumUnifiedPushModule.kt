/*
 * Bridges JavaScript to the UnifiedPush connector and to VardumPushStore. JavaScript picks a
 * distributor, then registers or unregisters under the instance "default" and reads the stored
 * endpoint or last error. OnCreate installs the store's single listener, which forwards endpoint
 * changes as onEndpoint events, and OnDestroy removes it.
 */
package app.ralvetra.unifiedpush

import android.content.Context
import android.os.Bundle
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.unifiedpush.android.connector.UnifiedPush

class VardumUnifiedPushModule : Module() {
    /**
     * Throws when no React context exists, so every Function that uses ctx fails instead of
     * running without one.
     */
    private val ctx: Context
        get() = appContext.reactContext
            ?: throw IllegalStateException("Vardum push: React context not ready")

    override fun definition() = ModuleDefinition {
        Name("VardumUnifiedPush")
        Events("onEndpoint")

        OnCreate {
            // Push the stored endpoint to JS whenever the store reports a change
            VardumPushStore.listener = {
                appContext.reactContext?.let { c ->
                    val e = VardumPushStore.endpoint(c)
                    sendEvent(
                        "onEndpoint",
                        Bundle().apply {
                            // After the store is cleared, e is null and all three keys are sent as
                            // null.
                            putString("url", e?.get("url"))
                            putString("pubKey", e?.get("pubKey"))
                            putString("auth", e?.get("auth"))
                        },
                    )
                }
            }
        }
        OnDestroy { VardumPushStore.listener = null }

        Function("getDistributors") { UnifiedPush.getDistributors(ctx) }
        Function("getSavedDistributor") { UnifiedPush.getSavedDistributor(ctx) }
        Function("getAckDistributor") { UnifiedPush.getAckDistributor(ctx) }

        Function("saveDistributor") { distributor: String ->
            UnifiedPush.saveDistributor(ctx, distributor)
        }

        // "default" must match the instance name used in unregister.
        Function("register") { vapid: String? ->
            UnifiedPush.register(ctx, "default", "Vardum", vapid)
        }

        Function("unregister") {
            UnifiedPush.unregister(ctx, "default")
            VardumPushStore.clear(ctx)
        }

        Function("getEndpoint") { VardumPushStore.endpoint(ctx) }
        Function("getLastError") { VardumPushStore.lastError(ctx) }
    }
}
