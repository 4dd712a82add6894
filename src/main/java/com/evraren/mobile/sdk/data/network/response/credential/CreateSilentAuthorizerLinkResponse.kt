/*
 * Gson model returning a one-time link together with its one-time password.
 */
package com.evraren.mobile.sdk.data.network.response.credential

import com.google.gson.annotations.SerializedName

internal data class CreateSilentAuthorizerLinkResponse(
    @SerializedName("OnetimeLink") val onetimeLink: String,
    @SerializedName("OnetimePassword") val onetimePassword: String
)
