/*
 * Holds the server URL and the server public key obtained during registration, which are later
 * stored in the lock group.
 */
package com.evraren.mobile.sdk.data.credentials.b

data class RegistrationDetailsDataModel(
    val serverUrl: String,
    val serverPublicKey: String
)
