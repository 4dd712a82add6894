/*
 * Runs the SDK facade under Robolectric with a test WorkManager and a device ANDROID_ID set before
 * each test, and checks its behaviour while never started. start refuses an unknown key, and the
 * calls tried after it throw. Push data saved by one instance reaches the server through the next
 * instance. A changed ANDROID_ID wipes stored lock groups. Scheduled credential syncs keep one
 * worker queued at a time. The ack worker fails without sending its acks. InitializedSdk.reset
 * after each test clears the database singleton and the androidx.startup and RxJava statics, so
 * tests do not share them.
 */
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
import com.evraren.mobile.sdk.b.AesHexCipher
import com.evraren.mobile.sdk.data.credentials.credential.worker.AckWorkScheduler
import com.evraren.mobile.sdk.data.credentials.credential.worker.CredentialSyncRxWorker
import com.evraren.mobile.sdk.data.database.entity.AckToServer
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import io.reactivex.rxjava3.core.Single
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

@RunWith(RobolectricTestRunner::class)
class IloqFacadeTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-a")
        // With the synchronous executor, work runs on the calling thread once its constraints are
        // met, so a test can read its final state right away.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After
    fun tearDown() = InitializedSdk.reset()

    /**
     * Registers a phone on the server under the imei the SDK saved in its settings. It then stores
     * a matching lock group pointing at the server's phone and authorizer URLs and returns the
     * group id.
     */
    private fun storeLockGroup(sdk: InitializedSdk, server: FakeIloqServer): String {
        val phone = server.addPhone(prefs.getString("imei", "")!!)
        onIo { sdk.dao.insertLockGroup(LockGroup(phone.fnKeyId, phone.lockGroupId, phone.customerCode, "Anna",
            "Berg", "Main building", null, null, server.phoneUrl, null, null, server.authorizerUrl)) }
        return phone.lockGroupId
    }

    @Test
    fun startRefusesAnUnknownKeyAndStaysUnstarted() {
        AppInitializer.getInstance(context).initializeComponent(IloqInitializer::class.java)
        val sdk = IloqMobileApiProvider.getInstance(context)

        assertThrows(IllegalStateException::class.java) {
            sdk.start("0b9d2f6e-4c1a-4e7b-8d3f-5a6c7e8f9012", "com.example.host", mutableListOf())
        }
        // The deprecated one-argument start must refuse an empty key too.
        @Suppress("DEPRECATION")
        assertThrows(IllegalStateException::class.java) { sdk.start("") }
        assertThrows(IllegalStateException::class.java) { sdk.getLockGroups() }
        assertThrows(IllegalStateException::class.java) { sdk.syncLogs("any") }

        // The start's error handler judges an error nobody handled by its cause.
        val uncaught = mutableListOf<Throwable>()
        val previous = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> uncaught += e }
        // No error consumer is given, so the error goes to the installed handler. The thread's
        // handler must receive an exception carrying the original message lost.
        Single.error<Int>(IllegalStateException("lost")).subscribe { _ -> }
        // Restored at once, so later code on this thread keeps its usual handler.
        Thread.currentThread().uncaughtExceptionHandler = previous
        assertEquals(listOf("lost"), uncaught.map { it.message })
        // The cipher beside the key check reports a wrong key instead of an empty text.
        assertThrows(IllegalArgumentException::class.java) { AesHexCipher.decryptHex("00".repeat(16)) }
    }

    @Test
    fun pushDataStoredByOneInstanceIsSentByTheNext() {
        // The first instance only stores the push data. A second instance built afterwards must
        // find it and send it.
        InitializedSdk().sdk.updatePushNotificationData(PushNotificationData("FCM", "token-1"))
        val next = InitializedSdk()
        FakeIloqServer().use { server ->
            val lockGroupId = storeLockGroup(next, server)

            // Behind the licence check: the same call the started facade makes in syncLogs.
            onIo { next.credentialService.syncLogs(lockGroupId, next.sdk.field("pushNotificationData")).blockingGet() }

            // The push token and one opened session show that the server received the data through
            // the sync.
            assertEquals("token-1", server.phone(lockGroupId).pushToken)
            assertEquals(1, server.phone(lockGroupId).sessionsOpened.size)
        }
    }

    @Test
    fun changedAndroidIdWipesStoredLockGroups() {
        val io = Executors.newSingleThreadExecutor()
        // Routing the io scheduler to one executor lets the test wait for all queued io work by
        // submitting an empty task and calling get.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from(io) }
        val sdk = InitializedSdk()
        val lockGroupId = FakeIloqServer().use { server -> storeLockGroup(sdk, server) }

        // A new instance with the same ANDROID_ID must keep the stored group.
        InitializedSdk()
        io.submit { }.get()
        // Idling the main looper delivers what the io work posted back.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(onIo { sdk.dao.getLockGroupById(lockGroupId) })

        // Changing ANDROID_ID before the next instance makes it clear the lock groups and save the
        // new id under androidId.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-b")
        InitializedSdk()
        io.submit { }.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(onIo { sdk.dao.getAllLockGroups() }.isEmpty())
        assertEquals("device-b", prefs.getString("androidId", ""))
    }

    @Test
    fun scheduledSyncRunsTheWorkerOnceAtATime() {
        val sdk = IloqMobileApiProvider.getInstance(context)
        val workManager = WorkManager.getInstance(context)
        val tag = CredentialSyncRxWorker::class.java.name

        // Both calls queue under the worker's class name as tag, yet only one work item exists
        // afterwards, so a sync already queued is not queued again.
        sdk.scheduleCredentialSync("lg-1", android.R.drawable.stat_notify_sync, "Syncing")
        sdk.scheduleCredentialSyncForAllLockGroups(android.R.drawable.stat_notify_sync, "Syncing")
        val first = workManager.getWorkInfosByTag(tag).get().single()
        // The test WorkManager holds work until its constraints are marked met by hand.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(first.id)
        shadowOf(Looper.getMainLooper()).idle()

        // Behind the licence check the worker's facade calls throw, so the work fails.
        assertEquals(WorkInfo.State.FAILED, workManager.getWorkInfoById(first.id).get()!!.state)
        sdk.scheduleCredentialSync("lg-2", android.R.drawable.stat_notify_sync, "Syncing")
        // Once the first work has finished, scheduling again adds a second item beside the failed
        // one.
        assertEquals(2, workManager.getWorkInfosByTag(tag).get().size)
    }

    @Test
    fun ackWorkerFailsBehindTheLicenceCheckAndKeepsTheAcks() {
        // As on a phone, the work runs off the main thread, which Room refuses.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()
        )
        // Wraps the provider's instance instead of building a new one, so the dao read here
        // belongs to the instance the provider hands out.
        val sdk = InitializedSdk(IloqMobileApiProvider.getInstance(context))
        FakeIloqServer().use { server ->
            val lockGroupId = storeLockGroup(sdk, server)
            // One pending ack for the group. It must still be stored after the worker fails.
            onIo { sdk.dao.insertAckToServer(AckToServer("100", "1", 0, "LOG-1", lockGroupId)) }

            val id = AckWorkScheduler.enqueueAck(context, lockGroupId)
            WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
            var info = WorkManager.getInstance(context).getWorkInfoById(id).get()!!
            // Polls up to 500 times at 20 ms, about ten seconds, pumping the main looper between
            // reads because the work runs on its own executor.
            for (i in 1..500) {
                if (info.state.isFinished) break
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
                info = WorkManager.getInstance(context).getWorkInfoById(id).get()!!
            }
            assertEquals(WorkInfo.State.FAILED, info.state)
            // The server received no log packets, so the failure came before any send.
            assertTrue(server.phone(lockGroupId).logPackets.isEmpty())
            assertEquals(1, onIo { sdk.dao.getAckToServerByLockGroupId(lockGroupId) }.size)
        }
    }
}
