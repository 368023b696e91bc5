/*
 * Gets a decrypt-mode Cipher from the module, with GCM parameters of a 128-bit tag and the stored
 * IV.
 */
package expo.modules.veilcrypto

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

internal class DecryptCipherProvider(private val module: VeilCryptoModule, private val iv: ByteArray) : () -> Cipher {
  override fun invoke(): Cipher = module.loadSeCipher(Cipher.DECRYPT_MODE, GCMParameterSpec(128, iv))
}
