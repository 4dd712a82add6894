/*
 * Gson model of a token response: access token, its type, a nested Jwt entity and an integer
 * expires_in value.
 */
package com.evraren.mobile.sdk.data.network.response.authorizer

import com.google.gson.annotations.SerializedName
import com.evraren.mobile.sdk.data.database.entity.Jwt

internal data class VerifyResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("expires_in") val expiresIn: Int,
    @SerializedName("jwt") val jwt: Jwt,
    @SerializedName("token_type") val tokenType: String
)
