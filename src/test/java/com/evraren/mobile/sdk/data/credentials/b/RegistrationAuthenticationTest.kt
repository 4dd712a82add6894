package com.evraren.mobile.sdk.data.credentials.b

import android.content.Context
import com.evraren.mobile.fakes.FakeIloqServer
import com.evraren.mobile.sdk.data.IloqMobileApiResult
import com.evraren.mobile.sdk.data.PushNotificationData
import com.evraren.mobile.sdk.data.credentials.credential.CredentialRepository
import com.evraren.mobile.sdk.data.d.AuthService
import com.evraren.mobile.sdk.data.database.CipherKeyHook
import com.evraren.mobile.sdk.data.database.IloqDatabase
import com.evraren.mobile.sdk.data.database.c.VerifyDataDao
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.network.api.AuthorizerApiService
import com.evraren.mobile.sdk.data.network.api.CredentialApiService
import com.evraren.mobile.sdk.data.network.api.RegistrationApiService
import com.evraren.mobile.sdk.data.network.b.OkHttpBuilderHolder
import com.evraren.mobile.sdk.data.network.request.credential.PushNotificationParams
import com.evraren.mobile.sdk.data.network.request.registration.RegistrationRequest
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Registration, activation code and authentication on the stand-in server, wired as IloqInitializer does. */
@RunWith(RobolectricTestRunner::class)
class RegistrationAuthenticationTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = FakeIloqServer()
    private lateinit var database: IloqDatabase
    private lateinit var auth: AuthService
    private lateinit var registration: RegistrationRepository
    private lateinit var registrationService: RegistrationService

    @Before
    fun wire() {
        context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE).edit()
            .putString("imei", "281474976710655").putString("iccid", "0123456789abcdef0123").commit()
        database = IloqDatabase.getInstance(context, "0f1e2d3c", CipherKeyHook(context))
        val network = OkHttpBuilderHolder()
        val base = "http://localhost/".toHttpUrl()
        auth = AuthService(VerifyDataDao.AuthRepository(database.verifyDataDao(),
            AuthorizerApiService.create(network.okHttpBuilder, base, ArrayList())))
        val credentials = CredentialRepository(database.sdkDao(),
            CredentialApiService.create(network.okHttpBuilder, base, context, ArrayList()), auth, context)
        registration = RegistrationRepository(context, credentials, RegistrationApiService.create(network.okHttpBuilder, base), auth)
        registrationService = RegistrationService(context, registration, credentials)
    }

    @After
    fun close() {
        server.close()
        database.close()
        IloqDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    // Off the main thread, as the facade subscribes them (Room refuses the main thread).
    private fun <T : Any> Single<T>.io() = subscribeOn(Schedulers.io())
    private fun Completable.io() = subscribeOn(Schedulers.io())

    private fun register(registrationId: String = "REG-1"): LockGroup =
        registration.register(RegistrationRequest(registrationId, "281474976710655", "0123456789abcdef0123",
            "2024-05-01T10:00:00", PushNotificationParams("FCM", "token-1"), "1.59.0"), server.registrationAddress)
            .io().blockingGet()

    @Test
    fun registerStoresLockGroupAndGetsOneTimeCode() {
        server.addRegistration("REG-1")
        val lockGroup = register()
        val phone = server.phone(lockGroup.lockGroupId!!)
        val stored = Single.fromCallable { database.sdkDao().getLockGroupById(lockGroup.lockGroupId)!! }.io().blockingGet()
        assertEquals(listOf(phone.fnKeyId, phone.customerCode, server.phoneUrl, server.authorizerUrl),
            listOf(stored.fnKeyId, stored.code, stored.mepinUrl, stored.authorizerUrl))
        assertNotNull(server.pinFor(lockGroup.activationCode!!))
        assertEquals(phone.sessionsOpened, phone.sessionsKilled)
    }

    @Test
    fun registrationErrors() {
        registrationService.register("not-a-registration-link", PushNotificationData("FCM", "t"))
            .test().assertError(IloqMobileApiResult.RegistrationLinkParsingException::class.java)
        registration.register(RegistrationRequest("UNKNOWN", "1", "2", "3", PushNotificationParams("FCM", "t"), "1.59.0"),
            server.registrationAddress).io().test().await()
            .assertError(IloqMobileApiResult.RegistrationNotFoundException::class.java)
    }

    @Test
    fun activationAuthenticatesWithThePinOnly() {
        server.addRegistration("REG-1")
        val lockGroup = register()
        val (url, id, code) = Triple(lockGroup.authorizerUrl!!, lockGroup.lockGroupId!!, lockGroup.activationCode!!)
        auth.getUserInfo(url, id).io().test().await().assertError(Exception::class.java)
        auth.authenticate(url, code, "000000", id).io().test().await()
            .assertError(IloqMobileApiResult.InvalidOneTimeCodeException::class.java)
        auth.authenticate(url, code, server.pinFor(code)!!, id).io().test().await().assertComplete()
        assertEquals(server.phone(id).account!!.userName, auth.getUserInfo(url, id).io().blockingGet().userName)
        assertNotEquals("", auth.getSessionKey(url, id).io().blockingGet())
    }

    @Test
    fun activationCodeIsFreshAndMissingWhenTheSessionFails() {
        server.addRegistration("REG-1")
        val first = register()
        val id = first.lockGroupId!!
        val again = registrationService.createActivationCode(id, PushNotificationData("FCM", "token-2")).io().blockingGet()
        assertNotEquals(first.activationCode, again.activationCode)
        assertNotNull(server.pinFor(again.activationCode!!))
        assertEquals("token-2", server.phone(id).pushToken)
        server.phone(id).registrationPending = true
        assertNull(registrationService.createActivationCode(id, PushNotificationData("FCM", "t")).io().blockingGet().activationCode)
    }
}
