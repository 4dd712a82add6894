/*
 * Gson request body holding a registration id and an interface version.
 */
package com.evraren.mobile.sdk.data.network.request.registration

import com.google.gson.annotations.SerializedName

internal data class IsRegisterSupportedRequest(
    @SerializedName("RegistrationId") private var registrationId: String,
    @SerializedName("InterfaceVersion") private var interfaceVersion: Int = 1
) {
    /**
     * Builds an instance with an empty registration id and version 1.
     */
    constructor() : this("")
}
