package com.evraren.mobile.sdk.data.credentials.credential.a

/**
 * Carries only a message; no cause or other fields are kept.
 */
internal class CredentialLockGroupException(message: String) : Exception(message)
