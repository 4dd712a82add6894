/*
 * Gson model of a response carrying a message and nested user details.
 */
package com.evraren.mobile.sdk.data.network.response.authorizer

import com.google.gson.annotations.SerializedName

data class ActivationResponse(
    @SerializedName("message") val message: String,
    @SerializedName("userinfo") val userInfo: UserInfo,
)
