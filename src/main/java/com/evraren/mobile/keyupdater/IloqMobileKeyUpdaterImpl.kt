/*
 * Maps an NFC intent to a key update outcome. When the NDEF device type matches the expected
 * value, it opens a key reader from the intent's tag and runs a K5KeyUpdater over it, using a
 * fresh server connection, a new-thread scheduler for work and the main thread for results.
 * Completion or failure is folded into a KeyUpdateResult, so errors never reach the subscriber.
 */
package com.evraren.mobile.keyupdater

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import com.evraren.mobile.keyupdater.api.ServerConnection
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.CompletableSubject

class IloqMobileKeyUpdaterImpl : IloqMobileKeyUpdater {

    override fun updateKeyPacketForKey(intent: Intent): Single<KeyUpdateResult> {

        val deviceType = KeyUpdaterUtils.readDeviceTypeFromNdefMessage(intent)
        // Any other value, null included, takes the else branch without touching the tag.
        if ("com.evraren:K20" == deviceType) {
            val tag: Tag? = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            return NfcKeyReaderProvider(tag)
                    .createNFCReaderForKey()
                    .flatMapCompletable { nfcReader ->
                        K5KeyUpdater(
                                nfcReader,
                                ServerConnection(),
                                Schedulers.newThread(),
                                AndroidSchedulers.mainThread(),
                                CompletableSubject.create()
                        ).updateKeyPacket()
                    }
                    .toSingleDefault(KeyUpdateResult.RESULT_UPDATE_OK)
                    .onErrorReturn { throwable: Throwable ->
                        when (throwable) {
                            is KeyUpdater.NetworkNotAvailableException -> KeyUpdateResult.RESULT_NETWORK_NOT_AVAILABLE
                            else -> KeyUpdateResult.RESULT_CONNECTION_SUSPENDED
                        }
                    }
        } else {
            return Single.just(KeyUpdateResult.RESULT_NFC_DEVICE_NOT_PROVIDED)
        }
    }

    enum class KeyUpdateResult {
        RESULT_UPDATE_OK,
        RESULT_NFC_DEVICE_NOT_PROVIDED,
        RESULT_NETWORK_NOT_AVAILABLE,
        RESULT_CONNECTION_SUSPENDED,
    }

}
