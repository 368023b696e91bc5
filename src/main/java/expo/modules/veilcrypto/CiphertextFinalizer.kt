/*
 * Finishes a supplied Cipher over the held ciphertext with one doFinal call and returns its
 * output.
 */
package expo.modules.veilcrypto

import javax.crypto.Cipher

internal class CiphertextFinalizer(private val ct: ByteArray) : Function1<Cipher, ByteArray> {
  override fun invoke(cipher: Cipher): ByteArray = cipher.doFinal(ct)
}
