package expo.modules.veilcrypto

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import android.util.Base64
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.KeyStore
import java.security.ProviderException
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref

// VeilCryptoModule — Expo module exposing PBKDF2-HMAC-SHA256 and AES-256-GCM
// helpers, a biometric-gated Android Keystore key wrap/unwrap, call-audio
// routing, the ringer mode and screen-capture events to JS.
//
// The async functions use the Promise form; the biometric-gated ones block
// their calling thread on the prompt, so they must never run on the main
// looper (runAuthed enforces this).

class VeilCryptoModule : Module() {
  /**
   * Main-looper handler: hosts the biometric prompt and backs the fallback executor where
   * Activity.mainExecutor (API 28) is unavailable.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun definition() = ModuleDefinition {
    Name("VeilCrypto")

    // Screen-capture detection (API 34+): the callback is registered while the
    // activity is in the foreground and removed when it goes to the background.
    // `captureCallback != null` guards against double registration.
    Events("onScreenCapture")
    OnActivityEntersForeground {
      val activity = appContext.currentActivity
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && activity != null && captureCallback == null) {
        val cb = VeilCryptoModuleScreenCaptureCallback(this@VeilCryptoModule)
        try {
          activity.registerScreenCaptureCallback(mainExecutor(), cb)
          // Set only after registration succeeds, so a SecurityException leaves it null and the
          // next foreground tries again.
          captureCallback = cb
        } catch (_: SecurityException) {
        }
      }
    }
    OnActivityEntersBackground {
      val activity = appContext.currentActivity
      val cb = captureCallback
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && activity != null && cb != null) {
        try {
          activity.unregisterScreenCaptureCallback(cb)
        } catch (_: Exception) {
        }
      }
      // Cleared even if unregistering failed or no activity was present, so the next foreground
      // registers afresh.
      captureCallback = null
    }

    // ============================================================
    // Audio helpers (sync functions)
    // ============================================================

    // System ringer mode.
    Function("ringerMode") {
      val ctx = appContext.reactContext?.applicationContext
      val am = ctx?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      // With no AudioManager the mode is reported as "normal".
      when (am?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL) {
        AudioManager.RINGER_MODE_SILENT -> "silent"
        AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
        else -> "normal"
      }
    }

    // calling=true: communication mode, routed to a headset if one is present,
    // else the earpiece. calling=false: back to normal mode.
    Function("setCallAudioMode") { calling: Boolean ->
      val ctx = appContext.reactContext?.applicationContext
      val am = ctx?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      if (am == null) {
        false
      } else {
        try {
          if (calling) {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              // When neither a headset nor an earpiece is listed, routing is left untouched but
              // the mode change stays and true is returned.
              val devices = am.getAvailableCommunicationDevices()
              val target = devices.firstOrNull {
                it.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                  it.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                  it.getType() == AudioDeviceInfo.TYPE_USB_HEADSET ||
                  it.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                  it.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
              } ?: devices.firstOrNull { it.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
              if (target != null) am.setCommunicationDevice(target)
            } else {
              // Before S, routing is only steered off the speaker; the system picks the device.
              @Suppress("DEPRECATION")
              am.setSpeakerphoneOn(false)
            }
          } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              // The communication device is cleared before the mode returns to normal.
              am.clearCommunicationDevice()
            }
            am.mode = AudioManager.MODE_NORMAL
          }
          true
        } catch (_: Exception) {
          // Any exception yields false; the mode may already have been changed.
          false
        }
      }
    }

    // ============================================================
    // Keystore AES-256-GCM key wrap behind a biometric prompt
    // ============================================================

    // Whether a strong biometric can authenticate on this device.
    Function("seIsAvailable") {
      // With no React context this reports false.
      val ctx = appContext.reactContext?.applicationContext ?: return@Function false
      BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
        BiometricManager.BIOMETRIC_SUCCESS
    }

    // PBKDF2-HMAC-SHA256 with bounded iterations and output length; hex result.
    AsyncFunction("pbkdf2Sha256") { pin: String, saltHex: String, iterations: Int, dkLen: Int, promise: Promise ->
      try {
        val salt = hexToBytes(saltHex)
        // hexToBytes returns an empty array for an empty, odd-length or non-hex string, so this
        // one check rejects all three.
        if (salt.isEmpty()) throw CodedException("ERR_INVALID_SALT", "invalid salt hex", null)
        // Iterations must be 100,000 to 1,000,000; dkLen 16 to 64 bytes, e.g. 32 gives 64 hex
        // chars.
        if (iterations !in PBKDF2_MIN_ITERATIONS..PBKDF2_MAX_ITERATIONS || dkLen !in 16..64) {
          throw CodedException("ERR_INVALID_PARAMS", "pbkdf2Sha256: unsupported iterations or dkLen", null)
        }
        val derived = Pbkdf2Sha256.derive(pin, salt, iterations, dkLen)
        // The derived bytes are zeroed after resolving; the hex string cannot be.
        try { promise.resolve(bytesToHex(derived)) } finally { derived.fill(0) }
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Exception) {
        promise.reject("ERR_PBKDF2", "pbkdf2Sha256 failed: " + e.message, e)
      }
    }

    // One-shot AES-256-GCM encrypt with a caller-supplied key (software).
    AsyncFunction("aesGcmEncrypt") { keyHex: String, ivHex: String, plaintextB64: String, aadHex: String, promise: Promise ->
      try {
        val key = hexToBytes(keyHex)
        if (key.size != 32) throw CodedException("ERR_BAD_KEY", "aesGcmEncrypt: key must be 32 bytes", null)
        val iv = hexToBytes(ivHex)
        if (iv.size != 12) throw CodedException("ERR_BAD_IV", "aesGcmEncrypt: iv must be 12 bytes", null)
        val plaintext = b64ToBytes(plaintextB64)
          ?: throw CodedException("ERR_BAD_INPUT", "aesGcmEncrypt: invalid base64 plaintext", null)
        // An empty aadHex means no AAD. The tag covers the AAD, so aesGcmDecrypt needs the same
        // value.
        val aad = hexToBytes(aadHex)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128-bit tag. GCM requires a distinct IV for every encryption under the same key.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        if (aad.isNotEmpty()) cipher.updateAAD(aad)
        // Output is ciphertext followed by the 16-byte tag, e.g. 100 plaintext bytes become 116.
        val ctTag = cipher.doFinal(plaintext)
        key.fill(0)
        plaintext.fill(0)
        promise.resolve(bytesToB64(ctTag))
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Exception) {
        promise.reject("ERR_AES", "aesGcmEncrypt failed: " + e.message, e)
      }
    }

    // One-shot AES-256-GCM decrypt. Any auth failure → ERR_GCM_AUTH and
    // nothing is returned (the AEADBadTagException path never yields bytes).
    AsyncFunction("aesGcmDecrypt") { keyHex: String, ivHex: String, ctTagB64: String, aadHex: String, promise: Promise ->
      try {
        val key = hexToBytes(keyHex)
        if (key.size != 32) throw CodedException("ERR_BAD_KEY", "aesGcmDecrypt: key must be 32 bytes", null)
        val iv = hexToBytes(ivHex)
        if (iv.size != 12) throw CodedException("ERR_BAD_IV", "aesGcmDecrypt: iv must be 12 bytes", null)
        val ctTag = b64ToBytes(ctTagB64)
          ?: throw CodedException("ERR_BAD_INPUT", "aesGcmDecrypt: invalid base64 ciphertext", null)
        // 16 bytes is a bare tag, i.e. an empty plaintext.
        if (ctTag.size < 16) {
          throw CodedException("ERR_BAD_INPUT", "aesGcmDecrypt: ciphertext shorter than a bare GCM tag", null)
        }
        val aad = hexToBytes(aadHex)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        if (aad.isNotEmpty()) cipher.updateAAD(aad)
        val plaintext = try {
          cipher.doFinal(ctTag)
        } catch (e: AEADBadTagException) {
          // The cause is dropped; every tag or AAD mismatch gives the same error.
          throw CodedException("ERR_GCM_AUTH", "authentication failure (GCM tag mismatch)", null)
        }
        key.fill(0)
        try {
          promise.resolve(bytesToB64(plaintext))
        } finally {
          plaintext.fill(0)
        }
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Exception) {
        promise.reject("ERR_AES", "aesGcmDecrypt failed: " + e.message, e)
      }
    }

    // Random bytes from SecureRandom, base64-encoded.
    AsyncFunction("randomBytesBase64") { length: Int, promise: Promise ->
      try {
        // Accepts 1 byte up to 64 MiB (67,108,864).
        if (length <= 0 || length > 64 * 1024 * 1024) {
          throw CodedException("ERR_BAD_LENGTH", "randomBytesBase64: length out of range", null)
        }
        val buf = ByteArray(length)
        SecureRandom().nextBytes(buf)
        promise.resolve(bytesToB64(buf))
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Exception) {
        promise.reject("ERR_RANDOM", "randomBytesBase64 failed: " + e.message, e)
      }
    }

    // Wrap the master key with the biometric-gated Keystore key:
    //   ct   = [0x01] || [wrap iv] || [wrap ciphertext||tag]
    //   eph  = 32 fresh random bytes
    //   salt = 32 fresh random bytes
    //   hw   = hardware tier of the wrap key
    AsyncFunction("seWrapKey") { masterKeyB64: String, promise: Promise ->
      try {
        val masterKey = b64ToBytes(masterKeyB64)
        if (masterKey == null || masterKey.isEmpty()) {
          throw CodedException("ERR_SE_INPUT", "seWrapKey: master key is not valid base64", null)
        }
        val wrapped = try {
          // Encrypt passes no GCM spec, so the Keystore chooses the IV; it is read back from
          // cipher.iv.
          runAuthed(
            newCipher = EncryptCipherProvider(this@VeilCryptoModule),
            op = MasterKeyFinalizer(masterKey),
          )
        } finally {
          // The master key is zeroed whether or not the prompt succeeded.
          masterKey.fill(0)
        }

        // Blob layout: [version(1)] || [iv(12)] || [ciphertext||tag].
        val blob = ByteArray(1 + 12 + wrapped.output.size)
        blob[0] = SE_BLOB_VERSION
        // Exactly 12 IV bytes are copied; seUnwrapKey reads back the same fixed 12.
        System.arraycopy(wrapped.ivBytes, 0, blob, 1, 12)
        System.arraycopy(wrapped.output, 0, blob, 1 + 12, wrapped.output.size)

        val random = SecureRandom()
        // eph and salt are fresh per call and take no part in the wrap or in ct.
        val eph = ByteArray(32).also { random.nextBytes(it) }
        val salt = ByteArray(32).also { random.nextBytes(it) }

        // Hardware tier actually backing the wrap key, for diagnostics.
        val hw = seKeyHardware()
        Log.i("veil-se", "wrap key hw=$hw")
        promise.resolve(
          mapOf(
            "eph" to bytesToB64(eph),
            "salt" to bytesToB64(salt),
            "ct" to bytesToB64(blob),
            "hw" to hw, // "strongbox" | "tee" | "software" | "unknown"
          )
        )
      } catch (e: SeAuthCancelled) {
        promise.reject("ERR_SE_CANCELLED", "seWrapKey: biometric prompt cancelled (${e.message})", e)
      } catch (e: SeAuthTimeout) {
        promise.reject("ERR_SE_TIMEOUT", "seWrapKey: biometric prompt timed out", e)
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Exception) {
        promise.reject("ERR_SE", "seWrapKey failed: " + e.message, e)
      }
    }

    // Unwrap a sealed blob from seWrapKey behind a biometric prompt and
    // return the unwrapped key as base64. Only the blob argument is used.
    AsyncFunction("seUnwrapKey") { saltB64: String, phaseBlinderB64: String, blobB64: String, promise: Promise ->
      try {
        // Shortest valid blob: version(1) + iv(12) + bare GCM tag(16).
        val blob = b64ToBytes(blobB64)
        // 29 = 1 + 12 + 16. Any version byte other than SE_BLOB_VERSION is rejected before a
        // prompt is shown.
        if (blob == null || blob.size < 29 || blob[0] != SE_BLOB_VERSION) {
          throw CodedException("ERR_SE_INPUT", "seUnwrapKey: malformed sealed blob", null)
        }
        val wrapIv = blob.copyOfRange(1, 1 + 12)
        val wrapCt = blob.copyOfRange(1 + 12, blob.size)
        val unwrapped = runAuthed(
          newCipher = DecryptCipherProvider(this@VeilCryptoModule, wrapIv),
          op = CiphertextFinalizer(wrapCt),
        )
        try {
          promise.resolve(bytesToB64(unwrapped.output))
        } finally {
          // The byte array is wiped after resolving; the base64 string handed to JS cannot be.
          unwrapped.output.fill(0)
        }
      } catch (e: SeAuthCancelled) {
        promise.reject("ERR_SE_CANCELLED", "seUnwrapKey: biometric prompt cancelled (${e.message})", e)
      } catch (e: SeAuthTimeout) {
        promise.reject("ERR_SE_TIMEOUT", "seUnwrapKey: biometric prompt timed out", e)
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Exception) {
        promise.reject("ERR_SE", "seUnwrapKey failed: " + e.message, e)
      }
    }

    // Reset = delete the Keystore key and recreate it, all inside this async
    // function, so the next seWrapKey finds a ready key.
    AsyncFunction("seResetKey") { promise: Promise ->
      try {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // Deletion is checked below with a fresh KeyStore instance, not this one.
        if (ks.containsAlias(SE_KEY_ALIAS)) ks.deleteEntry(SE_KEY_ALIAS)

        // Verify the key is really gone — never report a reset that didn't happen.
        val check = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        if (check.containsAlias(SE_KEY_ALIAS)) {
          throw CodedException("ERR_SE", "seResetKey: old Keystore key still present after delete", null)
        }

        // Recreate so the next wrap finds a ready key.
        ensureSeKey()
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("ERR_SE", "seResetKey failed: " + e.message, e)
      }
    }

    // The wrap key's hardware tier as probed from its KeyInfo —
    // strongbox | tee | software | unknown.
    AsyncFunction("seKeyInfo") { promise: Promise ->
      try {
        val hw = seKeyHardware()
        // True for "strongbox" and "tee"; the latter includes UNKNOWN_SECURE.
        promise.resolve(mapOf("hw" to hw, "insideSecureHardware" to (hw == "strongbox" || hw == "tee")))
      } catch (e: Exception) {
        promise.reject("ERR_SE", "seKeyInfo failed: " + e.message, e)
      }
    }
  }

  // ============================================================
  // Screen-capture callback
  // ============================================================

  private var captureCallback: Activity.ScreenCaptureCallback? = null

  /** A `java.util.concurrent.Executor` bound to the main thread. */
  private fun mainExecutor(): Executor {
    val activity = appContext.currentActivity
    return if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      activity.mainExecutor
    } else {
      Executor { runnable -> mainHandler.post(runnable) }
    }
  }

  // ============================================================
  // Keystore wrap helpers + biometric runner
  // ============================================================

  /** The current activity if it is a [FragmentActivity], as [BiometricPrompt] needs. */
  private fun currentFragmentActivity(): FragmentActivity? =
    appContext.currentActivity as? FragmentActivity

  /** Thrown when the biometric prompt ends with an error (cancel / lockout / hw unavailable). */
  internal class SeAuthCancelled(val code: Int, why: String) :
    Exception("biometric prompt ended (" + code + ": " + why + ")")

  private class SeAuthTimeout : Exception()

  /**
   * Runs [op] behind a biometric prompt, with a fresh cipher from [newCipher]
   * per attempt. A key-authentication failure is retried once.
   */
  private fun runAuthed(newCipher: () -> Cipher, op: (Cipher) -> ByteArray): AuthedResult {
    // This call blocks until the prompt on the UI thread reports back, so
    // calling it on the main looper would deadlock. Fail loudly instead.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw CodedException(
        "ERR_SE",
        "biometric key operation called on the main thread",
        null,
      )
    }
    var lastErr: Exception? = null
    // Up to two attempts; each shows a new prompt with a fresh Cipher.
    for (attempt in 1 until 3) {
      try {
        // newCipher runs per attempt, so each prompt authorizes a freshly initialized cipher.
        return promptOnce(newCipher(), op)
      } catch (e: IllegalBlockSizeException) {
        lastErr = e
      } catch (e: UserNotAuthenticatedException) {
        lastErr = e
      } catch (e: ProviderException) {
        lastErr = e
      }
    }
    // Reached only after both attempts failed; the last cause is kept.
    throw CodedException("ERR_SE", "biometric key operation failed: " + lastErr?.message, lastErr)
  }

  /** Shows one biometric prompt bound to [cipher] and runs [op] once authenticated.
   *  Throws [SeAuthCancelled] on a prompt error and [SeAuthTimeout] when no
   *  result arrives in time. */
  private fun promptOnce(cipher: Cipher, op: (Cipher) -> ByteArray): AuthedResult {
    // Re-checked per attempt: the activity may be gone by now.
    val activity = currentFragmentActivity()
      ?: throw CodedException("ERR_SE_UNAVAILABLE", "no biometric-capable activity is in the foreground", null)

    // The calling thread blocks on the latch until the prompt reports a result;
    // only the first result (or the timeout) counts.
    val latch = CountDownLatch(1)
    val done = AtomicBoolean(false)
    // Written on the main thread and read after latch.await; countDown/await orders those writes
    // before the reads.
    val result = Ref.ObjectRef<AuthedResult?>()
    val failure = Ref.ObjectRef<Exception?>()

    // Holder so the timeout path can cancel a prompt that is only created later on the main
    // thread.
    val promptRef = Ref.ObjectRef<BiometricPrompt?>()
    val promptInfo = BiometricPrompt.PromptInfo.Builder()
      .setTitle("Vardum")
      .setSubtitle("Unlock your identity key")
      .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
      .setNegativeButtonText("Cancel")
      .setConfirmationRequired(false)
      .build()

    // The op runs in the success callback (PromptAuthCallback) on the authenticated cipher; any
    // exception there ends this attempt with that failure.
    mainHandler.post(
      VeilCryptoModuleRunnable(activity, promptRef, promptInfo, cipher, this, done, op, failure, result, latch)
    )

    // Waits at most 120 s (SE_PROMPT_TIMEOUT_S) on the calling thread for the first prompt result.
    if (!latch.await(SE_PROMPT_TIMEOUT_S, TimeUnit.SECONDS)) {
      // Timed out: if no result has been claimed yet, claim the slot, close
      // the dialog on the UI thread and fail. Otherwise a result is being
      // delivered right now — wait for it.
      if (done.compareAndSet(false, true)) {
        mainHandler.post {
          try { promptRef.element?.cancelAuthentication() } catch (_: Exception) {}
        }
        throw SeAuthTimeout()
      }
      // Another thread won the compareAndSet in finish and is about to count down, so this
      // unbounded wait ends promptly and its result is used instead of a timeout.
      latch.await()
    }
    // A recorded failure wins over any result.
    failure.element?.let { throw it }
    return result.element ?: throw CodedException("ERR_SE", "se operation failed without a result", null)
  }

  internal class AuthedResult(val output: ByteArray, val ivBytes: ByteArray)

  // ============================================================
  // Keystore key lifecycle
  // ============================================================

  /** Lazily create the biometric-gated AES-256-GCM wrap key, StrongBox-backed when possible. */
  private fun ensureSeKey() {
    val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    // An existing key is kept as is, whatever parameters it was created with.
    if (ks.containsAlias(SE_KEY_ALIAS)) return

    val base = KeyGenParameterSpec.Builder(
      SE_KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .setUserAuthenticationRequired(true)
      // A newly enrolled biometric permanently invalidates the key.
      .setInvalidatedByBiometricEnrollment(true)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Timeout 0 means every use needs a fresh strong-biometric authentication; pre-30, -1
      // likewise ties each use to an authenticated CryptoObject.
      base.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
    } else {
      base.setUserAuthenticationValidityDurationSeconds(-1)
    }

    // Try StrongBox first; fall back to the default Keystore backing.
    val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        // Without StrongBox, generation throws StrongBoxUnavailableException, a ProviderException;
        // the same builder is then reused with the flag off.
        base.setIsStrongBoxBacked(true)
        gen.init(base.build())
        gen.generateKey()
        return
      } catch (_: ProviderException) {
        // No StrongBox — retry without it.
        base.setIsStrongBoxBacked(false)
      }
    }
    gen.init(base.build())
    gen.generateKey()
  }

  private fun loadSeSecretKey(): SecretKey {
    ensureSeKey()
    val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    val entry = ks.getEntry(SE_KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
      ?: throw CodedException("ERR_SE_KEY", "Keystore wrap key unavailable (re-enrolled biometrics?)", null)
    return entry.secretKey
  }

  // A permanently invalidated key surfaces as ERR_SE_KEY.
  internal fun loadSeCipher(opmode: Int, gcmSpec: GCMParameterSpec?): Cipher {
    val key = loadSeSecretKey()
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    try {
      // Decrypt supplies the blob's IV; encrypt lets the Keystore generate one.
      if (gcmSpec != null) cipher.init(opmode, key, gcmSpec) else cipher.init(opmode, key)
    } catch (e: KeyPermanentlyInvalidatedException) {
      // ensureSeKey will not replace an invalidated key because its alias still exists; seResetKey
      // deletes it first.
      throw CodedException("ERR_SE_KEY", "Keystore wrap key was invalidated (biometrics changed); reset needed", e)
    }
    return cipher
  }

  /** StrongBox / TEE / software — from the Keystore key's own KeyInfo. */
  private fun seKeyHardware(): String {
    return try {
      // This creates the key if it is missing; any failure along the way yields "unknown".
      val key = loadSeSecretKey()
      val factory = SecretKeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE)
      val info = factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // KeyInfo.getSecurityLevel() needs API 31
        when (info.securityLevel) {
          KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
          KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
          KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
          // UNKNOWN_SECURE is reported as "tee", so seKeyInfo counts it as inside secure hardware.
          KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE -> "tee"
          else -> "unknown"
        }
      } else {
        // Before API 31 only "tee" or "software" can be reported.
        @Suppress("DEPRECATION")
        if (info.isInsideSecureHardware) "tee" else "software"
      }
    } catch (_: Exception) {
      "unknown"
    }
  }

  // ============================================================
  // Crypto helpers
  // ============================================================

  private fun hexToBytes(hex: String): ByteArray {
    // E.g. "0aFF" gives [0x0A, 0xFF]. Odd length or any non-hex char gives an empty array rather
    // than throwing.
    val chars = hex.toCharArray()
    if (chars.size % 2 != 0) return byteArrayOf()
    val out = ByteArray(chars.size / 2)
    for (i in out.indices) {
      val hi = hexDigit(chars[2 * i]) ?: return byteArrayOf()
      val lo = hexDigit(chars[2 * i + 1]) ?: return byteArrayOf()
      out[i] = ((hi shl 4) or lo).toByte()
    }
    return out
  }

  private fun hexDigit(c: Char): Int? = when (c) {
    in '0'..'9' -> c - '0'
    in 'a'..'f' -> c - 'a' + 10
    in 'A'..'F' -> c - 'A' + 10
    else -> null
  }

  private fun bytesToHex(bytes: ByteArray): String {
    val sb = StringBuilder(bytes.size * 2)
    for (byte in bytes) {
      // Masks the signed byte to 0..255, e.g. -1 becomes 255, i.e. "ff".
      val unsigned = byte.toInt() and 0xFF
      sb.append("0123456789abcdef"[unsigned ushr 4])
      sb.append("0123456789abcdef"[unsigned and 0x0F])
    }
    return sb.toString()
  }

  private fun b64ToBytes(b64: String): ByteArray? =
    try {
      // Invalid base64 gives null instead of throwing.
      Base64.decode(b64, Base64.NO_WRAP)
    } catch (_: IllegalArgumentException) {
      null
    }

  private fun bytesToB64(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.NO_WRAP)

  companion object {
    /** Shows the prompt on the main thread; posted by promptOnce as a [VeilCryptoModuleRunnable]. */
    internal fun showPrompt(
      activity: FragmentActivity,
      promptRef: Ref.ObjectRef<BiometricPrompt?>,
      promptInfo: BiometricPrompt.PromptInfo,
      cipher: Cipher,
      module: VeilCryptoModule,
      handled: AtomicBoolean,
      op: (Cipher) -> ByteArray,
      errorRef: Ref.ObjectRef<Exception?>,
      resultRef: Ref.ObjectRef<AuthedResult?>,
      latch: CountDownLatch,
    ) {
      try {
        // The callback runs on the main thread, so op (the Keystore doFinal) runs there too.
        val executor =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) activity.mainExecutor else Executor { r -> module.mainHandler.post(r) }
        val authCallback = PromptAuthCallback(handled, cipher, op, resultRef, errorRef, latch)
        val prompt = BiometricPrompt(activity, executor, authCallback)
        promptRef.element = prompt
        prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
      } catch (e: Exception) {
        promptOnceFinish(handled, resultRef, errorRef, latch, null, e)
      }
    }

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    // SE blob version + Keystore wrap-key alias.
    private const val SE_BLOB_VERSION: Byte = 0x01
    private const val SE_KEY_ALIAS = "veil-se-wrap-key"

    // Upper bound on waiting for one biometric prompt.
    private const val SE_PROMPT_TIMEOUT_S = 120L

    // PBKDF2 iteration bounds.
    private const val PBKDF2_MIN_ITERATIONS = 100_000
    private const val PBKDF2_MAX_ITERATIONS = 1_000_000
  }
}

/**
 * Settles one promptOnce attempt. Only the first of success, error, post failure or timeout is
 * kept; later callbacks return here without touching result or failure.
 */
internal fun promptOnceFinish(
  finished: AtomicBoolean,
  result: Ref.ObjectRef<VeilCryptoModule.AuthedResult?>,
  failure: Ref.ObjectRef<Exception?>,
  latch: CountDownLatch,
  r: VeilCryptoModule.AuthedResult?,
  f: Exception?,
) {
  if (!finished.compareAndSet(false, true)) return
  result.element = r
  failure.element = f
  latch.countDown()
}
