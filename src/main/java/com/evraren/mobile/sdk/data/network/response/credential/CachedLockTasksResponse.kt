/*
 * Gson wrapper whose LockList array fills a list of CachedLockTaskResponse entries.
 */
package com.evraren.mobile.sdk.data.network.response.credential

import com.google.gson.annotations.SerializedName

internal data class CachedLockTasksResponse(
    @SerializedName("LockList") val cachedLockTaskList: ArrayList<CachedLockTaskResponse>
)
