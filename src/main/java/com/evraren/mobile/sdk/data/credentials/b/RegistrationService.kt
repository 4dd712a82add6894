/*
 * Turns an encrypted registration string into a registration request and passes it to
 * RegistrationRepository, and also requests a fresh activation code for a lock group that is
 * already stored. Both paths end in RegistrationRepository.createOneTimeCode, so their results
 * carry a new activationCode only when the code request succeeded. The device identifiers and the
 * timestamp format are set up once per instance from the shared settings file.
 */
package com.evraren.mobile.sdk.data.credentials.b

import android.content.Context
import android.content.SharedPreferences
import com.evraren.mobile.sdk.b.ReaderRequestPackageResponse
import com.evraren.mobile.sdk.data.PushNotificationData
import com.evraren.mobile.sdk.data.credentials.credential.CredentialRepository
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.network.request.credential.PushNotificationParams
import com.evraren.mobile.sdk.data.network.request.registration.RegistrationRequest
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RegistrationService(
    context: Context,
    private val registrationRepository: RegistrationRepository,
    private val credentialRepository: CredentialRepository
) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE)

    private val imei: String? = sharedPreferences.getString("imei", "")
    private val iccid: String? = sharedPreferences.getString("iccid", "")
    /**
     * Formats request timestamps in UTC with no zone suffix; this one instance is reused for every
     * register call.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun register(registrationData: String, pushNotificationData: PushNotificationData): Single<LockGroup> {
        return with(ReaderRequestPackageResponse.parseEncrypted(registrationData)) {
            // The decrypted text is expected as a serial and a domain separated by a comma; for
            // example, "abc,def" gives serial abc and domain def, and anything after a second
            // comma is ignored. Empty text or None gives two empty strings, which
            // RegistrationRepository.register rejects with a link parsing exception.
            val (authorizerSerial, serverDomain) = if (isNotEmpty() && this != "None") {
                split(",").toTypedArray().let { it[0] to it[1] }
            } else {
                "" to ""
            }

            registrationRepository.register(
                RegistrationRequest(
                    authorizerSerial,
                    imei!!,
                    iccid!!,
                    dateFormat.format(Date()),
                    PushNotificationParams(pushNotificationData.senderType, pushNotificationData.pushNotificationToken),
                    "1.59.0"
                ),
                serverDomain
            )
        }
    }

    /**
     * Errors from looking up the lock group propagate to the caller, while errors in the code
     * request itself end with the stored lock group emitted as it was loaded.
     */
    fun createActivationCode(
        lockGroupId: String,
        pushNotificationData: PushNotificationData
    ): Single<LockGroup> =
        credentialRepository.getLockGroup(lockGroupId)
            .flatMap { createRegistration(this, pushNotificationData, it) }

    companion object {
        private fun createRegistration(
            service: RegistrationService,
            pushNotificationData: PushNotificationData,
            lockGroup: LockGroup
        ): SingleSource<LockGroup> =
            service.registrationRepository.createOneTimeCode(
                lockGroup,
                PushNotificationParams(pushNotificationData.senderType, pushNotificationData.pushNotificationToken)
            )
    }
}
