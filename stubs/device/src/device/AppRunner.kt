/*
 * Part of the device stand-in: Robolectric's runner, except that the hub replacement (package hub)
 * is loaded outside the Android sandbox, so one hub serves every test of the run and tests can
 * steer it.
 */
package device

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("hub.").build()
}
