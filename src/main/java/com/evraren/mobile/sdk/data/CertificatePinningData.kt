package com.evraren.mobile.sdk.data

/**
 * One certificate pin: the host it applies to and the pin in OkHttp's "sha256/<base64>" form.
 */
data class CertificatePinningData(
    val serverDomain: String,
    val sha256Hash: String
)
