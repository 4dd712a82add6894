/*
 * Object nested in CreateSessionRequest that sends the push sender type as SenderType and the
 * token as Id.
 */
package com.evraren.mobile.sdk.data.network.request.credential

import com.google.gson.annotations.SerializedName

data class PushNotificationParams(
    @SerializedName("SenderType")
    private val pushNotificationType: String,

    @SerializedName("Id")
    private val pushNotificationToken: String
)
