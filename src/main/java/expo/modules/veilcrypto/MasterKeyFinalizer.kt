/*
 * Finishes a supplied Cipher over the held master bytes with one doFinal call and returns its
 * output.
 */
package expo.modules.veilcrypto

import javax.crypto.Cipher

internal class MasterKeyFinalizer(private val master: ByteArray) : Function1<Cipher, ByteArray> {
  override fun invoke(cipher: Cipher): ByteArray = cipher.doFinal(master)
}
