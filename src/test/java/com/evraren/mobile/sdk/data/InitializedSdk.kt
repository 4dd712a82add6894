package com.evraren.mobile.sdk.data

import android.provider.Settings
import androidx.startup.AppInitializer
import com.evraren.mobile.sdk.data.credentials.b.RegistrationRepository
import com.evraren.mobile.sdk.data.credentials.b.RegistrationService
import com.evraren.mobile.sdk.data.credentials.credential.CredentialService
import com.evraren.mobile.sdk.data.d.AuthService
import com.evraren.mobile.sdk.data.database.IloqDatabase
import com.evraren.mobile.sdk.data.database.c.SdkDao
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import org.robolectric.RuntimeEnvironment
import kotlin.concurrent.thread

/**
 * Test helper: the SDK graph as the program's own start, IloqInitializer.create, builds it, never
 * started (the licence check stays in force), and the parts it built, read from private fields.
 */
internal class InitializedSdk(val sdk: IloqMobileApiImpl = create()) {
    val credentialService: CredentialService = sdk.field("credentialService")
    val authService: AuthService = sdk.field("authService")
    val registrationService: RegistrationService = sdk.field("registrationService")
    val registrationRepository: RegistrationRepository = registrationService.field("registrationRepository")
    val database: IloqDatabase = sdk.field("iLoqDatabase")
    val dao: SdkDao get() = database.sdkDao()

    companion object {
        /** A phone always has an ANDROID_ID, which the SDK reads; Robolectric's has none until set. */
        fun create(): IloqMobileApiImpl {
            val context = RuntimeEnvironment.getApplication()
            if (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) == null)
                Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-a")
            return IloqInitializer().create(context) as IloqMobileApiImpl
        }

        /** Clears what outlives one test's app: the database singleton, androidx.startup's and RxJava's statics. */
        fun reset() {
            IloqDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.run {
                (get(null) as IloqDatabase?)?.close()
                set(null, null)
            }
            AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
            RxJavaPlugins.reset()
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** Runs [block] off the main thread, which runs the tests and which Room refuses. */
internal fun <T> onIo(block: () -> T): T {
    var result: Result<T>? = null
    thread { result = runCatching(block) }.join()
    return result!!.getOrThrow()
}
