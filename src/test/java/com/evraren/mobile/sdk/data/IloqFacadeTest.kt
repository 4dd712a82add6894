package com.evraren.mobile.sdk.data

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.startup.AppInitializer
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.evraren.mobile.fakes.FakeIloqServer
import com.evraren.mobile.sdk.data.credentials.credential.CredentialService
import com.evraren.mobile.sdk.data.credentials.credential.worker.AckWorkScheduler
import com.evraren.mobile.sdk.data.credentials.credential.worker.CredentialSyncRxWorker
import com.evraren.mobile.sdk.data.database.CipherKeyHook
import com.evraren.mobile.sdk.data.database.IloqDatabase
import com.evraren.mobile.sdk.data.database.c.SdkDao
import com.evraren.mobile.sdk.data.database.entity.AckToServer
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class IloqFacadeTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // androidx.startup keeps its instance in a static field, which outlives one test's app.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-a")
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    private fun newSdk() = IloqInitializer().create(context) as IloqMobileApiImpl

    // The SDK built first holds the database; later calls return it whatever their arguments.
    // Room refuses the main thread, which is the test's thread.
    private fun <T> onDb(block: (SdkDao) -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching { block(IloqDatabase.getInstance(context, "", CipherKeyHook(context)).sdkDao()) } }.join()
        return result!!.getOrThrow()
    }

    private fun storeLockGroup(server: FakeIloqServer): String {
        val phone = server.addPhone(prefs.getString("imei", "")!!)
        onDb { it.insertLockGroup(LockGroup(phone.fnKeyId, phone.lockGroupId, phone.customerCode, "Anna", "Berg",
            "Main building", null, null, server.phoneUrl, null, null, server.authorizerUrl)) }
        return phone.lockGroupId
    }

    @Test
    fun startRefusesAnUnknownKeyAndStaysUnstarted() {
        AppInitializer.getInstance(context).initializeComponent(IloqInitializer::class.java)
        val sdk = IloqMobileApiProvider.getInstance(context)

        assertThrows(IllegalStateException::class.java) {
            sdk.start("0b9d2f6e-4c1a-4e7b-8d3f-5a6c7e8f9012", "com.example.host", mutableListOf())
        }
        @Suppress("DEPRECATION")
        assertThrows(IllegalStateException::class.java) { sdk.start("") }
        assertThrows(IllegalStateException::class.java) { sdk.getLockGroups() }
        assertThrows(IllegalStateException::class.java) { sdk.syncLogs("any") }
    }

    @Test
    fun pushDataStoredByOneInstanceIsSentByTheNext() {
        newSdk().updatePushNotificationData(PushNotificationData("FCM", "token-1"))
        val next = newSdk()
        FakeIloqServer().use { server ->
            val lockGroupId = storeLockGroup(server)

            // Behind the licence check: the same call the started facade makes in syncLogs.
            fun field(name: String) = IloqMobileApiImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.get(next)
            (field("credentialService") as CredentialService)
                .syncLogs(lockGroupId, field("pushNotificationData") as PushNotificationData)
                .subscribeOn(Schedulers.io()).blockingGet()

            assertEquals("token-1", server.phone(lockGroupId).pushToken)
            assertEquals(1, server.phone(lockGroupId).sessionsOpened.size)
        }
    }

    @Test
    fun changedAndroidIdWipesStoredLockGroups() {
        val io = Executors.newSingleThreadExecutor()
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from(io) }
        newSdk()
        val lockGroupId = FakeIloqServer().use { server -> storeLockGroup(server) }

        newSdk()
        io.submit { }.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(onDb { it.getLockGroupById(lockGroupId) })

        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-b")
        newSdk()
        io.submit { }.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(onDb { it.getAllLockGroups() }.isEmpty())
        assertEquals("device-b", prefs.getString("androidId", ""))
    }

    @Test
    fun scheduledSyncRunsTheWorkerOnceAtATime() {
        val sdk = IloqMobileApiProvider.getInstance(context)
        val workManager = WorkManager.getInstance(context)
        val tag = CredentialSyncRxWorker::class.java.name

        sdk.scheduleCredentialSync("lg-1", android.R.drawable.stat_notify_sync, "Syncing")
        sdk.scheduleCredentialSyncForAllLockGroups(android.R.drawable.stat_notify_sync, "Syncing")
        val first = workManager.getWorkInfosByTag(tag).get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(first.id)
        shadowOf(Looper.getMainLooper()).idle()

        // Behind the licence check the worker's facade calls throw, so the work fails.
        assertEquals(WorkInfo.State.FAILED, workManager.getWorkInfoById(first.id).get()!!.state)
        sdk.scheduleCredentialSync("lg-2", android.R.drawable.stat_notify_sync, "Syncing")
        assertEquals(2, workManager.getWorkInfosByTag(tag).get().size)
    }

    @Test
    fun ackWorkerFailsBehindTheLicenceCheckAndKeepsTheAcks() {
        // As on a phone, the work runs off the main thread, which Room refuses.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()
        )
        IloqMobileApiProvider.getInstance(context)
        FakeIloqServer().use { server ->
            val lockGroupId = storeLockGroup(server)
            onDb { it.insertAckToServer(AckToServer("100", "1", 0, "LOG-1", lockGroupId)) }

            val id = AckWorkScheduler.enqueueAck(context, lockGroupId)
            WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
            var info = WorkManager.getInstance(context).getWorkInfoById(id).get()!!
            for (i in 1..500) {
                if (info.state.isFinished) break
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
                info = WorkManager.getInstance(context).getWorkInfoById(id).get()!!
            }
            assertEquals(WorkInfo.State.FAILED, info.state)
            assertTrue(server.phone(lockGroupId).logPackets.isEmpty())
            assertEquals(1, onDb { it.getAckToServerByLockGroupId(lockGroupId) }.size)
        }
    }
}
