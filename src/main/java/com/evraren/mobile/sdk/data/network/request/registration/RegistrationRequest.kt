package com.evraren.mobile.sdk.data.network.request.registration

import com.google.gson.annotations.SerializedName
import com.evraren.mobile.sdk.data.network.request.credential.PushNotificationParams

/**
 * InterfaceVersion has a default but sits before required fields, so later arguments must be
 * passed by name. Only registrationId and pushNotificationParams are readable outside.
 */
internal data class RegistrationRequest(
    @SerializedName("RegistrationId") val registrationId: String,
    @SerializedName("InterfaceVersion") private val interfaceVersion: Int = 1,
    @SerializedName("IMEI") private val imei: String,
    @SerializedName("ICCID") private val simSerialNumber: String,
    @SerializedName("PhoneClockUtc") private val phoneClockUtc: String,
    @SerializedName("PushNotification") val pushNotificationParams: PushNotificationParams,
    @SerializedName("SoftwareVersion") private val swVersion: String
)
