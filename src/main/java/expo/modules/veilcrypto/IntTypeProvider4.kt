/*
 * Supplies the reflected KType of Int each time it is invoked.
 */
package expo.modules.veilcrypto

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object IntTypeProvider4 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
