/*
 * Enqueues CredentialSyncRxWorker as one-time work that waits for a connected network. It passes
 * the lock group id, icon resource and notification title as input data and returns the request's
 * UUID.
 */
package com.evraren.mobile.sdk.data.credentials.credential.worker

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.UUID

object CredentialSyncScheduler {

    @JvmStatic
    fun enqueueCredentialSync(
        context: Context,
        lockGroupId: String?,
        notificationDrawableResourceId: Int,
        notificationTitle: String
    ): UUID {
        // A null lockGroupId is stored as null, so the worker reads it back as null and syncs all
        // lock groups.
        val data: Data = workDataOf(
            "lockGroupId" to lockGroupId,
            "notificationDrawableResourceId" to notificationDrawableResourceId,
            "notificationTitle" to notificationTitle
        )

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<CredentialSyncRxWorker>()
            .setInputData(data)
            .setConstraints(constraints)
            .build()

        val workManager = WorkManager.getInstance(context)
        // No unique-work policy is applied, so each call queues another independent sync.
        workManager.enqueue(request)

        return request.id
    }

}
