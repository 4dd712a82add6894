/*
 * Gson body for createSession in RegistrationApiService, sent as JSON with PascalCase keys.
 * Callers can read customerCode and lockGroupId. The other fields are private and reach the server
 * only through Gson reflection.
 */
package com.evraren.mobile.sdk.data.network.request.credential

import com.google.gson.annotations.SerializedName

/**
 * interfaceVersion defaults to 1 when the caller omits it, and PushNotificationParams serializes
 * as a nested object under PushNotification.
 */
data class CreateSessionRequest(
    @SerializedName("CustomerCode")
    val customerCode: String,

    @SerializedName("LockGroup_ID")
    val lockGroupId: String,

    @SerializedName("FNKey_ID") // Key ID
    private val fnKeyId: String,

    @SerializedName("IMEI") // Mobile device ID
    private val imeiCode: String,

    @SerializedName("ICCID")
    private val simSerial: String,

    @SerializedName("PhoneClockUtc")
    private val phoneClockUtc: String,

    @SerializedName("PushNotification")
    private val pushNotificationParams: PushNotificationParams,

    @SerializedName("SoftwareVersion")
    private val swVersion: String,

    @SerializedName("InterfaceVersion")
    private val interfaceVersion: Int = 1
)
