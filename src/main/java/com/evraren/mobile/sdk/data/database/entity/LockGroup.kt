package com.evraren.mobile.sdk.data.database.entity

/**
 * Basic data about the lock group.
 */
data class LockGroup(
    val fnKeyId: String?,
    val lockGroupId: String?,
    val code: String?,
    val firstName: String?,
    val lastName: String?,
    val lockGroupName: String?,
    val lockGroupContactPerson: String?,
    val lockGroupAdmin: String?,
    val managerUrl: String?,
    val serverPublicKey: String?,
    val managerServerPublicKey: String?,
    val authorizerUrl: String?,
    /**
     * Unix time in seconds.
     */
    val setAsFavouriteAt: Int
) {
    // Uses the current time in seconds as setAsFavouriteAt.
    constructor(
        fnKeyId: String?,
        lockGroupId: String?,
        code: String?,
        firstName: String?,
        lastName: String?,
        lockGroupName: String?,
        lockGroupContactPerson: String?,
        lockGroupAdmin: String?,
        managerUrl: String?,
        serverPublicKey: String?,
        managerServerPublicKey: String?,
        authorizerUrl: String?
    ) : this(
        fnKeyId,
        lockGroupId,
        code,
        firstName,
        lastName,
        lockGroupName,
        lockGroupContactPerson,
        lockGroupAdmin,
        managerUrl,
        serverPublicKey,
        managerServerPublicKey,
        authorizerUrl,
        (System.currentTimeMillis() / 1000).toInt()
    )

    /**
     * Kept out of equals, hashCode and copy, as is credentialsSynced. A copy resets both to null,
     * so set them again after copying.
     */
    var syncStatus: Int? = null

    /**
     * Neither constructor sets this, so it stays null until assigned.
     */
    var credentialsSynced: String? = null
}
