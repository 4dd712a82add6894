package com.evraren.mobile.sdk.data.database.entity

/**
 * Basic data about the lock group.
 */
data class LockGroup(
    val fnKeyId: String?,
    val lockGroupId: String?,
    val code: String?,
    val personFirstName: String?,
    val personLastName: String?,
    val lgName: String?,
    val lgContactPerson: String?,
    val lgProgrammingAdmin: String?,
    val mepinUrl: String?,
    val serverPublicKey: String?,
    val mgrServerPublicKey: String?,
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
     * Kept out of equals, hashCode and copy, as is activationCode. A copy resets both to null,
     * so set them again after copying.
     */
    var id: Int? = null

    /**
     * Neither constructor sets this, so it stays null until assigned.
     */
    var activationCode: String? = null
}
