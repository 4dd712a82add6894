/*
 * Gson turns a registration reply into this value, mapping abbreviated JSON keys such as LGName to
 * readable property names.
 */
package com.evraren.mobile.sdk.data.network.response.registration

import com.google.gson.annotations.SerializedName

data class RegistrationResponse(
    @SerializedName("FNKey_ID") val fnKeyId: String,
    @SerializedName("LockGroup_ID") val lockGroupId: String,
    @SerializedName("CustomerCode") val customerCode: String,
    @SerializedName("FirstName") val firstName: String?,
    @SerializedName("LastName") val lastName: String?,
    @SerializedName("LGName") val lockGroupName: String,
    @SerializedName("LGContactPerson") val lockGroupContactPerson: String,
    @SerializedName("LGProgrammingAdmin") val lockGroupProgrammingAdmin: String,
    @SerializedName("AuthorizerUrl") val authorizerUrl: String,
)
