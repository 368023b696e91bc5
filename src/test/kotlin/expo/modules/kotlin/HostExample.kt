/*
 * Runs both configured modules once, in the order expo-module.config.json lists them, and prints
 * their answers. Each VeilCrypto result feeds the next call: the ciphertext goes into decrypt and
 * the wrapped blob into unwrap. The push service is then driven through an endpoint and a call
 * message. Events are printed and drained after each step, so every step shows only what it
 * caused.
 */
package expo.modules.kotlin

import android.app.NotificationManager
import androidkeystore.AndroidKeyStoreProvider
import androidx.fragment.app.FragmentActivity
import app.ralvetra.unifiedpush.VardumPushService
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.data.PublicKeySet
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/**
 * The start: does the host's part once and prints what the modules answer. It checks nothing, so
 * it stays out of the default test run; README.md gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    AndroidKeyStoreProvider.install()
    TestHost.installDistributor(activity, "org.example.distributor")
    val host = TestHost(activity.applicationContext, activity)
    // The destructuring relies on the config listing VeilCrypto first and the push module second,
    // as HostTest checks.
    val (veil, push) = TestHost.configuredModules().map { host.create(it) }
    // As an app coming to the front would, so handlers that start on foreground are active for the
    // calls below.
    veil.run("OnActivityEntersForeground")
    push.run("OnActivityEntersForeground")

    // Events may be added from callAsync's worker thread. Iterating a synchronizedList needs its
    // lock held by hand, and clearing under the same lock keeps each step's output separate.
    fun show(line: String) {
      println(line)
      synchronized(host.events) { host.events.forEach { (name, body) -> println("  event $name $body") }; host.events.clear() }
    }
    // succeedPrompt answers any biometric prompt that seWrapKey or seUnwrapKey opens. A rejection
    // prints as "code: message", and a resolution prints its value.
    fun async(def: ModuleDefinitionData, name: String, vararg args: Any?) =
      host.callAsync(def, name, *args, onIdle = TestHost::succeedPrompt).also {
        show("$name${args.toList()} -> ${it.code?.let { code -> "$code: ${it.message}" } ?: it.value}")
      }

    // Numbers go in as Doubles, as JS sends them: 100000 iterations and a 32-byte output.
    async(veil, "pbkdf2Sha256", "123456", "00112233445566778899aabbccddeeff", 100000.0, 32.0)
    // The same key and IV as the AES-GCM vector in VeilCryptoModuleTest.
    val key = "feffe9928665731c6d6a8f9467308308feffe9928665731c6d6a8f9467308308"
    val ct = async(veil, "aesGcmEncrypt", key, "cafebabefacedbaddecaf888", "aGVsbG8gdmVpbA==", "feedface").value
    async(veil, "aesGcmDecrypt", key, "cafebabefacedbaddecaf888", ct, "feedface")
    val wrapped = async(veil, "seWrapKey", "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=").value as Map<*, *>
    // The salt and ct come from the wrap result; the middle argument is left empty.
    async(veil, "seUnwrapKey", wrapped["salt"], "", wrapped["ct"])
    show("getDistributors -> ${push.call("getDistributors", emptyList())}")

    val service = Robolectric.setupService(VardumPushService::class.java)
    val endpoint = PushEndpoint("https://push.example.org/up/abc", PublicKeySet("BPub", "auth"), false)
    service.onNewEndpoint(endpoint, "default")
    show("push service onNewEndpoint(${endpoint.url})")
    show("getEndpoint -> ${push.call("getEndpoint", emptyList())}")
    // Without this permission the push service posts no call notification.
    shadowOf(activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    service.onMessage(PushMessage("""{"kind":"call","t":${System.currentTimeMillis()}}""".toByteArray(), true), "default")
    // "android.text" is the key behind Notification.EXTRA_TEXT.
    shadowOf(activity.getSystemService(NotificationManager::class.java)).activeNotifications.forEach {
      println("push service onMessage(call) -> notification ${it.id} channel ${it.notification.channelId}: " +
        "${it.notification.extras.getCharSequence("android.text")}")
    }
  }
}
