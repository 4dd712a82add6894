/*
 * Holds two flags that Gson fills from the JSON keys "HasLockTasks" and "HasNewerBlacklist",
 * compared, hashed and printed by value. Only the lock-task flag has a getter; the blacklist flag
 * is read only by equals, hashCode and toString.
 */
package com.evraren.mobile.sdk.data.network.response.credential;

import com.google.gson.annotations.SerializedName;

public final class GetPhoneTasksResponse {
    @SerializedName("HasLockTasks")
    private boolean hasLockTasks;
    @SerializedName("HasNewerBlacklist")
    private boolean hasNewerBlacklist;

    public final boolean hasLockTasks() {
        return this.hasLockTasks;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GetPhoneTasksResponse)) {
            return false;
        }
        GetPhoneTasksResponse getPhoneTasksResponse = (GetPhoneTasksResponse) obj;
        return this.hasLockTasks == getPhoneTasksResponse.hasLockTasks && this.hasNewerBlacklist == getPhoneTasksResponse.hasNewerBlacklist;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Hash is lock*31 + blacklist: true,false gives 31 and false,true gives 1, so the four
        // combinations map to 0, 1, 31 and 32 without collision.
        int lockTasksHash = this.hasLockTasks ? 1 : 0;
        int result = lockTasksHash * 31;
        int newerBlacklistHash = this.hasNewerBlacklist ? 1 : 0;
        return result + newerBlacklistHash;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "GetPhoneTasksResponse(hasLockTasks=" + this.hasLockTasks + ", hasNewerBlacklist=" + this.hasNewerBlacklist + ')';
    }
}
