/*
 * Gets an encrypt-mode Cipher from the module, passing no algorithm parameters.
 */
package expo.modules.veilcrypto

import javax.crypto.Cipher

internal class EncryptCipherProvider(private val module: VeilCryptoModule) : () -> Cipher {
  override fun invoke(): Cipher = module.loadSeCipher(Cipher.ENCRYPT_MODE, null)
}
