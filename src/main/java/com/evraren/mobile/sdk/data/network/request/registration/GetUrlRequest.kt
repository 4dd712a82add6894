/*
 * Gson request body: callers give customer code and default address, while service code and
 * interface version default to "PhoneService" and 1.
 */
package com.evraren.mobile.sdk.data.network.request.registration

import com.google.gson.annotations.SerializedName

internal data class GetUrlRequest(
    @SerializedName("CustomerCode") private val customerCode: String,
    @SerializedName("DefaultAddress") private val defaultAddress: String,
    @SerializedName("ServiceCode") private val serviceCode: String = "PhoneService",
    @SerializedName("InterfaceVersion") private val interfaceVersion: Int = 1
)
