/*
 * Declares a write-possibility check and two write-and-read commands, one returning a single
 * response and one streaming byte arrays.
 */
package com.evraren.mobile.keyupdater.command

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface KeyUpdaterCommands {

    fun checkPTwritePossible(): Completable

    fun writeAndReadData(bytesToSend: ByteArray): Single<ByteArray>

    fun writeAndReadData(bytesToSendList: List<ByteArray>): Observable<ByteArray>
}
