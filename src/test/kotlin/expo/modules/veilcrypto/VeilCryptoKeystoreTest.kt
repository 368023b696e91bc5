/*
 * Checks VeilCrypto's key wrapping against the in-memory keystore provider and Robolectric's
 * biometric prompt shadow. Every wrap and unwrap goes through TestHost.callAsync, whose idle hook
 * answers or cancels the prompt the module opens. The tests fix the size and leading byte of the
 * wrapped blob, the error codes for bad input, a missing activity and a cancelled prompt, and that
 * resetting the key makes older blobs fail.
 */
package expo.modules.veilcrypto

import android.hardware.biometrics.BiometricManager
import androidx.fragment.app.FragmentActivity
import androidkeystore.AndroidKeyStoreProvider
import expo.modules.kotlin.Settled
import expo.modules.kotlin.TestHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class VeilCryptoKeystoreTest {
  private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
  private val host = TestHost(activity.applicationContext, activity)
  private val veil = host.create(VeilCryptoModule::class.java.name)
  /**
   * The bytes 0 to 31, so a wrong unwrap result is easy to tell apart.
   */
  private val master = ByteArray(32) { it.toByte() }

  @Before
  fun installKeystore() = AndroidKeyStoreProvider.install()

  private fun wrap(onIdle: () -> Unit = TestHost::succeedPrompt) = host.callAsync(veil, "seWrapKey", b64(master), onIdle = onIdle)

  /**
   * The first two arguments stay empty; the round trip still gets the key back with them empty.
   */
  private fun unwrap(ct: String, onIdle: () -> Unit = TestHost::succeedPrompt) =
    host.callAsync(veil, "seUnwrapKey", "", "", ct, onIdle = onIdle)

  @Test
  fun seIsAvailableFollowsTheStrongBiometric() {
    assertEquals(true, veil.call("seIsAvailable", emptyList()))
    val manager = activity.getSystemService(BiometricManager::class.java)
    // With no strong biometric, the answer must change even though the keystore is still there.
    Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(false)
    assertEquals(false, veil.call("seIsAvailable", emptyList()))
  }

  @Test
  fun seWrapKeyThenSeUnwrapKeyGivesTheKeyBack() {
    val wrapped = wrap().value as Map<*, *>
    assertEquals(32, b64(wrapped["eph"] as String).size)
    assertEquals(32, b64(wrapped["salt"] as String).size)
    val ct = b64(wrapped["ct"] as String)
    // 61 bytes: a leading byte equal to 1, then 12 + 32 + 16 more; the 32 match the master key's
    // length.
    assertEquals(1 + 12 + 32 + 16, ct.size)
    assertEquals(1, ct[0].toInt())
    assertArrayEquals(master, b64(unwrap(wrapped["ct"] as String).value as String))
  }

  @Test
  fun seWrapKeyFailsWhenCancelledOnTheMainThreadOrWithoutInputOrActivity() {
    assertEquals("ERR_SE_CANCELLED", wrap(TestHost::cancelPrompt).code)
    val onMain = Settled()
    // Called straight on the test thread, the main-looper thread here, without a worker; it must
    // reject with ERR_SE.
    veil.call("seWrapKey", listOf(b64(master)), onMain)
    assertEquals("ERR_SE", onMain.code)
    // An empty string and one that is not base64 are both refused as input.
    for (input in listOf("", "not*base64")) assertEquals("ERR_SE_INPUT", host.callAsync(veil, "seWrapKey", input).code)
    // Without an activity there is nothing to show a prompt on.
    host.appContext.currentActivity = null
    assertEquals("ERR_SE_UNAVAILABLE", wrap().code)
  }

  @Test
  fun seUnwrapKeyRefusesMalformedAndTamperedBlobs() {
    val ct = b64(wrap().value.let { (it as Map<*, *>)["ct"] as String })
    // Cleared, so the null checks in the loop see only prompts opened by the bad blobs.
    ShadowBiometricPrompt.reset()
    val otherVersion = ct.copyOf().also { it[0] = 2 }
    // A leading byte of 2, a blob cut to 28 bytes and text that is not base64 must all be refused
    // before any prompt opens.
    for (blob in listOf(b64(otherVersion), b64(ct.copyOf(28)), "not*base64")) {
      assertEquals("ERR_SE_INPUT", unwrap(blob).code)
      assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }
    // A single flipped bit passes the format checks and fails only authentication.
    val flipped = ct.copyOf().also { it[20] = (it[20].toInt() xor 1).toByte() }
    assertEquals("ERR_GCM_AUTH", unwrap(b64(flipped)).code)
  }

  @Test
  fun seResetKeyReplacesTheKey() {
    val ct = (wrap().value as Map<*, *>)["ct"] as String
    // The wrapping key is replaced, so a blob made before the reset no longer authenticates.
    assertEquals(true, host.callAsync(veil, "seResetKey").value)
    assertEquals("ERR_GCM_AUTH", unwrap(ct).code)
  }

  @Test
  fun seKeyInfoReportsTheStandInAsSoftware() {
    // The keystore provider under test reports its keys as software.
    assertEquals(mapOf("hw" to "software", "insideSecureHardware" to false), host.callAsync(veil, "seKeyInfo").value)
  }
}
