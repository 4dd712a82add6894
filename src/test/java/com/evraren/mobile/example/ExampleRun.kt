package com.evraren.mobile.example

import android.provider.Settings
import androidx.startup.AppInitializer
import com.evraren.mobile.sdk.data.IloqInitializer
import com.evraren.mobile.sdk.data.IloqMobileApiProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host app's part, run under Robolectric (mvn -Dtest=ExampleRun): androidx.startup builds the
 * SDK, the app takes it from IloqMobileApiProvider and calls start with a key it was never given.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // A phone always has an ANDROID_ID; Robolectric's device has none until one is set.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "example-device")
        AppInitializer.getInstance(context).initializeComponent(IloqInitializer::class.java)
        val sdk = IloqMobileApiProvider.getInstance(context)
        println("SDK ${sdk.versionName} (${sdk.versionCode}) built by androidx.startup")

        try {
            sdk.start("unknown-api-key", context.packageName, mutableListOf())
            println("start accepted the key")
        } catch (e: IllegalStateException) {
            println("start refused the key: ${e.message}")
        }
    }
}
