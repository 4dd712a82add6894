/*
 * Registers the device with a lock server, then gets a one-time activation code for the lock group
 * that results. register sends the registration request and maps known server error codes to SDK
 * exceptions. It then resolves the server URL and a key value, persists a LockGroup through
 * CredentialRepository and finally calls createOneTimeCode on it. createOneTimeCode opens a
 * session, requests an authorizer link, closes the session and copies the code from the link into
 * the lock group; on any failure it emits the unchanged lock group instead of an error. The device
 * identifiers come from the same shared preferences file that RegistrationService reads.
 */
package com.evraren.mobile.sdk.data.credentials.b

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.evraren.mobile.sdk.data.IloqMobileApiResult
import com.evraren.mobile.sdk.data.credentials.credential.CredentialRepository
import com.evraren.mobile.sdk.data.d.AuthService
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.network.api.RegistrationApiService
import com.evraren.mobile.sdk.data.network.request.credential.CreateSessionRequest
import com.evraren.mobile.sdk.data.network.request.credential.PushNotificationParams
import com.evraren.mobile.sdk.data.network.request.registration.RegistrationRequest
import com.evraren.mobile.sdk.data.network.response.credential.CreateSessionResponse
import com.evraren.mobile.sdk.data.network.response.error.ErrorResponse
import com.evraren.mobile.sdk.data.network.response.registration.RegistrationResponse
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.ResponseBody
import retrofit2.HttpException

class RegistrationRepository(
    context: Context,
    private val credentialRepository: CredentialRepository,
    private val registrationApiService: RegistrationApiService,
    authService: AuthService
) {
    /**
     * The identifiers below are read once, when the repository is built, so values written to
     * preferences later are not seen by this instance; a missing key yields an empty string.
     */
    private val sharedPreferences = context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE)
    private val imei = sharedPreferences.getString("imei", "")
    private val iccid = sharedPreferences.getString("iccid", "")
    /**
     * Raised when the server answers registration with the AuthorizerNotInUse error code.
     */
    class AuthorizerNotInUseException(message: String) : Exception(message)

    /**
     * Fails at once with a parsing exception when the registration id or the server address is
     * empty, which is what RegistrationService passes for an unusable link.
     */
    fun register(registerRequest: RegistrationRequest, serverAddress: String): Single<LockGroup> =
        if (registerRequest.registrationId.isEmpty() || serverAddress.isEmpty()) {
            Single.error(IloqMobileApiResult.RegistrationLinkParsingException("Registration link parsing failed."))
        } else {
            // The path is appended with no separator, so serverAddress is expected to end with a
            // slash. Each later step receives the previous result: the response, then the response
            // paired with the URL, then paired with the details model, then the saved lock group.
            registrationApiService.register(serverAddress + "deviceapi/v4/Phone/REGISTERDEVICE", registerRequest)
                .onErrorResumeNext { onRegisterError(registerRequest, it) }
                .flatMap { requestRegistrationDetails(this, serverAddress, it) }
                .flatMap { fetchAuthorizerDetails(serverAddress, this, it) }
                .flatMap { saveLockGroup(this, it) }
                .flatMap { createRegistrationLockGroup(this, registerRequest, it) }
        }

    /**
     * Errors inside the session steps, including exceptions thrown while reading the link, become
     * a successful emission of the lock group as passed in, so on failure callers get it without a
     * new activationCode.
     */
    fun createOneTimeCode(lockGroup: LockGroup, pushNotificationParams: PushNotificationParams): Single<LockGroup> =
        Single.create<LockGroup> { emitter -> createSession(this, lockGroup, pushNotificationParams, emitter) }
            .onErrorReturn { lockGroup }

    companion object {
        /**
         * Only HTTP errors with status 400 or above have their body read; other errors, and bodies
         * with an unknown or missing errorCode, are re-emitted unchanged. For example, a 404 whose
         * body has errorCode RegisterDataNotFound becomes RegistrationNotFoundException naming the
         * registration id.
         */
        private fun onRegisterError(registerRequest: RegistrationRequest, e: Throwable): Single<RegistrationResponse> =
            if (e is HttpException && e.code() >= 400) {
                val gson = Gson()
                val errorBody = e.response()?.errorBody()?.charStream()
                // A body that is empty or not JSON has no code, so the HTTP error passes through.
                when (try { gson.fromJson(errorBody, ErrorResponse::class.java)?.errorCode } catch (ex: JsonParseException) { null }) {
                    "RegisterDataNotFound" -> Single.error(
                        IloqMobileApiResult.RegistrationNotFoundException("Register failed for: " + registerRequest.registrationId)
                    )

                    "AuthorizerNotInUse" -> Single.error<RegistrationResponse>(
                        AuthorizerNotInUseException("Authorizer not in use.")
                    )

                    else -> Single.error(e)
                }
            } else {
                Single.error(e)
            }

        /**
         * Combines the response with the URL that CredentialRepository.getUrl resolves from the
         * server address and the response's customer code; if that lookup fails, the whole
         * registration fails.
         */
        private fun requestRegistrationDetails(
            repository: RegistrationRepository,
            serverAddress: String,
            response: RegistrationResponse
        ): SingleSource<Pair<RegistrationResponse, String>> {
            // The response is carried alongside the server URL so the next step has both.
            return Single.zip(
                Single.just(response),
                repository.credentialRepository.getUrl(serverAddress, response.customerCode),
                { registrationResponse, serverUrl ->
                    Pair(
                        registrationResponse,
                        serverUrl
                    )
                })
        }

        /**
         * Takes the value RegistrationApiService.getSha256Hash emits for the server address and
         * stores it as serverPublicKey, next to the URL from the previous step.
         */
        private fun fetchAuthorizerDetails(
            serverAddress: String,
            repository: RegistrationRepository,
            pair: Pair<RegistrationResponse, String>
        ): SingleSource<out Pair<RegistrationResponse, RegistrationDetailsDataModel>> {
            return Single.zip(
                Single.just(pair.first),
                RegistrationApiService.getSha256Hash(serverAddress),
                { response, authorizerServerPublicKey ->
                    Pair(
                        response,
                        RegistrationDetailsDataModel(pair.second, authorizerServerPublicKey)
                    )
                })
        }

        /**
         * Builds the lock group from the registration response and the details, replacing a
         * missing first or last name with an empty string, and continues with whatever
         * CredentialRepository.saveLockGroup emits.
         */
        private fun saveLockGroup(
            repository: RegistrationRepository,
            pair: Pair<RegistrationResponse, RegistrationDetailsDataModel>
        ): SingleSource<LockGroup> {
            val authorizerServerPublicKey = pair.second.serverPublicKey;
            return repository.credentialRepository.saveLockGroup(LockGroup(
                    pair.first.fnKeyId,
                    pair.first.lockGroupId,
                    pair.first.customerCode,
                    pair.first.firstName ?: "",
                    pair.first.lastName ?: "",
                    pair.first.lockGroupName,
                    pair.first.lockGroupContactPerson,
                    pair.first.lockGroupProgrammingAdmin,
                    pair.second.serverUrl,
                    authorizerServerPublicKey,
                    "",
                    pair.first.authorizerUrl
                ))
        }

        /**
         * Final registration step, so a newly registered lock group goes through the same one-time
         * code path as a later request from RegistrationService.createActivationCode.
         */
        private fun createRegistrationLockGroup(
            repository: RegistrationRepository,
            registerRequest: RegistrationRequest,
            lockGroup: LockGroup
        ): SingleSource<LockGroup> {
            return repository.createOneTimeCode(lockGroup, registerRequest.pushNotificationParams)
        }

        /**
         * Runs the three network calls one after another with blocking waits inside Single.create,
         * so it blocks whichever thread subscribes. A failed call leaves its response null rather
         * than throwing, and each null case is reported through the emitter.
         */
        private fun createSession(
            repository: RegistrationRepository,
            lockGroup: LockGroup,
            pushNotificationParams: PushNotificationParams,
            emitter: SingleEmitter<LockGroup>
        ) {
            var createSessionResponse: CreateSessionResponse? = null

            try {
                // The request carries the lock group's code, id and key id, the stored device
                // identifiers and the current UTC time formatted without a zone suffix.
                createSessionResponse = repository.registrationApiService.createSession(
                    (lockGroup.mepinUrl + "deviceapi/v3/Phone/CREATESESSION"),
                    CreateSessionRequest(
                        lockGroup.code!!,
                        lockGroup.lockGroupId!!,
                        lockGroup.fnKeyId!!,
                        repository.imei!!,
                        repository.iccid!!,
                        SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss",
                            Locale.US
                        ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
                        pushNotificationParams,
                        "1.59.0"
                    )
                ).blockingGet()
            } catch (e: Exception) {
            }

            // Without a session there is no session id, so no link is requested and no kill is
            // sent.
            if (createSessionResponse == null) {
                emitter.onError(Exception("Start session failed."))
            } else {
                var createAuthorizerLinkResponse: ResponseBody? = null

                try {
                    createAuthorizerLinkResponse = repository.registrationApiService.createAuthorizerLink(
                        (lockGroup.mepinUrl + "deviceapi/v4/phone/CREATEAUTHORIZERLINK"),
                        createSessionResponse.sessionId
                    ).blockingGet()
                } catch (e: Exception) {
                }

                // The kill runs before the link result is checked, so the session is closed
                // whether or not the link call succeeded.
                try {
                    repository.registrationApiService.killSession(
                        (lockGroup.mepinUrl + "deviceapi/v3/Phone/KILLSESSION"),
                        createSessionResponse.sessionId
                    ).blockingAwait()
                } catch (e: Exception) {
                }

                if (createAuthorizerLinkResponse == null) {
                    emitter.onError(Exception("Create authorizer link failed."))
                    return
                }

                // Quotes are removed from the body, which is then split at each onetimecode=
                // marker; the segment after the first marker becomes the activation code. For
                // example, a body of "x?onetimecode=123" including its quotes gives 123.
                lockGroup.activationCode = (createAuthorizerLinkResponse!!.string().replace("\"", "")
                    .split("onetimecode=").toTypedArray()[1])

                emitter.apply {
                    onSuccess(lockGroup)
                }
            }
        }
    }
}
