/*
 * Runs a credential sync as background work. When a lock group id is given, it syncs that one
 * group; otherwise it syncs all lock groups. Each path loads its data first. It shows a foreground
 * progress notification only when there is something to sync: an authorized group, or a non-empty
 * list of groups. It then asks the shared API provider to sync. Every error, including the
 * unauthorized and no-groups cases, is turned into Result.failure(), and any emitted sync result
 * becomes Result.success().
 */
package com.evraren.mobile.sdk.data.credentials.credential.worker

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.rxjava3.RxWorker

import com.evraren.mobile.sdk.data.IloqMobileApiProvider
import com.evraren.mobile.sdk.data.IloqMobileApiResult.LockGroupEntity
import com.evraren.mobile.sdk.data.IloqMobileApiResult.SyncKeyResult

import io.reactivex.rxjava3.core.Single

internal class CredentialSyncRxWorker(context: Context, params: WorkerParameters) :
    RxWorker(context, params) {

    @SuppressLint("RestrictedApi", "CheckResult")
    override fun createWork(): Single<Result> {

        val lockGroupId = inputData.getString("lockGroupId")
        // Returns -1 when the scheduler did not put this key.
        val notificationDrawableResourceId = inputData.getInt("notificationDrawableResourceId", -1)
        // Returns null when absent. Both foreground paths dereference it with !!, so it must be
        // present whenever a foreground notification is built.
        val notificationTitle = inputData.getString("notificationTitle")

        // Without a lock group id, credentials of all lock groups are synced
        return if (lockGroupId != null) {
            // Single-group chain. Each flatMap runs only after the previous step emitted, so a
            // failure anywhere skips straight to onErrorReturn.
            IloqMobileApiProvider
                .getInstance(applicationContext)
                .getLockGroup(lockGroupId)
                .flatMap(::checkAuthorized)
                .flatMap { onAuthorizationChecked(notificationDrawableResourceId, notificationTitle, it) }
                .flatMap { syncCredentialsFor(lockGroupId, it) }
                .map { successResult(it) }
                .onErrorReturn(::failureResult)
        } else {
            // All-groups chain, with the same short-circuit on error as the single-group chain.
            IloqMobileApiProvider
                .getInstance(applicationContext)
                .getLockGroups()
                .flatMap { onLockGroupsLoaded(notificationDrawableResourceId, notificationTitle, it) }
                .flatMap { syncAllLockGroups(it) }
                .map { successResult(it) }
                .onErrorReturn(::failureResult)
        }
    }

    private fun createForegroundInfo(iconResId: Int, title: String): ForegroundInfo {

        // NECESSARY FOR ANDROID 8.0 AND UP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "1" must match the id passed to NotificationCompat.Builder below. Low
            // importance keeps the notification silent.
            val notificationChannel =
                NotificationChannel("1", "iLOQ NFC", NotificationManager.IMPORTANCE_LOW)
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }


        // A progress of (0, 0, true) draws an indeterminate bar. Setting ongoing with auto-cancel
        // off keeps the notification shown while the work runs.
        val notification = NotificationCompat.Builder(applicationContext, "1")
            .setContentTitle(title)
            .setContentText("")
            .setSmallIcon(iconResId)
            .setProgress(0, 0, true)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .build()

        // Notification id 1 is fixed, so every run of this worker reuses the same notification.
        return ForegroundInfo(1, notification)
    }

    /**
     * Wraps the flag in a Single so it can feed the next flatMap in the chain.
     */
    private fun checkAuthorized(lockGroupEntity: LockGroupEntity): Single<Boolean> {
        return Single.just(lockGroupEntity.isAuthorized)
    }

    @SuppressLint("CheckResult")
    private fun onAuthorizationChecked(
        iconResId: Int,
        title: String?,
        isAuthorized: Boolean
    ): Single<Boolean> {
        return if (isAuthorized) {
            // Moves the work to the foreground before the sync request starts.
            setForegroundAsync(createForegroundInfo(iconResId, title!!))
            Single.just(isAuthorized)
        } else {
            // An unauthorized group becomes an error, so syncCredentialsFor is never called and
            // createWork returns failure.
            Single.error<Boolean> { unauthorizedError() }
        }
    }

    private fun syncCredentialsFor(
        lockGroupId: String,
        isAuthorized: Boolean
    ): Single<SyncKeyResult> {
        // Delegates the sync of this one group to the provider singleton.
        return IloqMobileApiProvider
            .getInstance(applicationContext)
            .syncCredentials(lockGroupId)
    }

    private fun successResult(syncKeyResult: SyncKeyResult): Result {
        return Result.success()
    }

    /**
     * Every throwable from either chain lands here. Returning failure, not retry, means
     * WorkManager does not run this request again.
     */
    private fun failureResult(throwable: Throwable): Result {
        return Result.failure()
    }

    @SuppressLint("CheckResult")
    private fun onLockGroupsLoaded(
        iconResId: Int,
        title: String?,
        list: List<LockGroupEntity>
    ): Single<List<LockGroupEntity>> {

        // An empty list fails the work before any notification is shown, so nothing appears when
        // there are no groups.
        return if (list.isNotEmpty()) {
            setForegroundAsync(createForegroundInfo(iconResId, title!!))
            Single.just(list)
        } else {
            Single.error<List<LockGroupEntity>> { noLockGroupsError() }
        }
    }

    private fun unauthorizedError(): Exception {
        return Exception("Unauthorized.")
    }

    private fun noLockGroupsError(): Exception {
        return Exception("No lock groups.")
    }

    private fun syncAllLockGroups(list: List<LockGroupEntity>): Single<List<SyncKeyResult>> {
        // The provider syncs every group itself. The emitted collections are flattened and
        // gathered into one list, which is emitted after the provider's stream completes.
        return IloqMobileApiProvider
            .getInstance(applicationContext)
            .syncCredentialsForAllLockGroups()
            .flatMapIterable { it }.toList()
    }

    /**
     * Counterpart for the all-groups path. Any list, even an empty one, gives success.
     */
    private fun successResult(list: List<SyncKeyResult>): Result {
        return Result.success()
    }
}
