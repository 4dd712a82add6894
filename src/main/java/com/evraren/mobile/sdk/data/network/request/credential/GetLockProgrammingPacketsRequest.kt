/*
 * Gson body listing lock serial numbers; an empty list is sent as an empty JSON array.
 */
package com.evraren.mobile.sdk.data.network.request.credential

import com.google.gson.annotations.SerializedName

data class GetLockProgrammingPacketsRequest(
    @SerializedName("LockSerialNumberList")
    private val serialNumberList: ArrayList<String>,
)
