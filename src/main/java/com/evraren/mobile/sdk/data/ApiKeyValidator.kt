package com.evraren.mobile.sdk.data

import com.evraren.mobile.sdk.b.AesHexCipher

/**
 * Accepts an API key only when its AesHexCipher.encryptAndHash form is one of the given forms.
 */
internal class ApiKeyValidator(private val validKeys: List<String>) {

    fun validate(apiKey: String): Boolean {
        return AesHexCipher.encryptAndHash(apiKey) in validKeys
    }
}
