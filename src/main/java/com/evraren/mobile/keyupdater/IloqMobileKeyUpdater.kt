/*
 * Contract for updating a key packet from an Intent, reported through a Single.
 */
package com.evraren.mobile.keyupdater

import android.content.Intent
import io.reactivex.rxjava3.core.Single

interface IloqMobileKeyUpdater {

    fun updateKeyPacketForKey(intent: Intent): Single<IloqMobileKeyUpdaterImpl.KeyUpdateResult>
}
