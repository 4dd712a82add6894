/*
 * Gson model of a created session: its id, the phone API version as a string, and supported
 * authentication mode names.
 */
package com.evraren.mobile.sdk.data.network.response.credential

import com.google.gson.annotations.SerializedName

data class CreateSessionResponse(
    @SerializedName("SessionId") val sessionId: String,
    @SerializedName("PhoneApiVersion") val phoneApiVersion: String,
    @SerializedName("SupportedAuthenticationModes") val supportedAuthenticationModes: ArrayList<String>
)
