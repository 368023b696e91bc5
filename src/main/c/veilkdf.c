/*
 * libveilkdf: PBKDF2-HMAC-SHA-256 for expo.modules.veilcrypto.Pbkdf2Sha256, on OpenSSL's
 * libcrypto. Fills out (its length is dkLen) and returns 0, or non-zero on failure.
 */
#include <jni.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>

JNIEXPORT jint JNICALL
Java_expo_modules_veilcrypto_Pbkdf2Sha256_nativeDerive(JNIEnv *env, jclass cls, jbyteArray password,
                                                       jbyteArray salt, jint iterations, jbyteArray out) {
  (void) cls;
  if (password == NULL || salt == NULL || out == NULL || iterations <= 0) return 1;
  jsize pwLen = (*env)->GetArrayLength(env, password);
  jsize saltLen = (*env)->GetArrayLength(env, salt);
  jsize outLen = (*env)->GetArrayLength(env, out);
  if (outLen <= 0) return 1;

  jbyte *pw = (*env)->GetByteArrayElements(env, password, NULL);
  jbyte *s = (*env)->GetByteArrayElements(env, salt, NULL);
  jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
  int ok = pw != NULL && s != NULL && o != NULL &&
           PKCS5_PBKDF2_HMAC((const char *) pw, pwLen, (const unsigned char *) s, saltLen, iterations,
                             EVP_sha256(), outLen, (unsigned char *) o) == 1;

  /* The password copy is wiped before release; the output is copied back only on success. */
  if (pw != NULL) {
    OPENSSL_cleanse(pw, (size_t) pwLen);
    (*env)->ReleaseByteArrayElements(env, password, pw, JNI_ABORT);
  }
  if (s != NULL) (*env)->ReleaseByteArrayElements(env, salt, s, JNI_ABORT);
  if (o != NULL) (*env)->ReleaseByteArrayElements(env, out, o, ok ? 0 : JNI_ABORT);
  return ok ? 0 : 2;
}
