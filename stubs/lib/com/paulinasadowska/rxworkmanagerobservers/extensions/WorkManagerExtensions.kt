/*
 * Stand-in for getWorkDataByIdSingle of the rxworkmanagerobservers library, which is not served
 * where this project builds; it is not the real library. It watches the work's WorkInfo on the
 * main thread until the work finishes: SUCCEEDED emits the work's output data, FAILED or
 * CANCELLED emits an error.
 */
package com.paulinasadowska.rxworkmanagerobservers.extensions

import androidx.lifecycle.Observer
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import java.util.UUID

fun WorkManager.getWorkDataByIdSingle(id: UUID): Single<Data> =
    Single.create<Data> { emitter ->
        val workInfo = getWorkInfoByIdLiveData(id)
        val observer = object : Observer<WorkInfo?> {
            override fun onChanged(value: WorkInfo?) {
                if (value == null || !value.state.isFinished) return
                if (value.state == WorkInfo.State.SUCCEEDED) emitter.onSuccess(value.outputData)
                else emitter.onError(IllegalStateException("Work $id ended ${value.state}"))
            }
        }
        emitter.setCancellable { workInfo.removeObserver(observer) }
        workInfo.observeForever(observer)
    }
        .subscribeOn(AndroidSchedulers.mainThread())
        .unsubscribeOn(AndroidSchedulers.mainThread())
