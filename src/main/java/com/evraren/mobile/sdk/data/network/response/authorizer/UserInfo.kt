/*
 * Gson model mapping the JSON keys commonname, idaccount and username to camel-case properties;
 * the account id is numeric.
 */
package com.evraren.mobile.sdk.data.network.response.authorizer

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("commonname") val commonName: String,
    @SerializedName("idaccount") val idAccount: Int,
    @SerializedName("username") val userName: String
)
