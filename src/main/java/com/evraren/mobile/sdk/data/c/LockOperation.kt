package com.evraren.mobile.sdk.data.c

/**
 * Base of the lock openers (over an NFC lock and over an NFC reader). The nested errors end an
 * opening early; each opener maps them to its own result.
 */
abstract class LockOperation {

    class NoKeysException(message: String) : Exception(message)

    class TimeChangedException(message: String) : Exception(message)

    class NoAccessException(message: String) : Exception(message)

    class KeyExpiredException(message: String) : Exception(message)

    class CredentialSyncRunningException(message: String) : Exception(message)

    class LockGroupChangedException(message: String) : Exception(message)
}
