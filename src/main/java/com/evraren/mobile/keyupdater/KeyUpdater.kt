/*
 * Base type for key updaters, plus the exception used to report network loss.
 */
package com.evraren.mobile.keyupdater

import io.reactivex.rxjava3.core.Completable

abstract class KeyUpdater {

    abstract fun updateKeyPacket(): Completable

    class NetworkNotAvailableException(errorMessage: String) : Exception(errorMessage)
}
