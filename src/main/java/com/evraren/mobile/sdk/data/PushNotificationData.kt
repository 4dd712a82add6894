package com.evraren.mobile.sdk.data

/**
 * Push channel of the host app; sent with registration and session requests.
 */
data class PushNotificationData(val senderType: String, val pushNotificationToken: String)
