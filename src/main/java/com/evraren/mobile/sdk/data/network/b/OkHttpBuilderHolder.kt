/*
 * Creates one OkHttpClient.Builder on first access and returns that same instance on every later
 * read.
 */
package com.evraren.mobile.sdk.data.network.b

import okhttp3.OkHttpClient

class OkHttpBuilderHolder {
    private val lazyBuilder = lazy {
        OkHttpClient.Builder()
    }

    val okHttpBuilder : OkHttpClient.Builder
        get() = lazyBuilder.value
}
