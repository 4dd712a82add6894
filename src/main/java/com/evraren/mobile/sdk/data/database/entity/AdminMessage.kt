/*
 * Holds one administrator message as timestamp, text and lock group id, built either directly or
 * from an API result entity. Equality, hash and string form use only those three values, so two
 * messages that differ only in the mutable id compare equal.
 */
package com.evraren.mobile.sdk.data.database.entity

import com.evraren.mobile.sdk.data.IloqMobileApiResult

class AdminMessage(
        val timeStamp: String?,
        val message: String?,
        val lockGroupId: String?
) {
    var id: Int? = null

    /**
     * The entity's dateTime becomes timeStamp here; id stays null until a caller assigns it.
     */
    constructor(adminMessageEntity: IloqMobileApiResult.AdminMessageEntity) : this(adminMessageEntity.dateTime,
            adminMessageEntity.message, adminMessageEntity.lockGroupId)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdminMessage) return false

        if (timeStamp != other.timeStamp) return false
        if (message != other.message) return false
        if (lockGroupId != other.lockGroupId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timeStamp?.hashCode() ?: 0
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (lockGroupId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AdminMessage(timeStamp=$timeStamp, message=$message, lockGroupId=$lockGroupId)"
    }
}
