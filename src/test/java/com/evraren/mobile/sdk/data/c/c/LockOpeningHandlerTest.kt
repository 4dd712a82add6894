package com.evraren.mobile.sdk.data.c.c

import android.nfc.tech.NfcA
import android.os.SystemClock
import com.evraren.mobile.fakes.FakeIloqServer
import com.evraren.mobile.fakes.FakeNfcReader
import com.evraren.mobile.sdk.data.IloqMobileApiResult.LockOpeningResult
import com.evraren.mobile.sdk.data.IloqMobileApiResult.LockOpeningResultData
import com.evraren.mobile.sdk.data.c.c.d.NfcTagSession
import com.evraren.mobile.sdk.data.credentials.credential.CredentialRepository
import com.evraren.mobile.sdk.data.credentials.credential.CredentialService
import com.evraren.mobile.sdk.data.d.AuthService
import com.evraren.mobile.sdk.data.database.CipherKeyHook
import com.evraren.mobile.sdk.data.database.IloqDatabase
import com.evraren.mobile.sdk.data.database.c.VerifyDataDao
import com.evraren.mobile.sdk.data.database.entity.KeyPacket
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.network.api.AuthorizerApiService
import com.evraren.mobile.sdk.data.network.api.CredentialApiService
import com.evraren.mobile.sdk.data.network.b.OkHttpBuilderHolder
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LockOpeningHandlerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val groupId = "2b7e1516-28ae-4d2a-a6ab-f7158809cf4f"
    private lateinit var database: IloqDatabase
    private lateinit var credentialService: CredentialService

    @Before
    fun setUp() {
        // what registration and a credential sync leave in the settings: the device id and clock offset
        context.getSharedPreferences("iloqSettings", 0).edit().putString("imei", "81985529216486")
            .putLong("timeDiff", System.currentTimeMillis() - SystemClock.elapsedRealtime()).commit()
        // wired as IloqInitializer wires it; no reader opening reaches the network
        val okHttpBuilder = OkHttpBuilderHolder().okHttpBuilder
        val url = "http://127.0.0.1/".toHttpUrl()
        database = IloqDatabase.getInstance(context, "test", CipherKeyHook(context))
        onIo { database.clearAllTables() }
        val authService = AuthService(VerifyDataDao.AuthRepository(database.verifyDataDao(),
            AuthorizerApiService.create(okHttpBuilder, url, ArrayList())))
        val repository = CredentialRepository(database.sdkDao(),
            CredentialApiService.create(okHttpBuilder, url, context, ArrayList()), authService, context)
        credentialService = CredentialService(context, repository, authService)
    }

    /** Room refuses the main thread, which runs the tests. */
    private fun onIo(action: () -> Unit) = Completable.fromAction(action).subscribeOn(Schedulers.io()).blockingAwait()

    /** The lock group and its key, valid for an hour from its issue. */
    private fun storeKey(issuedSecondsAgo: Long = 0) = onIo {
        val dao = database.sdkDao()
        dao.insertLockGroup(LockGroup("fn-1", groupId, "CUST-1", "Ann", "Lee", "Office", "Bob", "Carl",
            "http://127.0.0.1/", null, null, "http://127.0.0.1/auth/"))
        val issued = System.currentTimeMillis() / 1000L - 1167609600L - issuedSecondsAgo
        dao.insertKeyPacket(KeyPacket(groupId, issued.toString(), "ln-1", FakeIloqServer.keyPacketData(3600)))
    }

    // as IloqMobileApiImpl.openNfcReader joins tag, session and handler
    private fun open(reader: FakeNfcReader): LockOpeningResultData =
        LockOpeningHandler(NfcTagSession(NfcA.get(reader.tag)), credentialService, context)
            .openLock()
            .subscribeOn(Schedulers.io())
            .blockingGet()

    @Test
    fun storedKeyOfReadersGroupOpens() {
        storeKey()
        val result = open(FakeNfcReader(groupId, 3))
        assertEquals(LockOpeningResult.RESULT_OPEN_OK, result.result)
        assertEquals(groupId, result.lockGroupId)
    }

    @Test
    fun readerStatusFourIsFailedOpening() {
        storeKey()
        assertEquals(LockOpeningResult.RESULT_OPEN_FAILED, open(FakeNfcReader(groupId, 4)).result)
    }

    @Test
    fun noLockGroupsGivesNoKeys() {
        assertEquals(LockOpeningResult.RESULT_NO_KEYS, open(FakeNfcReader(groupId, 3)).result)
    }

    @Test
    fun readerOfUnknownGroupGivesNoAccess() {
        storeKey()
        val result = open(FakeNfcReader("9c4f2e8a-1d3b-4a6c-8e7f-0b1a2c3d4e5f", 3))
        assertEquals(LockOpeningResult.RESULT_NO_ACCESS, result.result)
    }

    @Test
    fun keyPastItsValidityGivesKeyExpired() {
        storeKey(issuedSecondsAgo = 7200)
        assertEquals(LockOpeningResult.RESULT_KEY_EXPIRED, open(FakeNfcReader(groupId, 3)).result)
    }

    @Test
    fun changedClockGivesTimeChanged() {
        storeKey()
        context.getSharedPreferences("iloqSettings", 0).edit().putLong("timeDiff", 0L).commit()
        assertEquals(LockOpeningResult.RESULT_TIME_CHANGED, open(FakeNfcReader(groupId, 3)).result)
    }
}
