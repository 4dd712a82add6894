/*
 * Internal exception that carries only a message and adds no behavior.
 */
package com.evraren.mobile.sdk.data.credentials.credential.a

internal class RegistrationPendingException(message: String) : Exception(message)
