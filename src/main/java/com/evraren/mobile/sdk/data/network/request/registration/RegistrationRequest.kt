package com.evraren.mobile.sdk.data.network.request.registration

import com.google.gson.annotations.SerializedName
import com.evraren.mobile.sdk.data.network.request.credential.PushNotificationParams

/**
 * InterfaceVersion comes last with its default; the other arguments may be given in order or
 * passed by name. Only registrationId and pushNotificationParams are readable outside.
 */
data class RegistrationRequest(
    @SerializedName("RegistrationId") val registrationId: String,
    @SerializedName("IMEI") private val imei: String,
    @SerializedName("ICCID") private val simSerialNumber: String,
    @SerializedName("PhoneClockUtc") private val phoneClockUtc: String,
    @SerializedName("PushNotification") val pushNotificationParams: PushNotificationParams,
    @SerializedName("SoftwareVersion") private val swVersion: String,
    @SerializedName("InterfaceVersion") private val interfaceVersion: Int = 1
)
