/*
 * Drives one key update session between an NFC key and a server. It reads two packets from the key
 * to learn the server URL and customer code, then opens a server connection with itself as
 * listener. Each server message is written to the key and the key's reply is sent back. An
 * internal PublishSubject tracks the session, and its terminal event is forwarded to the
 * CompletableSubject that updateKeyPacket returns.
 */
package com.evraren.mobile.keyupdater

import android.util.Log
import com.evraren.mobile.keyupdater.api.ServerConnectionInterface
import com.evraren.mobile.keyupdater.api.ServerConnectionListener
import com.evraren.mobile.keyupdater.command.KeyUpdaterCommands
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.subjects.CompletableSubject
import io.reactivex.rxjava3.subjects.PublishSubject

class K5KeyUpdater(private val keyUpdaterCommands: KeyUpdaterCommands,
                   private val serverConnection: ServerConnectionInterface,
                   private val processScheduler: Scheduler,
                   private val androidScheduler: Scheduler,
                   private val updateKeyPacketPublisher: CompletableSubject) : KeyUpdater(), ServerConnectionListener {

    private val updatePublisher: PublishSubject<String> = PublishSubject.create()

    /**
     * The work starts as soon as this is called, not when the returned Completable is subscribed.
     */
    override fun updateKeyPacket(): Completable {
        readDeviceUpdateData()
                .subscribeOn(processScheduler)
                .observeOn(androidScheduler)
                .subscribe({ updateData ->
                    Log.d(TAG, "readDeviceUpdateData OK: $updateData")

                    // Subscribed before the server connection starts, so the guarded emit helpers
                    // below see an observer when callbacks arrive.
                    updatePublisher
                            .observeOn(androidScheduler)
                            .subscribe({ // onNext
                                Log.d(TAG, "updateKeyPacket: updatePublisher onNext: $it")
                            },
                                    { // onError
                                        Log.d(TAG, "updateKeyPacket: updatePublisher onError: ${it.message}")
                                        updateKeyPacketPublisher.onError(it)
                                    },
                                    { // onComplete
                                        Log.d(TAG, "updateKeyPacket: updatePublisher onComplete")
                                        updateKeyPacketPublisher.onComplete()
                                    })
                    // Registers this object as the listener whose callbacks below drive the rest
                    // of the session.
                    serverConnection.startServerConnection(this, updateData.serverUrl, updateData.customerCode)

                }, { throwable ->
                    Log.d(TAG, "updateKeyPacket onError: ${throwable.message}")
                    updateKeyPacketPublisher.onError(throwable)
                })

        return updateKeyPacketPublisher
    }

    override fun onServerHasDataAvailable(serverData: String) {
        Log.d(TAG, "onServerHasDataAvailable: RECEIVED: $serverData")
        // One round trip per server message: the payload is converted, written to the key, and the
        // key's reply is converted and sent back to the server.
        keyUpdaterCommands.writeAndReadData(KeyUpdaterUtils.getDataFromServer(serverData))
                .subscribeOn(processScheduler)
                .observeOn(androidScheduler)
                .subscribe({ sendToAppDataRaw ->
                    val sendToAppData = KeyUpdaterUtils.getDataToServer(sendToAppDataRaw)
                    updatePublisherOnNext(sendToAppData)
                    Log.d(TAG, "onServerHasDataAvailable: SEND: $sendToAppData")
                    serverConnection.sendDataFromGateWayAppToServer(sendToAppData)
                },
                        { exception ->
                            serverConnection.close()
                            updatePublisherOnError(exception)
                            Log.d(TAG, "onServerHasDataAvailable: FAILED!", exception); },
                        { Log.d(TAG, "onServerHasDataAvailable: COMPLETED!"); })
    }


    override fun onServerHasNoMoreJobs() {
        // The normal end: close first, then complete, which completes the caller's Completable
        // through the subscription in updateKeyPacket.
        serverConnection.close()
        updatePublisherOnComplete()
    }

    override fun onServerConnectionClosed() {
        // Both connection errors surface as NetworkNotAvailableException, which the caller maps to
        // its network-not-available result.
        updatePublisherOnError(KeyUpdater.NetworkNotAvailableException("Connection closed by peer."))
    }

    override fun onServerConnectionFailed() {
        updatePublisherOnError(KeyUpdater.NetworkNotAvailableException("Network not available."))
    }

    private fun readDeviceUpdateData(): Single<UpdateData> {

        return keyUpdaterCommands
                .checkPTwritePossible()
                .andThen(keyUpdaterCommands.writeAndReadData(KeyUpdaterUtils.createGetCommandMessage("8a002015", 0x01)))
                .flatMap { packet1 ->
                    Single.just(packet1)
                            .zipWith(keyUpdaterCommands.writeAndReadData(KeyUpdaterUtils.createGetCommandMessage("8c002015", 0x02)),
                                    BiFunction { p1: ByteArray, p2: ByteArray -> Pair(p1, p2) })
                }
                .flatMap { packets ->
                    Single.just(KeyUpdaterUtils.parseUpdateData(packets.first, packets.second))
                }
                .doOnError { error -> Log.d(TAG, "openLock: FAILED!", error) }

    }

    /**
     * Each emit helper drops the event when nobody is subscribed or the subject has already
     * terminated, so the first terminal event wins. For example, onServerConnectionClosed arriving
     * after onServerHasNoMoreJobs has completed the subject is ignored.
     */
    private fun updatePublisherOnComplete() {
        if (updatePublisher.hasObservers()  // Is somebody waiting for our messages?
                && !updatePublisher.hasThrowable()
                && !updatePublisher.hasComplete()) {
            updatePublisher.onComplete()
        }
    }

    private fun updatePublisherOnError(error: Throwable) {
        if (updatePublisher.hasObservers()  // Is somebody waiting for our messages?
                && !updatePublisher.hasThrowable()
                && !updatePublisher.hasComplete()) {
            updatePublisher.onError(error)
        }
    }

    private fun updatePublisherOnNext(data: String) {
        if (updatePublisher.hasObservers()  // Is somebody waiting for our messages?
                && !updatePublisher.hasThrowable()
                && !updatePublisher.hasComplete()) {
            updatePublisher.onNext(data)
        }
    }

    data class UpdateData(val serverUrl: String, val customerCode: String)

    companion object {
        private const val TAG = "K5KeyUpdater"
    }

}
