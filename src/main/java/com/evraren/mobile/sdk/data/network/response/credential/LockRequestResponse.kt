/*
 * Gson fills one lock request entry from JSON, renaming its capitalised keys to Kotlin property
 * names.
 */
package com.evraren.mobile.sdk.data.network.response.credential

import com.google.gson.annotations.SerializedName

data class LockRequestResponse(
    @SerializedName("LockSerialNo") val lockSerialNumber: String,
    @SerializedName("VersionNo") val versionNumber: Int,
    @SerializedName("RequestTypeMask") val requestTypeMask: String,
    @SerializedName("LLock_ID") val lLockId: String?,
)
