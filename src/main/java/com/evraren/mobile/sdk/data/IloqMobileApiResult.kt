package com.evraren.mobile.sdk.data

import com.evraren.mobile.sdk.data.database.entity.AdminMessage
import com.evraren.mobile.sdk.data.database.entity.LockGroup

/**
 * Result types and exceptions the SDK hands to the host app.
 */
class IloqMobileApiResult {

    enum class LockOpeningResult {
        RESULT_OPEN_OK,
        RESULT_OPEN_FAILED,
        RESULT_LOCK_TIME_RESTRICTIONS_EXCEEDED,
        RESULT_LOCK_ONLINE_CHECK_FAILED_INVALID_KEY_PACKET,
        RESULT_LOCK_ONLINE_CHECK_FAILED_CONNECTION_FAILURE,
        RESULT_TIME_CHANGED,
        RESULT_NO_KEYS,
        RESULT_NO_ACCESS,
        RESULT_KEY_EXPIRED,
        RESULT_CREDENTIAL_SYNC_RUNNING,
        RESULT_LOCK_GROUP_CHANGED,
        RESULT_CONNECTION_FAILURE,
        RESULT_READER_OPENING_STATUS_NOT_AVAILABLE,
        RESULT_READER_PIN_REQUIRED
    }

    /**
     * Outcome of one opening; lockGroupId is the group whose key was used, when known.
     */
    data class LockOpeningResultData(val lockGroupId: String?, val result: LockOpeningResult?)

    /**
     * Values read from a lock; a value that could not be read stays at its MIN_VALUE marker.
     */
    data class LockInfo(val serialNumber: Long, val batteryLevel: Long, val isDemoMode: Long, val iLoqPacketType: Int)

    enum class CredentialSyncResult {
        RESULT_OK,
        RESULT_REGISTRATION_PENDING,
        RESULT_KEY_NOT_PROGRAMMED,
        RESULT_FAILED
    }

    data class SyncKeyResult(val lockGroupId: String?, val result: CredentialSyncResult)

    data class ValidateKeyResult(val lockGroupId: String?, val isKeyValid: Boolean, val result: CredentialSyncResult)

    /**
     * keyId identifies the key; expiry is its remaining time, Long.MIN_VALUE when it has none.
     */
    data class KeyExpiryResult(val keyId: String, val expiry: Long)

    data class AdminMessageEntity(val dateTime: String?, val message: String?, val lockGroupId: String?) {
        constructor(adminMessage: AdminMessage) : this(adminMessage.timeStamp, adminMessage.message, adminMessage.lockGroupId)
    }

    /**
     * A stored lock group and whether the user is authenticated to its authorizer.
     */
    data class LockGroupEntity(val lockGroup: LockGroup, val isAuthorized: Boolean)

    class NfcDeviceNotProvidedException(message: String) : Exception(message)

    class RegistrationLinkParsingException(message: String) : Exception(message)

    class RegistrationNotFoundException(message: String) : Exception(message)

    class InvalidOneTimeCodeException(message: String) : Exception(message)
}
