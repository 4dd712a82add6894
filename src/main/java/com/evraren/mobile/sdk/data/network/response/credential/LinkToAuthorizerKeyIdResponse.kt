/*
 * Gson model giving an authorizer URL and a flag telling whether a user was created.
 */
package com.evraren.mobile.sdk.data.network.response.credential

import com.google.gson.annotations.SerializedName

internal data class LinkToAuthorizerKeyIdResponse(
    @SerializedName("AuthorizerUrl") val authorizerUrl: String,
    @SerializedName("UserCreated") val userCreated: Boolean,
)
