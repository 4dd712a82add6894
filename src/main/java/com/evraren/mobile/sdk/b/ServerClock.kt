package com.evraren.mobile.sdk.b

import android.os.SystemClock

import java.util.Date

internal class ServerClock (private val serverDate: Date, private val elapsedBase: Long) {
    // server time advanced by the time elapsed since elapsedBase
    val currentTime: Date
        get() {
            return Date(serverDate.time + (SystemClock.elapsedRealtime() - elapsedBase))
        }
}
