/*
 * Receives per-lock-group key validation results, or the error that stopped validation.
 */
package com.evraren.mobile.sdk.data

import com.evraren.mobile.sdk.data.IloqMobileApiResult.ValidateKeyResult

interface ValidateKeysListener {
    fun keysValidated(results: List<ValidateKeyResult>)

    fun keysValidateFailed(throwable: Throwable)
}
