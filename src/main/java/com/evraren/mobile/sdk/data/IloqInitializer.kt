/*
 * Builds the SDK's object graph once at app startup through androidx.startup. It loads a client id
 * and client key from the "iloqSettings" preferences, or creates and saves them, and installs a
 * process-wide RxJava error handler. It then derives the database key from the stored id, creates
 * three API services that share one OkHttp builder, and wires repositories and services into the
 * IloqMobileApiImpl that create returns. The order of steps matters: the identifiers are saved
 * before the preferences are read again for the key, and each object is built before the objects
 * that take it.
 */
package com.evraren.mobile.sdk.data

import android.content.Context
import android.util.Log

import androidx.startup.Initializer

import com.evraren.mobile.sdk.b.HexUtils
import com.evraren.mobile.sdk.data.credentials.credential.CredentialService
import com.evraren.mobile.sdk.data.database.IloqDatabase
import com.evraren.mobile.sdk.data.network.api.AuthorizerApiService
import com.evraren.mobile.sdk.data.network.api.CredentialApiService
import com.evraren.mobile.sdk.data.network.api.RegistrationApiService

import io.reactivex.rxjava3.exceptions.OnErrorNotImplementedException
import io.reactivex.rxjava3.exceptions.UndeliverableException
import io.reactivex.rxjava3.plugins.RxJavaPlugins

import java.io.IOException
import java.util.Objects
import java.util.UUID

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * API initializer
 *
 */
class IloqInitializer : Initializer<Any> {
    override fun create(context: Context): Any {
        val sharedPreferences = context.getSharedPreferences(
            "iloqSettings", Context.MODE_PRIVATE
        )

        // The empty-string defaults send a first launch, or a missing entry, into the generation
        // branch below.
        var clientId = sharedPreferences.getString("imei", "")
        var clientKey = sharedPreferences.getString("iccid", "")

        // Generate new identifiers if none have been saved yet
        if (clientId!!.isEmpty() || clientKey!!.isEmpty()) {
            // The 32 hex digits of a dashless random UUID are split in two. The first 12 digits
            // (48 bits) are parsed as a hex Long and stored in decimal, so "0000000000ff" becomes
            // "255". The remaining 20 digits are kept as the key. Twelve hex digits always fit in
            // a Long.
            val uuid = UUID.randomUUID().toString().replace("-", "")
            clientId = java.lang.Long.parseLong(
                uuid.substring(0, 12), 16
            ).toString()
            clientKey = uuid.substring(12)
            val editor = sharedPreferences.edit()
            editor.putString("imei", clientId)
            editor.putString("iccid", clientKey)
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the later read of "imei" already sees the new id.
            editor.apply()
        }


        // The handler is global, so it also receives undeliverable errors from every other RxJava
        // user in the process.
        RxJavaPlugins.setErrorHandler { e: Throwable -> handleRxError(e) }


        // This one holder's builder is passed to all three API services below.
        val networkComponent = com.evraren.mobile.sdk.data.network.b.OkHttpBuilderHolder()

        val settingsPreferences = context.getSharedPreferences(
            "iloqSettings", Context.MODE_PRIVATE
        )

        val imeiCode = settingsPreferences.getString("imei", "")
        // The key depends only on the stored id: fixed text around it is hashed with MD5, then
        // XORed in hex with the MD5 of a constant. The same id always gives the same key, and a
        // newly generated id gives a different one.
        val md5: String = HexUtils.md5Hex("5483" + imeiCode + "543")!!

        // Derive the database key from the stored client id
        val databaseKey: String = HexUtils.xorHex(
            md5, HexUtils.md5Hex("_x@" + "*%6__BgDv_\u00a4'Hwq=")!!
        )

        val database = IloqDatabase.getInstance(
            context, databaseKey, com.evraren.mobile.sdk.data.database.CipherKeyHook(context)
        )

        val authorizerService = AuthorizerApiService.create(
            networkComponent.okHttpBuilder, "http://localhost/".toHttpUrl(), ArrayList()
        )

        val registrationService = RegistrationApiService.create(
            networkComponent.okHttpBuilder, "http://localhost/".toHttpUrl()
        )

        val credentialService = CredentialApiService.create(
            networkComponent.okHttpBuilder, "http://localhost/".toHttpUrl(), context, ArrayList()
        )

        // This one AuthService instance is passed to the credential repository, the registration
        // repository and the credential service.
        val authorizer = com.evraren.mobile.sdk.data.d.AuthService(
            com.evraren.mobile.sdk.data.database.c.VerifyDataDao.AuthRepository(
                database.verifyDataDao(), authorizerService
            )
        )


        // The credentials repository is likewise shared by the registration repository, the
        // registration service and the credential service, so it has to be built before them.
        val credentials =
            com.evraren.mobile.sdk.data.credentials.credential.CredentialRepository(
                database.sdkDao(),
                credentialService,
                authorizer,
                context
            )

        val registration = com.evraren.mobile.sdk.data.credentials.b.RegistrationRepository(
            context, credentials, registrationService, authorizer
        )

        val registrationHandler = com.evraren.mobile.sdk.data.credentials.b.RegistrationService(
            context, registration, credentials
        )

        val credentialHandler = CredentialService(context, credentials, authorizer)

        // Each listed string goes through AesHexCipher.encryptAndHash, and only the resulting
        // values reach ApiKeyValidator.
        val uuids = listOf("4a0b5203-8348-4515-9acc-b1688e9e32e2", "55eefee3-b721-4eb5-9c53-ac4f9da042d3", "1f6f7deb-569b-47e5-af7a-2c64148004a6", "e02f0585-ad30-4cf5-bd73-2409f50cbd6b", "858ed02e-34ae-4bb8-a865-44cbb7f8c180", "177261ab-64d9-485b-9d36-1083ff8492b3", "1446ae49-ddef-4529-9bf3-bad94205ed66", "0dca700d-81d9-4615-bffd-5324f883b9e8", "c54c298b-ecd4-46ee-80d0-1e189d9440d4", "95aa2a38-a2e9-4160-9827-e6742143943b", "fef696d2-10c4-4bc2-9ca8-bf19cfbcf926", "b368ea47-f819-44ae-8711-51abb7beabf4", "203032fc-2e23-4cbd-a550-6467a06ea141", "26cc1a81-4ba6-4310-a26e-86627af49ffd", "a43e842d-b423-44de-889d-9a872c74112c", "0a4446d7-f4cf-4503-9ee5-a14b8f970ea9").map {
            com.evraren.mobile.sdk.b.AesHexCipher.encryptAndHash(
                it
            )
        }

        return IloqMobileApiImpl(
            context, authorizer, registrationHandler, credentialHandler, database, ApiKeyValidator(
                uuids
            )
        )
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // No dependencies on other Initializers
        return emptyList()
    }

    /**
     * IOException and InterruptedException are dropped. Null-pointer, illegal-argument and
     * illegal-state errors go to the thread's uncaught handler, and requireNonNull throws if none
     * is set. All other throwables are logged. An undeliverable or unhandled error is judged by
     * its cause.
     */
    private fun handleRxError(error: Throwable) {
        // Only one level of wrapping is removed, and a wrapper with no cause is judged as itself.
        val e = if (error is UndeliverableException || error is OnErrorNotImplementedException) error.cause ?: error else error
        if (e is IOException || e is InterruptedException) {
            // Ignore IOException or InterruptedException related errors
            return
        }

        // The two branches act the same way, so whatever the thread's handler does with these
        // exceptions applies, instead of a log line.
        if (e is NullPointerException || e is IllegalArgumentException) {
            // Handle NullPointerException or IllegalArgumentException by invoking the current thread's uncaught exception handler
            Objects.requireNonNull(Thread.currentThread().uncaughtExceptionHandler)
                .uncaughtException(Thread.currentThread(), e)
        } else if (e is IllegalStateException) {
            // Handle IllegalStateException by invoking the current thread's uncaught exception handler
            Objects.requireNonNull(Thread.currentThread().uncaughtExceptionHandler)
                .uncaughtException(Thread.currentThread(), e)
        } else {
            // Every other throwable, including other runtime exceptions, ends with this warning
            // and is not rethrown.
            Log.w("IloqInitializer", "Undeliverable RxJava error", e)
        }
    }

}
