/*
 * Gson parses a batch of lock tasks: a request timestamp plus the list of lock requests it covers.
 */
package com.evraren.mobile.sdk.data.network.response.credential

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class LockTasksResponse(
    @SerializedName("RequestDateUtc") val requestDateUtc: String,
    @SerializedName("LockRequestList") val lockTaskList: ArrayList<LockRequestResponse>,
)
