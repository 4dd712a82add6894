package com.evraren.mobile.sdk.data.network.response.credential

import com.google.gson.annotations.SerializedName

/**
 * The property is spelled sessiondId; renaming it keeps the wire key "SessionId".
 */
data class CreateSessionResponse(
    @SerializedName("SessionId") val sessiondId: String,
    @SerializedName("PhoneApiVersion") val phoneApiVersion: String,
    @SerializedName("SupportedAuthenticationModes") val supportedAuthenticationModes: ArrayList<String>
)
