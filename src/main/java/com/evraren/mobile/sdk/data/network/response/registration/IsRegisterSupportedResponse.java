/*
 * Holds one flag that Gson fills from the JSON key "IsSupported". Equality, hashing and the
 * printed form all follow that flag alone.
 */
package com.evraren.mobile.sdk.data.network.response.registration;

import com.google.gson.annotations.SerializedName;

public final class IsRegisterSupportedResponse {

    @SerializedName("IsSupported")
    private boolean isSupported;

    public final boolean isSupported() {
        return isSupported;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if ((o instanceof IsRegisterSupportedResponse) == false) return false;

        IsRegisterSupportedResponse that = (IsRegisterSupportedResponse) o;
        return isSupported == that.isSupported;
    }

    @Override
    public final int hashCode() {
        // True maps to 1 and false to 0, so equal instances always share a hash.
        return isSupported ? 1 : 0;
    }

    @Override
    public final String toString() {
        return "IsRegisterSupportedResponse(" +
                "isAuthorizeRegisterSupported=" + isSupported +
                ")";
    }
}
