/*
 * Turns BiometricPrompt outcomes into one recorded outcome: a successful authentication runs `op`
 * on a cipher and stores its output with that cipher's IV, while an error stores a cancellation
 * exception. Both paths hand the shared finished flag, result and failure refs and latch to
 * promptOnceFinish.
 */
package expo.modules.veilcrypto

import androidx.biometric.BiometricPrompt
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import kotlin.jvm.internal.Ref

/**
 * BiometricPrompt callback. Runs `op` on the cipher from the authenticated
 * CryptoObject, or on the given cipher when the result carries none.
 */
internal class PromptAuthCallback(
  private val finished: AtomicBoolean,
  private val cipher: Cipher?,
  private val op: (Cipher) -> ByteArray,
  private val result: Ref.ObjectRef<VeilCryptoModule.AuthedResult?>,
  private val failure: Ref.ObjectRef<Exception?>,
  private val latch: CountDownLatch,
) : BiometricPrompt.AuthenticationCallback() {

  override fun onAuthenticationSucceeded(
    authResult: BiometricPrompt.AuthenticationResult,
  ) {
    // Once the finished flag is set, `op` is not run again.
    if (finished.get()) return
    val usedCipher = (authResult.cryptoObject?.cipher ?: cipher)!!
    try {
      val out = op(usedCipher)
      // The IV is read after `op` has run, from the same cipher it ran on.
      promptOnceFinish(finished, result, failure, latch, VeilCryptoModule.AuthedResult(out, usedCipher.iv), null)
    } catch (e: AEADBadTagException) {
      // A GCM tag mismatch becomes a coded ERR_GCM_AUTH error instead of the raw exception.
      promptOnceFinish(
        finished,
        result,
        failure,
        latch,
        null,
        CodedException("ERR_GCM_AUTH", "authentication failure (GCM tag mismatch)", null),
      )
    } catch (e: Exception) {
      promptOnceFinish(finished, result, failure, latch, null, e)
    }
  }

  override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
    promptOnceFinish(
      finished,
      result,
      failure,
      latch,
      null,
      VeilCryptoModule.SeAuthCancelled(errorCode, errString.toString()),
    )
  }

  override fun onAuthenticationFailed() {
    // A single rejected attempt; the prompt stays open for another one.
  }
}
