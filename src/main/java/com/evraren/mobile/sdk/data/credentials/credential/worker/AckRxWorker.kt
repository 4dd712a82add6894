package com.evraren.mobile.sdk.data.credentials.credential.worker

import android.content.Context

import androidx.work.WorkerParameters
import androidx.work.rxjava3.RxWorker
import androidx.work.workDataOf

import com.evraren.mobile.sdk.data.IloqMobileApiProvider

import io.reactivex.rxjava3.core.Single

/**
 * Sends the stored acks of one lock group after an opening. The output "ackResult" tells the
 * facade whether a credential sync should follow; any error fails the work.
 */
internal class AckRxWorker(context: Context, params: WorkerParameters) :
    RxWorker(context, params) {

    override fun createWork(): Single<Result> {
        // AckWorkScheduler always supplies the lock group id.
        val lockGroupId = inputData.getString("lockGroupId")!!

        // syncLogs throws while the SDK is not started; defer turns that into a failed work.
        return Single.defer { IloqMobileApiProvider.getInstance(applicationContext).syncLogs(lockGroupId) }
            .map { Result.success(workDataOf("ackResult" to it)) }
            .onErrorReturn { Result.failure() }
    }
}
