/*
 * Every field is a nullable var that defaults to null, so SessionData() is valid when empty and
 * fields can be set one at a time; code reading it must allow for null in any field not yet set.
 */
package com.evraren.mobile.sdk.data.c.e.d

import com.evraren.mobile.sdk.b.MutualDataRequest
import com.evraren.mobile.sdk.data.IloqMobileApiResult
import com.evraren.mobile.sdk.data.database.entity.KeyPacket
import com.evraren.mobile.sdk.data.database.entity.LockGroup

data class SessionData(
    var lockInfo: IloqMobileApiResult.LockInfo? = null,
    var mutualDataRequest: MutualDataRequest? = null,
    var mutualDataResponse: MutualDataResponse? = null,
    var lockGroupList: List<LockGroup>? = null,
    var lockGroupId: String? = null,
    var keyPacket: KeyPacket? = null,
    var imeiCode: String? = null,
    var openTime: Int? = null,
    var singleLogPacket: String? = null,
    var lockAnswer: Int? = null
)
