package com.gartebex.sdk.mediation

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Starts the host app as a device does: the manifest's content providers (androidx.startup's, which
 * initialises WorkManager) are installed before the application is created. Robolectric does so
 * when its environment is asked to, which its own runner leaves off.
 */
class AppStartTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        val install = environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
        install.invoke(environment, true)
        try {
            super.beforeTest(sandbox, method, bootstrappedMethod)
        } finally {
            // The sandbox is shared with other test classes, which start as Robolectric's runner does.
            install.invoke(environment, false)
        }
    }
}
