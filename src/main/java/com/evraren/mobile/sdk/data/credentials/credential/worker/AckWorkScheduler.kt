/*
 * Puts a lock group id into WorkManager input data and enqueues a one-time AckRxWorker request
 * that waits for a connected network. It returns the request's UUID, which WorkManager can later
 * use to look up or cancel that request.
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

internal object AckWorkScheduler {

    /**
     * Schedules a one-time ACK work request for a specific lockGroupId, run once a network is connected.
     */
    @JvmStatic
    fun enqueueAck(context: Context, lockGroupId: String): UUID {
        val data: Data = workDataOf("lockGroupId" to lockGroupId)

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<AckRxWorker>()
            .setInputData(data)
            .setConstraints(constraints)
            .build()

        val workManager = WorkManager.getInstance(context)
        // No unique-work policy is applied, so calling this twice for the same lockGroupId queues
        // two independent requests.
        workManager.enqueue(request)

        // The id is assigned when the request is built, so it is valid before the work has run.
        return request.id
    }

}
