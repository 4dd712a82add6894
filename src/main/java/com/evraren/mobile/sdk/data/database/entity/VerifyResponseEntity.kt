/*
 * Holds a verify response's token fields plus an authorizer URL and lock group id.
 */
package com.evraren.mobile.sdk.data.database.entity

import com.evraren.mobile.sdk.data.network.response.authorizer.VerifyResponse

data class VerifyResponseEntity(
    val accessToken: String,
    val expiresIn: Int,
    val jwt: Jwt,
    val tokenType: String,
    val authorizerUrl: String,
    val lockgroupId: String,
) {
    /**
     * Both constructors leave it null.
     */
    var id: Int? = null

    /**
     * Copies a VerifyResponse's fields in order; internal limits callers to this module.
     */
    internal constructor(
        verifyResponse: VerifyResponse,
        authorizerUrl: String,
        lockGroupId: String,
    ) : this(
        verifyResponse.accessToken,
        verifyResponse.expiresIn,
        verifyResponse.jwt,
        verifyResponse.tokenType,
        authorizerUrl,
        lockGroupId
    )
}
