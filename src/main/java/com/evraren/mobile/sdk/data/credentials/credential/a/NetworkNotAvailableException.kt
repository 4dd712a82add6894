/*
 * Internal exception that carries only a message and adds no behavior.
 */
package com.evraren.mobile.sdk.data.credentials.credential.a

internal class NetworkNotAvailableException(message: String) : Exception(message)
