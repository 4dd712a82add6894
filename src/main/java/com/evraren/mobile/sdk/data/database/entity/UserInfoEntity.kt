/*
 * Stores a user's account details together with the authorizer URL and lock group id they belong
 * to, built either from explicit values or from a network UserInfo plus those two strings.
 * Equality, hash and string form cover all five constructor values but leave out the mutable id,
 * so records differing only in id are equal and hash alike.
 */
package com.evraren.mobile.sdk.data.database.entity

import com.evraren.mobile.sdk.data.network.response.authorizer.UserInfo

class UserInfoEntity(
        val commonName: String,
        val idAccount: Int,
        val userName: String,
        val authorizerUrl: String,
        val lockgroupId: String
) {
    var id: Int? = null
    /**
     * The two extra strings come from the caller, not from UserInfo, so the same UserInfo can
     * yield distinct entities per authorizer or lock group.
     */
    constructor(userInfo:UserInfo, authorizerUrl: String, lockGroupId: String): this(userInfo.commonName,
            userInfo.idAccount, userInfo.userName, authorizerUrl, lockGroupId)


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserInfoEntity) return false

        if (commonName != other.commonName) return false
        if (idAccount != other.idAccount) return false
        if (userName != other.userName) return false
        if (authorizerUrl != other.authorizerUrl) return false
        if (lockgroupId != other.lockgroupId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = commonName.hashCode()
        // idAccount is an Int, so it joins the hash directly instead of through hashCode().
        result = 31 * result + idAccount
        result = 31 * result + userName.hashCode()
        result = 31 * result + authorizerUrl.hashCode()
        result = 31 * result + lockgroupId.hashCode()
        return result
    }

    override fun toString(): String {
        return "UserInfoEntity(commonName=$commonName, idAccount=$idAccount, userName=$userName, authorizerUrl=$authorizerUrl, lockGroupId=$lockgroupId)"
    }
}
