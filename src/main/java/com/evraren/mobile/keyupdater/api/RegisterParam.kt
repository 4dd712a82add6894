/*
 * Pairs a customer code string with an integer signal interface version.
 */
package com.evraren.mobile.keyupdater.api

data class RegisterParam(
    val CustomerCode: String,
    val SignalInterfaceVersion: Int,
)
