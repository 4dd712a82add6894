/*
 * Gson body that sends oneTimeCode under onetimepassword and publicKey under password.
 */
package com.evraren.mobile.sdk.data.network.request

import com.google.gson.annotations.SerializedName

data class ActivateAccountRequest(
    @SerializedName("onetimepassword")
    private val oneTimeCode: String,

    @SerializedName("password")
    private val publicKey: String
)
