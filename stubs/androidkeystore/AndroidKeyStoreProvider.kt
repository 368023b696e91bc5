/*
 * Stand-in for the Android Keystore (secure hardware), which Robolectric lacks: a JCA provider
 * named "AndroidKeyStore" that keeps AES keys in memory. It has no StrongBox (asking for it throws
 * StrongBoxUnavailableException, as a device without one does) and reports its keys as software.
 * It enforces no user authentication. install() puts a fresh, empty one in place, as the platform
 * would.
 */
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory Android Keystore stand-in") {
  private val secretKeys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())
  private val specs = Collections.synchronizedMap(mutableMapOf<String, KeyGenParameterSpec>())

  init {
    service("KeyStore", "AndroidKeyStore") { MemoryKeyStore() }
    service("KeyGenerator", "AES") { AesKeyGenerator() }
    service("SecretKeyFactory", "AES") { KeyInfoFactory() }
  }

  private fun service(type: String, algorithm: String, create: () -> Any) =
    putService(object : Service(this, type, algorithm, javaClass.name, null, null) {
      override fun newInstance(constructorParameter: Any?) = create()
    })

  private inner class MemoryKeyStore : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}

    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()

    // The key is returned with its raw bytes readable; a key from the real Android Keystore gives
    // null from getEncoded().
    override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
      secretKeys[alias]?.let { KeyStore.SecretKeyEntry(it) }

    override fun engineContainsAlias(alias: String) = secretKeys.containsKey(alias)

    override fun engineDeleteEntry(alias: String) {
      secretKeys.remove(alias)
      specs.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(secretKeys.keys.toList())

    override fun engineSize() = secretKeys.size

    override fun engineIsKeyEntry(alias: String) = secretKeys.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String) = false

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
  }

  private inner class AesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
      if (random != null) this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
      val s = spec ?: throw IllegalStateException("not initialized")
      if (s.isStrongBoxBacked) throw StrongBoxUnavailableException("no StrongBox on this device")
      val bytes = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also { random.nextBytes(it) }
      // A plain SecretKeySpec works in any Cipher, whatever the spec's purposes and block modes.
      // The platform keystore enforces those and, unless randomized encryption is turned off,
      // refuses an IV supplied for encryption.
      return SecretKeySpec(bytes, "AES").also {
        secretKeys[s.keystoreAlias] = it
        specs[s.keystoreAlias] = s
      }
    }
  }

  private inner class KeyInfoFactory : SecretKeyFactorySpi() {
    override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>): KeySpec {
      val alias = secretKeys.entries.firstOrNull { it.value === key }?.key ?: throw IllegalArgumentException("unknown key")
      val s = specs.getValue(alias)
      return KeyInfo(
        alias, false, KeyProperties.ORIGIN_GENERATED, key.encoded.size * 8, null, null, null, s.purposes,
        s.encryptionPaddings, s.signaturePaddings, emptyArray(), s.blockModes, s.isUserAuthenticationRequired,
        s.userAuthenticationValidityDurationSeconds, s.userAuthenticationType, false,
        s.isUserAuthenticationValidWhileOnBody, s.isUnlockedDeviceRequired, s.isUserPresenceRequired,
        s.isInvalidatedByBiometricEnrollment, s.isUserConfirmationRequired, KeyProperties.SECURITY_LEVEL_SOFTWARE,
        -1,
      )
    }

    override fun engineGenerateSecret(keySpec: KeySpec): SecretKey = throw UnsupportedOperationException()

    override fun engineTranslateKey(key: SecretKey): SecretKey = throw UnsupportedOperationException()
  }

  companion object {
    /** Replaces any earlier instance with a fresh, empty keystore. */
    fun install() {
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
