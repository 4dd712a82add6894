/*
 * Receives per-lock-group sync results, or the error that stopped the sync.
 */
package com.evraren.mobile.sdk.data

import com.evraren.mobile.sdk.data.IloqMobileApiResult.SyncKeyResult

interface CredentialSyncListener {
    fun credentialsSynced(results: List<SyncKeyResult>)

    fun credentialsSyncFailed(throwable: Throwable)
}
