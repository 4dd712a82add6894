/*
 * Groups the SDK's error kinds as Exception subclasses nested in one sealed class; each carries a
 * message, except UnknownException, which has none.
 */
package com.evraren.mobile.sdk.data.c

sealed class IloqErrors {

    class ConfigException(errorMessage: String) :
        Exception(errorMessage)

    class DeviceException(errorMessage: String) :
        Exception(errorMessage)

    class PinningException(errorMessage: String) :
        Exception(errorMessage)

    class ProtocolException(errorMessage: String) :
        Exception(errorMessage)

    class ResponseException(errorMessage: String) :
        Exception(errorMessage)

    class UnknownException : Exception()
}
