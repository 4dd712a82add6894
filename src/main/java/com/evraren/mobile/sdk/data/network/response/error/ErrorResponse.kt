/*
 * Gson maps an error body's Code and Message keys into this value.
 */
package com.evraren.mobile.sdk.data.network.response.error

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
    @SerializedName("Code") val errorCode: String,
    @SerializedName("Message") val message: String,
)
