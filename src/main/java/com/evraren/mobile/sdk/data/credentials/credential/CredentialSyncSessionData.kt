/*
 * Holds the state of one credential sync session. The token, the force flag and the request date
 * can change after construction, and enableForceLockTasksUpdate only ever sets the flag to true.
 */
package com.evraren.mobile.sdk.data.credentials.credential

data class CredentialSyncSessionData(
    val baseUrl: String,
    val sessionId: String,
    var authToken: String,
    val lockGroupId: String,
    val isAuthorizerSupportedByServer: Boolean,
    var forceLockTasksUpdate: Boolean = false,
    var lockTaskServerRequestDateUtc: String = ""
) {

    fun enableForceLockTasksUpdate() {
        forceLockTasksUpdate = true
    }

}
