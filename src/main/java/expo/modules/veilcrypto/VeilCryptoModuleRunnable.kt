package expo.modules.veilcrypto

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import kotlin.jvm.internal.Ref

/**
 * Bundles every argument of VeilCryptoModule.showPrompt so the call can run as a Runnable on
 * another thread. The Ref holders, the handled flag and the latch are passed by reference, so
 * anything written to them is seen by the code that created them.
 */
internal class VeilCryptoModuleRunnable(
  private val activity: FragmentActivity,
  private val promptRef: Ref.ObjectRef<BiometricPrompt?>,
  private val promptInfo: BiometricPrompt.PromptInfo,
  private val cipher: Cipher,
  private val module: VeilCryptoModule,
  private val handled: AtomicBoolean,
  private val op: (Cipher) -> ByteArray,
  private val errorRef: Ref.ObjectRef<Exception?>,
  private val resultRef: Ref.ObjectRef<VeilCryptoModule.AuthedResult?>,
  private val latch: CountDownLatch,
) : Runnable {
  override fun run() {
    VeilCryptoModule.showPrompt(
        activity,
        promptRef,
        promptInfo,
        cipher,
        module,
        handled,
        op,
        errorRef,
        resultRef,
        latch
    )
  }
}
