/*
 * Drives registration, activation-code creation and authorizer sign-in of an InitializedSdk
 * against FakeIloqServer over HTTP on 127.0.0.1. Each test starts with wire(), which writes the
 * "imei" and "iccid" preferences and then builds the SDK. Each test ends with close(), which shuts
 * the server down and resets InitializedSdk. The register helper sends the same IMEI that wire()
 * stores. The server keeps the registering IMEI on the phone and refuses a CREATESESSION that
 * carries a different one.
 */
package com.evraren.mobile.sdk.data.credentials.b

import android.content.Context
import com.evraren.mobile.fakes.FakeIloqServer
import com.evraren.mobile.sdk.data.IloqMobileApiResult
import com.evraren.mobile.sdk.data.InitializedSdk
import com.evraren.mobile.sdk.data.PushNotificationData
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.network.request.credential.PushNotificationParams
import com.evraren.mobile.sdk.data.network.request.registration.RegistrationRequest
import com.evraren.mobile.sdk.data.onIo
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
import retrofit2.HttpException

/** Registration, activation code and authentication on the stand-in server, wired as IloqInitializer does. */
@RunWith(RobolectricTestRunner::class)
class RegistrationAuthenticationTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = FakeIloqServer()
    private lateinit var sdk: InitializedSdk

    @Before
    fun wire() {
        // commit() writes synchronously, so both values are stored before InitializedSdk() is
        // built on the next line.
        context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE).edit()
            .putString("imei", "281474976710655").putString("iccid", "0123456789abcdef0123").commit()
        sdk = InitializedSdk()
    }

    @After
    fun close() {
        server.close()
        // The server is shut down first, then the SDK is reset, so every test builds a new
        // InitializedSdk.
        InitializedSdk.reset()
    }

    /**
     * Blocks on the register Single inside onIo and returns the LockGroup it emits. The id must
     * first be published with server.addRegistration. REGISTERDEVICE removes the published entry,
     * so each id registers only once; a second attempt gets RegisterDataNotFound.
     */
    private fun register(registrationId: String = "REG-1"): LockGroup = onIo {
        sdk.registrationRepository.register(RegistrationRequest(registrationId, "281474976710655",
            "0123456789abcdef0123", "2024-05-01T10:00:00", PushNotificationParams("FCM", "token-1"), "1.59.0"),
            server.registrationAddress).blockingGet()
    }

    @Test
    fun registerStoresLockGroupAndGetsOneTimeCode() = onIo {
        server.addRegistration("REG-1")
        val lockGroup = register()
        // server.phone throws for a lock group id the server never created, so this line also
        // checks the returned id.
        val phone = server.phone(lockGroup.lockGroupId!!)
        val stored = sdk.dao.getLockGroupById(lockGroup.lockGroupId)!!
        // mepinUrl is expected to be the phoneUrl that GETURL hands out, and authorizerUrl the one
        // in the REGISTERDEVICE answer.
        assertEquals(listOf(phone.fnKeyId, phone.customerCode, server.phoneUrl, server.authorizerUrl),
            listOf(stored.fnKeyId, stored.code, stored.mepinUrl, stored.authorizerUrl))
        // A pin exists only once an authorizer link has been created for this activation code, so
        // registering must have asked for one.
        assertNotNull(server.pinFor(lockGroup.activationCode!!))
        // The two lists are equal only if every session the SDK opened was closed with
        // KILLSESSION, in the same order.
        assertEquals(phone.sessionsOpened, phone.sessionsKilled)
    }

    @Test
    fun registrationErrors() {
        // assertError runs without await, so the parsing error must already have arrived when
        // test() returns.
        sdk.registrationService.register("not-a-registration-link", PushNotificationData("FCM", "t"))
            .test().assertError(IloqMobileApiResult.RegistrationLinkParsingException::class.java)
        // "UNKNOWN" was never published, so REGISTERDEVICE answers 400 RegisterDataNotFound. The
        // SDK is expected to map that answer to RegistrationNotFoundException.
        onIo { sdk.registrationRepository.register(RegistrationRequest("UNKNOWN", "1", "2", "3",
            PushNotificationParams("FCM", "t"), "1.59.0"), server.registrationAddress).test().await() }
            .assertError(IloqMobileApiResult.RegistrationNotFoundException::class.java)
        // A server error without a JSON body passes through as the HTTP error.
        MockWebServer().use { down ->
            down.enqueue(MockResponse().setResponseCode(503))
            onIo { sdk.registrationRepository.register(RegistrationRequest("REG-1", "1", "2", "3",
                PushNotificationParams("FCM", "t"), "1.59.0"), down.url("/").toString()).test().await() }
                .assertError { it is HttpException && it.code() == 503 }
        }
    }

    @Test
    fun activationAuthenticatesWithThePinOnly(): Unit = onIo {
        server.addRegistration("REG-1")
        val lockGroup = register()
        val auth = sdk.authService
        val (url, id, code) = Triple(lockGroup.authorizerUrl!!, lockGroup.lockGroupId!!, lockGroup.activationCode!!)
        // Before any activation the SDK holds no session for this group, so getUserInfo must fail.
        auth.getUserInfo(url, id).test().await().assertError(Exception::class.java)
        // Pins are 100000 + nextInt(900000), which gives 100000..999999, so "000000" never
        // matches.
        auth.authenticate(url, code, "000000", id).test().await()
            .assertError(IloqMobileApiResult.InvalidOneTimeCodeException::class.java)
        // A successful activate stores the sent public key on the account and removes the code
        // from the server.
        auth.authenticate(url, code, server.pinFor(code)!!, id).test().await().assertComplete()
        // The user name comes from the account that the server created for the phone at
        // registration ("user" plus a counter).
        assertEquals(server.phone(id).account!!.userName, auth.getUserInfo(url, id).blockingGet().userName)
        assertNotEquals("", auth.getSessionKey(url, id).blockingGet())
        // A new activation first removes the old session, so a failed one leaves none.
        auth.authenticate(url, code, "000000", id).test().await().assertError(Exception::class.java)
        auth.getUserInfo(url, id).test().await().assertError(Exception::class.java)
    }

    @Test
    fun activationCodeIsFreshAndMissingWhenTheSessionFails() = onIo {
        server.addRegistration("REG-1")
        val first = register()
        val id = first.lockGroupId!!
        // Uses the new token "token-2" so the test can see which push data reached the server.
        val again = sdk.registrationService.createActivationCode(id, PushNotificationData("FCM", "token-2")).blockingGet()
        // Each server activation takes a new random 12-character code, so two calls never return
        // the same code.
        assertNotEquals(first.activationCode, again.activationCode)
        assertNotNull(server.pinFor(again.activationCode!!))
        // The server takes pushToken from the PushNotification Id of each CREATESESSION, so this
        // shows a session was opened with the new data.
        assertEquals("token-2", server.phone(id).pushToken)
        // From now on CREATESESSION answers 400 PhoneRegistrationPending.
        server.phone(id).registrationPending = true
        // A failed session is expected to give a result whose activationCode is null, not an
        // error.
        assertNull(sdk.registrationService.createActivationCode(id, PushNotificationData("FCM", "t")).blockingGet().activationCode)
    }
}
