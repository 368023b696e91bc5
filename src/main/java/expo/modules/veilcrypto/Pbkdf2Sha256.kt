/*
 * Derives PBKDF2-HMAC-SHA-256 keys through a native library when it loaded, otherwise through the
 * platform SecretKeyFactory. derive validates inputs, then either calls deriveJca or encodes the
 * password with passwordUtf8, runs nativeDerive and zeroes those bytes afterward.
 */
package expo.modules.veilcrypto

import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PBKDF2-HMAC-SHA-256. Uses the native libveilkdf when it is loaded; otherwise JCA.
 */
object Pbkdf2Sha256 {
  /**
   * Evaluated once on first use; any loading failure selects the JCA path for every later call.
   */
  val nativeAvailable =
    try {
      System.loadLibrary("veilkdf")
      true
    } catch (_: Throwable) {
      false
    }

  @Throws(CharacterCodingException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
  fun derive(password: String, salt: ByteArray, iterations: Int, dkLen: Int): ByteArray {
    // Checked before choosing a path, so both paths reject these inputs alike.
    if (iterations <= 0 || dkLen <= 0) {
      throw IllegalArgumentException("invalid iterations or dkLen")
    }
    if (password.isEmpty()) {
      throw IllegalArgumentException("password empty")
    }
    if (!nativeAvailable) {
      return deriveJca(password, salt, iterations, dkLen)
    }
    val passwordUtf8 = passwordUtf8(password)
    try {
      val out = ByteArray(dkLen)
      // Fills out in place; a nonzero code is treated as failure.
      val rc = nativeDerive(passwordUtf8, salt, iterations, out)
      if (rc != 0) {
        throw IllegalStateException("native pbkdf2 failed ($rc)")
      }
      return out
    } finally {
      passwordUtf8.fill(0)
    }
  }

  @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
  fun deriveJca(password: String, salt: ByteArray, iterations: Int, dkLen: Int): ByteArray {
    // Length is in bits: dkLen 32 requests 256.
    val spec = PBEKeySpec(password.toCharArray(), salt, iterations, dkLen * 8)
    try {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    } finally {
      spec.clearPassword()
    }
  }

  @Throws(CharacterCodingException::class)
  fun passwordUtf8(password: String): ByteArray {
    val buf = Charsets.UTF_8.newEncoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
      .encode(CharBuffer.wrap(password))
    // The backing array can exceed the encoded data, so copy only the remaining bytes.
    val out = ByteArray(buf.remaining())
    buf.get(out)
    // Wipe the encoder's backing array so the password bytes don't linger
    if (buf.hasArray()) {
      buf.array().fill(0)
    }
    return out
  }

  @JvmStatic
  private external fun nativeDerive(password: ByteArray, salt: ByteArray, iterations: Int, out: ByteArray): Int
}
