/*
 * Drives the UnifiedPush module and its push service together under Robolectric. The module is
 * built through TestHost and the service through Robolectric. The service's connector callbacks
 * change what the module's functions return and add onEndpoint events to the host's record. So
 * each test feeds the service a callback, then reads the outcome back through a module function,
 * the host's events or the notification shadow. A fake distributor and an empty keystore are
 * installed before every test.
 */
package app.ralvetra.unifiedpush

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidkeystore.AndroidKeyStoreProvider
import expo.modules.kotlin.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.data.PublicKeySet
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

@RunWith(RobolectricTestRunner::class)
class VardumUnifiedPushTest {
  /**
   * JUnit makes a new instance for each test, so every field below is created afresh for each
   * test.
   */
  private val app = RuntimeEnvironment.getApplication()
  private val host = TestHost(app)
  /**
   * create also runs the module's OnCreate handlers; the last test undoes them with OnDestroy.
   */
  private val push = host.create(VardumUnifiedPushModule::class.java.name)
  private val service = Robolectric.setupService(VardumPushService::class.java)
  private val manager = app.getSystemService(NotificationManager::class.java)!!
  private val notifications = shadowOf(manager)

  @Before
  fun installDistributor() {
    // An empty in-memory AndroidKeyStore for each test, so no key carries over from an earlier
    // test.
    AndroidKeyStoreProvider.install()
    // The package gets a receiver for the REGISTER action, which is what getDistributors finds.
    TestHost.installDistributor(app, DISTRIBUTOR)
  }

  /**
   * Passes no promise, so only a synchronous Function can be called this way; an AsyncFunction
   * name fails ModuleDefinitionData's promise check.
   */
  private fun call(name: String, vararg args: Any?) = push.call(name, args.toList())

  /**
   * Bundle.getString gives null for a missing key, so a cleared endpoint reads as three nulls.
   */
  private fun endpointEvent() = (host.events.last { it.first == "onEndpoint" }.second as Bundle).let {
    listOf(it.getString("url"), it.getString("pubKey"), it.getString("auth"))
  }

  @Test
  fun saveDistributorChoosesAListedDistributor() {
    // Exactly the one fake distributor is listed, so it is a valid choice to save.
    assertEquals(listOf(DISTRIBUTOR), call("getDistributors"))
    call("saveDistributor", DISTRIBUTOR)
    assertEquals(DISTRIBUTOR, call("getSavedDistributor"))
  }

  @Test
  fun registerAsksTheSavedDistributorAndUnregisterClearsTheEndpoint() {
    call("saveDistributor", DISTRIBUTOR)
    call("register", null)
    // register must send exactly one REGISTER broadcast, and it must be aimed at the saved
    // package.
    val sent = shadowOf(app).broadcastIntents.single { it.action == REGISTER }
    assertEquals(DISTRIBUTOR, sent.`package`)

    // An endpoint has to exist first, so that unregister has something to clear.
    service.onNewEndpoint(PushEndpoint(URL, PublicKeySet("pub", "auth"), false), "default")
    call("unregister")
    assertNull(call("getEndpoint"))
    // Unregistering also fires onEndpoint with an empty body.
    assertEquals(listOf(null, null, null), endpointEvent())
  }

  @Test
  fun onNewEndpointStoresTheEndpointAndClearsTheLastError() {
    // The failure comes first, so the test can see the next endpoint clear it.
    service.onRegistrationFailed(FailedReason.NETWORK, "default")
    service.onNewEndpoint(PushEndpoint(URL, PublicKeySet("pub", "auth"), false), "default")
    assertEquals(mapOf("url" to URL, "pubKey" to "pub", "auth" to "auth"), call("getEndpoint"))
    assertEquals(listOf(URL, "pub", "auth"), endpointEvent())
    assertNull(call("getLastError"))

    // An endpoint without a key set is stored with pubKey and auth as empty strings, not as null.
    service.onNewEndpoint(PushEndpoint(URL, null, false), "default")
    assertEquals(mapOf("url" to URL, "pubKey" to "", "auth" to ""), call("getEndpoint"))
  }

  @Test
  fun onRegistrationFailedKeepsTheReason() {
    service.onRegistrationFailed(FailedReason.NETWORK, "default")
    assertEquals("NETWORK", call("getLastError"))
  }

  @Test
  fun aFreshCallPushShowsTheCallNotification() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    service.onMessage(PushMessage(callJson(System.currentTimeMillis()), true), "default")
    // A fresh call push posts notification 7002 on the calls channel, with the module's small icon
    // and a large icon of the expected colour.
    val n = notifications.getNotification(7002)
    assertEquals("calls", n.channelId)
    assertEquals("Incoming call", n.extras.getCharSequence(Notification.EXTRA_TEXT))
    assertEquals(R.drawable.vardum_notify, n.smallIcon.resId)
    assertEquals(0xFF20D9C2.toInt(), n.getLargeIcon().bitmap.getPixel(0, 0))
  }

  @Test
  fun otherPushesShowTheMessageNotificationOrNothing() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // A call push stamped 90 000 ms in the past counts as stale. Like bytes that are not JSON and
    // a kind other than call, it falls back to notification 7001 on the default channel.
    val old = callJson(System.currentTimeMillis() - 90_000)
    for (content in listOf(old, "not json".toByteArray(), """{"kind":"msg"}""".toByteArray())) {
      // Cancelling between rounds lets size() count only the notification this round posted.
      manager.cancelAll()
      service.onMessage(PushMessage(content, true), "default")
      assertEquals("default", notifications.getNotification(7001).channelId)
      assertEquals(1, notifications.size())
    }
    manager.cancelAll()
    // A call push whose PushMessage flag is false posts nothing, and neither does one sent after
    // the permission is withdrawn; the single check below covers both.
    service.onMessage(PushMessage(callJson(System.currentTimeMillis()), false), "default")
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    service.onMessage(PushMessage(callJson(System.currentTimeMillis()), true), "default")
    assertEquals(0, notifications.size())
  }

  @Test
  fun onUnregisteredClearsTheStoreAndOnDestroyStopsEvents() {
    service.onNewEndpoint(PushEndpoint(URL, PublicKeySet("pub", "auth"), false), "default")
    // onUnregistered clears the stored endpoint and fires onEndpoint with an empty body, just as
    // unregister does.
    service.onUnregistered("default")
    assertNull(call("getEndpoint"))
    assertEquals(listOf(null, null, null), endpointEvent())

    push.run("OnDestroy")
    // After OnDestroy, a service callback must add no event, so the count taken here must stay the
    // same.
    val before = host.events.size
    service.onNewEndpoint(PushEndpoint(URL, null, false), "default")
    assertEquals(before, host.events.size)
  }

  /**
   * A call payload: kind "call" and t in epoch milliseconds, the unit the staleness check above
   * relies on.
   */
  private fun callJson(t: Long) = """{"kind":"call","t":$t}""".toByteArray()

  private companion object {
    const val DISTRIBUTOR = "org.example.distributor"
    // The same action as the intent filter that TestHost.installDistributor registers.
    const val REGISTER = "org.unifiedpush.android.distributor.REGISTER"
    const val URL = "https://push.example.org/up/abc"
  }
}
