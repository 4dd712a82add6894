package com.evraren.mobile.sdk.data.credentials.credential

/**
 * Whether a credential sync is running; CredentialService sets it around each sync.
 */
internal enum class SyncState {
    CREDENTIAL_SYNC_IDLING,
    CREDENTIAL_SYNC_ONGOING
}
