/*
 * Checks that TestHost builds the modules that expo-module.config.json lists, in the listed order,
 * and that each one answers a synchronous call by name with no further setup.
 */
package expo.modules.kotlin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostTest {
  @Test
  fun createsTheConfiguredModulesAndCallsThemByName() {
    val host = TestHost(RuntimeEnvironment.getApplication())
    val (veil, push) = TestHost.configuredModules().map { host.create(it) }
    assertEquals("VeilCrypto", veil.name)
    assertEquals("VardumUnifiedPush", push.name)
    assertEquals("normal", veil.call("ringerMode", emptyList()))
    assertNull(push.call("getEndpoint", emptyList()))
  }
}
