/*
 * Gson body with one timestamp string under RequestDateUtc; nothing here checks its format.
 */
package com.evraren.mobile.sdk.data.network.request.credential

import com.google.gson.annotations.SerializedName

data class LockTasksReceivedRequest(
    @SerializedName("RequestDateUtc") // Request date in UTC
    private val requestDateUtc: String
)
