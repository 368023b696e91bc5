/*
 * Checks VeilCrypto's plain functions: PBKDF2-SHA256, AES-GCM against a published vector, random
 * bytes, ringer mode, call audio routing and screen-capture events. Async functions go through
 * TestHost.callAsync and are judged by their resolved value or rejection code; synchronous ones
 * are called directly. Arguments are hex or base64 strings, and numbers are passed as Doubles, as
 * JS sends them. The hex and base64 helpers at the end convert both ways, and the keystore tests
 * in this package use them too.
 */
package expo.modules.veilcrypto

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.TestHost
import java.nio.charset.CharacterCodingException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VeilCryptoModuleTest {
  private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
  private val host = TestHost(activity.applicationContext, activity)
  private val veil = host.create(VeilCryptoModule::class.java.name)

  private fun async(name: String, vararg args: Any?) = host.callAsync(veil, name, *args)

  /**
   * Only the rejection code; it is null when the call resolves.
   */
  private fun code(name: String, vararg args: Any?) = async(name, *args).code

  @Test
  fun pbkdf2Sha256GivesTheKnownKey() {
    val hex = async("pbkdf2Sha256", "123456", "00112233445566778899aabbccddeeff", 100000.0, 32.0).value
    assertEquals("1d44f879854c5e777dd01c8275d58b1e976e7038ae2860fd82d69d1d2f3d610b", hex)
  }

  @Test
  fun pbkdf2Sha256RejectsBadSaltParamsAndPin() {
    // "abc" has an odd length, "zz" is not hex and "" is empty, so each salt is refused.
    for (salt in listOf("abc", "zz", "")) assertEquals("ERR_INVALID_SALT", code("pbkdf2Sha256", "1", salt, 100000.0, 32.0))
    // 99999 iterations is refused, one below the 100000 that passes; a 65-byte output is refused
    // where 32 passes.
    assertEquals("ERR_INVALID_PARAMS", code("pbkdf2Sha256", "1", "00", 99999.0, 32.0))
    assertEquals("ERR_INVALID_PARAMS", code("pbkdf2Sha256", "1", "00", 100000.0, 65.0))
    // A valid salt and parameters with an empty PIN fail inside the derivation instead.
    assertEquals("ERR_PBKDF2", code("pbkdf2Sha256", "", "00", 100000.0, 32.0))
  }

  @Test
  fun nativeKdfDerivesLikeJcaAndRefusesALoneSurrogate() {
    // The native path must load under the test JVM, or the comparison below would test only JCA.
    assertTrue(Pbkdf2Sha256.nativeAvailable)
    val known = "c5e478d59288c841aa530db6845c4c8d962893a001ce4e11a4963873aa98134a"
    val salt = "salt".toByteArray()
    assertEquals(known, Pbkdf2Sha256.derive("password", salt, 4096, 32).toHex())
    // The native derivation and the JCA one must give the same bytes for the same inputs.
    assertEquals(known, Pbkdf2Sha256.deriveJca("password", salt, 4096, 32).toHex())
    // A lone high surrogate cannot be encoded as UTF-8, so derive must throw instead of replacing
    // the character.
    assertTrue(runCatching { Pbkdf2Sha256.derive("pin\uD800", salt, 4096, 32) }.exceptionOrNull() is CharacterCodingException)
  }

  @Test
  fun aesGcmEncryptsTheKnownVectorAndDecryptsIt() {
    val ct = async("aesGcmEncrypt", KEY, IV, PLAIN_B64, AAD).value as String
    // The base64 result decodes to the vector's ciphertext followed by its tag.
    assertEquals(CT_TAG, b64(ct).toHex())
    assertEquals(PLAIN_B64, async("aesGcmDecrypt", KEY, IV, ct, AAD).value)
  }

  @Test
  fun aesGcmRejectsTamperingAndBadInput() {
    // Flips the low bit of the first ciphertext byte.
    val flipped = CT_TAG.fromHex().also { it[0] = (it[0].toInt() xor 1).toByte() }
    assertEquals("ERR_GCM_AUTH", code("aesGcmDecrypt", KEY, IV, b64(flipped), AAD))
    // The ciphertext is untouched but the AAD differs, so authentication fails all the same.
    assertEquals("ERR_GCM_AUTH", code("aesGcmDecrypt", KEY, IV, b64(CT_TAG.fromHex()), "00"))
    // Dropping two hex digits leaves a 31-byte key.
    assertEquals("ERR_BAD_KEY", code("aesGcmEncrypt", KEY.substring(2), IV, PLAIN_B64, AAD))
    // Dropping eight hex digits leaves an 8-byte IV instead of 12.
    assertEquals("ERR_BAD_IV", code("aesGcmDecrypt", KEY, IV.substring(8), b64(CT_TAG.fromHex()), AAD))
    assertEquals("ERR_BAD_INPUT", code("aesGcmEncrypt", KEY, IV, "not*base64", AAD))
    // 15 bytes is shorter than a 16-byte GCM tag alone.
    assertEquals("ERR_BAD_INPUT", code("aesGcmDecrypt", KEY, IV, b64(ByteArray(15)), AAD))
  }

  @Test
  fun randomBytesBase64GivesFreshBytesOfTheLength() {
    val a = b64(async("randomBytesBase64", 32.0).value as String)
    val b = b64(async("randomBytesBase64", 32.0).value as String)
    assertEquals(32, a.size)
    // Two 32-byte draws matching would mean the bytes are not random.
    assertNotEquals(a.toHex(), b.toHex())
    assertEquals("ERR_BAD_LENGTH", code("randomBytesBase64", 0.0))
    // 0 and 64 MiB + 1 (67108865) are both out of range; 32 passes above.
    assertEquals("ERR_BAD_LENGTH", code("randomBytesBase64", 64.0 * 1024 * 1024 + 1))
  }

  @Test
  fun ringerModeFollowsTheRinger() {
    val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Each ringer mode must map to its name.
    for ((mode, name) in listOf(AudioManager.RINGER_MODE_SILENT to "silent", AudioManager.RINGER_MODE_VIBRATE to "vibrate", AudioManager.RINGER_MODE_NORMAL to "normal")) {
      am.ringerMode = mode
      assertEquals(name, veil.call("ringerMode", emptyList()))
    }
  }

  @Test
  fun setCallAudioModeRoutesToTheHeadsetElseTheEarpiece() {
    val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
    val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
    // The earpiece is listed first, yet the headset must be chosen.
    shadowOf(am).setAvailableCommunicationDevices(listOf(earpiece, headset))
    assertEquals(true, veil.call("setCallAudioMode", listOf(true)))
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    assertEquals(headset, am.communicationDevice)

    // With no headset available, the route falls back to the earpiece.
    shadowOf(am).setAvailableCommunicationDevices(listOf(earpiece))
    veil.call("setCallAudioMode", listOf(true))
    assertEquals(earpiece, am.communicationDevice)

    // Turning it off clears the communication device and returns to MODE_NORMAL.
    assertEquals(true, veil.call("setCallAudioMode", listOf(false)))
    assertEquals(null, am.communicationDevice)
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
  }

  @Test
  fun aScreenshotInTheForegroundSendsOnScreenCapture() {
    // Entering the foreground registers the activity's screen-capture callback; one screenshot
    // gives exactly one event.
    veil.run("OnActivityEntersForeground")
    captureScreen()
    assertEquals(listOf("onScreenCapture" to mapOf("kind" to "screenshot")), host.events.toList())

    // After the background handler runs, the callback is gone, so the count stays at 1.
    veil.run("OnActivityEntersBackground")
    captureScreen()
    assertEquals(1, host.events.size)
  }

  private fun captureScreen() {
    // Reads the Activity's private screen-capture handler by reflection. It is null when no
    // callback is registered, and then nothing happens.
    val handler = ReflectionHelpers.getField<Any?>(activity, "mScreenCaptureCallbackHandler") ?: return
    ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField<Any>(handler, "mObserver"), "onScreenCaptured")
    // Delivers the callback, which arrives through the main looper.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private companion object {
    // AES-256-GCM test case 16 of the GCM specification (McGrew and Viega).
    const val KEY = "feffe9928665731c6d6a8f9467308308feffe9928665731c6d6a8f9467308308"
    const val IV = "cafebabefacedbaddecaf888"
    const val AAD = "feedfacedeadbeeffeedfacedeadbeefabaddad2"
    /**
     * The vector's 60 plaintext bytes, base64-encoded as aesGcmEncrypt takes them.
     */
    val PLAIN_B64 = b64(
      ("d9313225f88406e5a55909c5aff5269a86a7a9531534f7da2e4c303d8a318a72" +
        "1c3c0c95956809532fcf0e2449a6b525b16aedf5aa0de657ba637b39").fromHex()
    )
    /**
     * 152 hex digits: 60 ciphertext bytes followed by the 16-byte tag.
     */
    const val CT_TAG = "522dc1f099567d07f47f37a32a84427d643a8cdcbfe5c0c97598a2bd2555d1aa" +
      "8cb08e48590dbb3da7b08b1056828838c5f61e6393ba7a0abcc9f66276fc6ece0f4e1768cddf8853bb2d551b"
  }
}

/**
 * Each byte becomes two lowercase hex digits; Formatter treats a negative Byte as unsigned, so -1
 * gives "ff".
 */
internal fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

/**
 * Each pair of hex digits becomes one byte, e.g. "ff" gives 255 and then -1 as a Byte; the input
 * must have an even length.
 */
internal fun String.fromHex() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/**
 * NO_WRAP leaves out line breaks, so the string matches what the module returns.
 */
internal fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

/**
 * Base64.decode throws IllegalArgumentException on text that is not base64.
 */
internal fun b64(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
