/*
 * On subscription, wraps the tag with NfcReader, connects, and emits a KeyUpdaterCommandsImpl, or
 * fails with IllegalStateException.
 */
package com.evraren.mobile.keyupdater

import android.nfc.Tag
import com.evraren.mobile.sdk.data.c.e.a.NfcReader
import com.evraren.mobile.keyupdater.command.KeyUpdaterCommandsImpl
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe
import java.io.IOException

class NfcKeyReaderProvider(private val tag: Tag?) {

    fun createNFCReaderForKey(): Single<KeyUpdaterCommandsImpl> {

        return Single.create(object : SingleOnSubscribe<KeyUpdaterCommandsImpl> {
            override fun subscribe(emitter: SingleEmitter<KeyUpdaterCommandsImpl>) {
                var exception: Exception? = null
                var keyUpdaterCommands: KeyUpdaterCommandsImpl? = null
                try {
                    // If NfcReader.get returns null, no connection is attempted and
                    // keyUpdaterCommands stays null, which later yields the same error.
                    val i2cEnabledCommands: NfcReader? = NfcReader.get(tag)
                    i2cEnabledCommands?.let { nfcA ->
                        try {
                            // A failed connect is tried once more. If the second attempt also
                            // throws, the outer catch replaces it with IllegalStateException, and
                            // the original cause is not kept.
                            nfcA.connect()
                        } catch (e: IOException) {
                            // Single retry for connecting
                            nfcA.connect()
                        }

                        keyUpdaterCommands = KeyUpdaterCommandsImpl(nfcA)
                    }


                } catch (e: Exception) {
                    exception = IllegalStateException("Nfc reader cannot be created.")
                }

                exception?.let {
                    emitter.onError(it)
                } ?: run {
                    keyUpdaterCommands?.let { emitter.onSuccess(it) }
                        ?: emitter.onError(IllegalStateException("Nfc reader cannot be created."))
                }
            }
        })
    }
}
