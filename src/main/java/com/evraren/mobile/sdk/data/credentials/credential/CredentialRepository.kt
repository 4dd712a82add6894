/*
 * Wraps the local credential database and the phone device API in Rx streams that sync, validate
 * and tidy up a phone's key for one lock group. syncKey and validateKey both begin with
 * startSession, which resolves the server address with getUrl, creates a server session, may link
 * the phone to an authorizer, and yields one mutable session object whose URL, session id, token
 * and lock group id the later requests read. syncKey then stores the key packet and the lock group
 * programming packets, and when needed the lock tasks and per-lock programming packets, before it
 * flushes queued acks and kills the session. Errors from either flow become result codes, and two
 * of them also delete the stored key packet and lock group. The DAO calls sit inside fromCallable,
 * so nothing touches the database until a caller subscribes.
 */
package com.evraren.mobile.sdk.data.credentials.credential

import android.content.Context
import android.os.SystemClock

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.evraren.mobile.sdk.data.IloqMobileApiResult
import com.evraren.mobile.sdk.data.credentials.credential.a.KeyNotProgrammedException
import com.evraren.mobile.sdk.data.credentials.credential.a.RegistrationPendingException
import com.evraren.mobile.sdk.data.credentials.credential.CredentialSyncSessionData as SessionData
import com.evraren.mobile.sdk.data.d.AuthService
import com.evraren.mobile.sdk.data.database.c.SdkDao as CredentialDao
import com.evraren.mobile.sdk.data.database.entity.AckToServer
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.database.entity.CachedPrgPacket
import com.evraren.mobile.sdk.data.database.entity.LockGroupProgrammingPacket
import com.evraren.mobile.sdk.data.database.entity.KeyPacket
import com.evraren.mobile.sdk.data.database.entity.AdminMessage
import com.evraren.mobile.sdk.data.network.api.CredentialApiService
import com.evraren.mobile.sdk.data.network.request.credential.BlackListReceivedRequest
import com.evraren.mobile.sdk.data.network.request.credential.CreateSessionRequest
import com.evraren.mobile.sdk.data.network.request.credential.GetLockProgrammingPacketsRequest
import com.evraren.mobile.sdk.data.network.request.credential.IsKeyProgrammingPacketValidRequest
import com.evraren.mobile.sdk.data.network.request.credential.LockTasksReceivedRequest
import com.evraren.mobile.sdk.data.network.request.credential.ManageLockLogPacketRequest
import com.evraren.mobile.sdk.data.network.request.credential.ManageLockProgrammingPacketRequest
import com.evraren.mobile.sdk.data.network.request.credential.SetKeyProgrammingRequest
import com.evraren.mobile.sdk.data.network.request.registration.GetUrlRequest
import com.evraren.mobile.sdk.data.network.response.credential.CachedLockTasksResponse
import com.evraren.mobile.sdk.data.network.response.credential.CreateSessionResponse
import com.evraren.mobile.sdk.data.network.response.credential.CreateSilentAuthorizerLinkResponse
import com.evraren.mobile.sdk.data.network.response.credential.GetPhoneTasksResponse
import com.evraren.mobile.sdk.data.network.response.credential.IsKeyProgrammingPacketValidResponse
import com.evraren.mobile.sdk.data.network.response.credential.KeyPacketResponse
import com.evraren.mobile.sdk.data.network.response.credential.LinkToAuthorizerKeyIdResponse
import com.evraren.mobile.sdk.data.network.response.credential.LockGroupProgrammingPacketResponse
import com.evraren.mobile.sdk.data.network.response.credential.LockRequestResponse
import com.evraren.mobile.sdk.data.network.response.credential.LockTasksResponse
import com.evraren.mobile.sdk.data.network.response.error.ErrorResponse

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

import java.net.URI

import okhttp3.ResponseBody

import retrofit2.HttpException

/**
 * Every method builds a cold Rx source and none applies subscribeOn or observeOn, so the DAO calls
 * and the blocking requests in sendAcksToServer run on whatever thread subscribes.
 */
class CredentialRepository internal constructor(
    private val credentialDao: CredentialDao,
    private val credentialApiService: CredentialApiService,
    private val authService: AuthService,
    context: Context,
) {

    /**
     * Private preferences file; this class only writes the timeDiff key into it, from
     * saveTimeDiff.
     */
    private val prefs = context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE)

    /**
     * Stores wall-clock time minus time since boot, which stays about constant while the clock is
     * not changed: currentTimeMillis 5,000,000 and elapsedRealtime 2,000 give 4,998,000. It is
     * called only after a sync or validation that ended with RESULT_OK.
     */
    private fun saveTimeDiff() {
        val timeDiff = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        val editor = prefs.edit()
        editor.putLong("timeDiff", timeDiff)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

    fun getKeyPacket(lockGroupId: String): Single<KeyPacket> {
        return Single.fromCallable {
            // The !! turns a missing row into a NullPointerException delivered through onError on
            // subscription; in validateKey that error ends in RESULT_FAILED when no key packet is
            // stored.
            credentialDao.getKeyPacketByLockGroupId(lockGroupId)!!
        }
    }

    fun getAllKeyPackets(): Single<List<KeyPacket>> {
        return Single.fromCallable {
            credentialDao.getAllKeyPackets()
        }
    }

    fun getCachedPrgPacket(
        serialNumber: String,
        lockGroupId: String,
    ): Single<CachedPrgPacket> {
        return Single.fromCallable {
            // A missing row again becomes an error; checkLockRequest reads that error as a lock
            // with no cached packet and asks for its programming.
            credentialDao.getCachedPrgPacket(serialNumber, lockGroupId)!!
        }
    }

    private fun getCachedPrgPackets(lockGroupId: String): Single<List<CachedPrgPacket>> {
        return Single.fromCallable {
            // Used by saveLockTasks to find cached packets that the new lock task list makes
            // stale.
            credentialDao.getCachedPrgPacketsByLockGroupId(lockGroupId)
        }
    }

    fun setAckToServer(ackToServer: AckToServer): Completable {
        return Completable.fromCallable {
            // The DAO's return value is dropped; the Completable only signals completion or the
            // DAO's exception. Rows queued here are sent later by sendAcksToServer.
            credentialDao.insertAckToServer(ackToServer)
        }
    }

    fun getLockGroupProgrammingPackets(lockGroupId: String): Single<List<LockGroupProgrammingPacket>> {
        return Single.fromCallable {
            credentialDao.getLockGroupProgrammingPacketsByLockGroupId(lockGroupId)
        }
    }

    fun getLockGroup(lockGroupId: String): Single<LockGroup> {
        return Single.fromCallable {
            credentialDao.getLockGroupById(lockGroupId)!!
        }
    }

    fun getAllLockGroups(): Single<List<LockGroup>> {
        return Single.fromCallable {
            credentialDao.getAllLockGroups()
        }
    }

    fun hasLockGroupCount(lockGroupId: String): Single<Boolean> {
        return Single.fromCallable {
            // Answers true for one or more matching rows.
            credentialDao.countLockGroups(lockGroupId) > 0
        }
    }

    fun saveAdminMessage(adminMessage: AdminMessage): Completable {
        return Completable.fromCallable {
            credentialDao.insertMessage(adminMessage)
        }
    }

    fun getAllMessages(): Single<List<AdminMessage>> {
        return Single.fromCallable {
            credentialDao.getAllMessages()
        }
    }

    fun deleteAllMessages(): Completable {
        return Completable.fromCallable {
            credentialDao.deleteAllMessages()
        }
    }

    fun updateLockGroupTimestamp(lockGroupId: String): Completable {
        return Completable.fromCallable {
            // Passes the current epoch time in whole seconds, truncated to Int, to the
            // favourite-update DAO call.
            credentialDao.updateLockGroupFavourite(lockGroupId, (System.currentTimeMillis() / 1000).toInt())
        }
    }

    fun deleteKeyPacketAndLockGroup(lockGroupId: String): Completable {
        return Completable.fromCallable {
            // The key packet is deleted first and the lock group only after that completes, so if
            // the first delete throws, the lock group stays. handleSessionError and
            // validateKeyError call this when the server reports pending registration or an
            // unprogrammed key.
            credentialDao.deleteKeyPacketByLockGroupId(lockGroupId)
        }.andThen(Completable.fromCallable {
            credentialDao.deleteLockGroupById(lockGroupId)
        })
    }

    fun deleteCachedPrgPacket(serialNumber: String, lockGroupId: String): Completable {
        return Completable.fromCallable {
            credentialDao.deleteCachedPrgPacket(serialNumber, lockGroupId)
        }
    }

    fun saveLockGroup(lockGroup: LockGroup): Single<LockGroup> {
        return Single.fromCallable {
            // Upserts and then emits the same instance it was given, so callers can chain on it.
            credentialDao.upsertLockGroup(lockGroup)
            lockGroup
        }
    }

    internal fun getLockProgrammingPackets(url: String, sessionId: String,
                                  getLockProgrammingPacketsRequest: GetLockProgrammingPacketsRequest)
            : Single<CachedLockTasksResponse> {
        // Endpoints are appended to url with no separator, so url must end with a slash, as getUrl
        // arranges in every branch but its fallback.
        return credentialApiService.getLockProgrammingPackets(
            "${url}deviceapi/v3/Phone/GETLOCKPROGRAMMINGPACKETS", sessionId, getLockProgrammingPacketsRequest)
    }

    internal fun isKeyProgrammingPacketValid(lnKeyId: String, url: String, sessionId: String)
            : Single<IsKeyProgrammingPacketValidResponse> {
        // Sends only the session id and the key id; checkKeyValidity calls the same service method
        // with the session's base URL.
        return credentialApiService.isKeyProgrammingPacketValid(
            "${url}deviceapi/v3/Phone/ISKEYPROGRAMMINGPACKETVALID", sessionId,
            IsKeyProgrammingPacketValidRequest(lnKeyId))
    }

    fun getUrl(baseUrl: String, customerCode: String): Single<String> {
        val path = URI(baseUrl).path
        val v3BaseUrl = baseUrl.replace(path, "/iloqws/")

        return credentialApiService
            .getUrl("${v3BaseUrl}deviceapi/v1/url/GETURL", GetUrlRequest(customerCode, v3BaseUrl))
            .flatMap {
                // Quote characters are stripped from the body first; a string that is not a valid
                // URI throws inside flatMap and ends in onErrorReturn below.
                val urlString = it.string().replace("\"", "")
                val url: URI
                val absUrl: String
                url = URI(urlString)
                // The bare /iloqws path is replaced by /iloqpool2wsS65/; this check comes first
                // because /iloqws/ would otherwise take the trailing-slash branch.
                if (url.path == "/iloqws" || url.path == "/iloqws/") {
                    absUrl = urlString.replace(
                        url.path, "/iloqpool2wsS65/")
                } else if (url.path.endsWith("/")) {
                    absUrl = urlString
                } else if (url.isAbsolute) {
                    absUrl = urlString + "/"
                } else {
                    // A relative result without a trailing slash cannot serve as a base, so the
                    // caller's baseUrl is returned unchanged.
                    return@flatMap Single.just(baseUrl)
                }
                Single.just(absUrl)
            }
            .onErrorReturn {
                // Any failure of the lookup, the request or the parsing falls back to baseUrl, so
                // the returned Single does not error; only a malformed baseUrl throws,
                // synchronously, before any Single is built.
                baseUrl
            }
    }

    /**
     * Builds the session object the rest of a sync uses. The resolved URL is zipped with the
     * CREATESESSION response so both survive, and three server error codes become
     * RegistrationPendingException while other failures pass through. Once the session exists, a
     * successful user-info lookup for this lock group keeps it as is, while a failed one tries
     * linkToAuthorizer, whose own failures are swallowed. checkLockGroups runs last and returns
     * the same session object.
     */
    fun startSession(baseUrl: String, authToken: String, createSessionRequest: CreateSessionRequest,
                     authorizerUrl: String)
            : Single<SessionData> {
        // Get the correct address before creating the session.
        return getUrl(baseUrl, createSessionRequest.customerCode)
            .flatMap {
                // Single.just carries the resolved URL past createSession, since the session
                // response holds no URL.
                Single.zip(
                    Single.just(it),
                    credentialApiService.createSession(
                        "${it}deviceapi/v3/Phone/CREATESESSION", createSessionRequest
                    )
                ) { url, result ->
                    Pair(url, result)
                }
            }
            .onErrorResumeNext {
                if (it is HttpException) {
                    // A body that is empty or not JSON has no code, so the HTTP error passes through.
                    val error = try { Gson().fromJson(it.response()?.errorBody()?.charStream(),
                        ErrorResponse::class.java) } catch (ex: JsonParseException) { null }
                    // PhoneRegistrationPending, KeyNotInUse and AnotherDeviceRegistered all map to
                    // the same exception, which the error handlers turn into
                    // RESULT_REGISTRATION_PENDING plus deletion of the local key packet and lock
                    // group.
                    if (error?.errorCode == "PhoneRegistrationPending" ||
                        error?.errorCode == "KeyNotInUse" ||
                        error?.errorCode == "AnotherDeviceRegistered") {
                        return@onErrorResumeNext Single.error<Pair<String, CreateSessionResponse>>(
                            RegistrationPendingException(error.message))
                    }
                }
                // Every other error, including HTTP errors with other codes, goes on unchanged and
                // ends as RESULT_FAILED.
                Single.error<Pair<String, CreateSessionResponse>>(it)
            }
            .flatMap {
                // The auth token gets its Bearer prefix here; the last argument is true only when
                // the server lists AUTHORIZER among the supported modes.
                Single.just(SessionData(it.first,
                    it.second.sessionId, "Bearer $authToken",
                    createSessionRequest.lockGroupId,
                    it.second.supportedAuthenticationModes.contains("AUTHORIZER")))
            }
            .flatMap { sessionData ->
                // Link this phone to the authorizer if its user info can't be fetched.
                authService
                    .getUserInfo(authorizerUrl, sessionData.lockGroupId)
                    .flatMap { Single.just(sessionData) }
                    .onErrorResumeNext { linkToAuthorizer(sessionData) }
                    .flatMap { checkLockGroups(it) }
            }
    }

    /**
     * Asks the server for an authorizer link and, through linkAuthorizerKeyId and
     * linkAuthorizerLink, replaces the session's token with a new session key. Any failure on the
     * way returns the session with its old token, so linking never stops a sync.
     */
    private fun linkToAuthorizer(sessionData: SessionData): Single<SessionData> {
        val lockGroupId = sessionData.lockGroupId
        return credentialApiService
            .linkToAuthorizerKeyId(
                sessionData.baseUrl + "deviceapi/v4/Phone/LINKTOAUTHORIZERKEYID",
                sessionData.sessionId, sessionData.authToken
            ).flatMap {
                linkAuthorizerKeyId(sessionData, lockGroupId, it)
            }
            .onErrorResumeNext {
                Single.just(sessionData)
            }
    }

    private fun linkAuthorizerKeyId(sessionData: SessionData,
                                    lockGroupId: String,
                                    response: LinkToAuthorizerKeyIdResponse)
            : Single<SessionData> {
        // Requests a one-time link and password from the server; the authorizer URL from the
        // earlier response is passed along for the login.
        return credentialApiService
            .createSilentAuthorizerLink(
                "${sessionData.baseUrl}deviceapi/v3/Phone/CREATESILENTAUTHORIZERLINK",
                sessionData.sessionId
            ).flatMap {
                linkAuthorizerLink(sessionData, response, lockGroupId, it)
            }
    }

    private fun linkAuthorizerLink(sessionData: SessionData,
                                   response: LinkToAuthorizerKeyIdResponse,
                                   lockGroupId: String, authorizerResult: CreateSilentAuthorizerLinkResponse)
            : Single<SessionData> {
        val resultStr = authorizerResult.onetimeLink.replace("\"", "")
        val authParam = resultStr.split("onetimecode=").toTypedArray()
        // authenticate must complete before getSessionKey runs, because andThen subscribes to the
        // second step only afterwards.
        return authService.authenticate(response.authorizerUrl, authParam[1],
            authorizerResult.onetimePassword, sessionData.lockGroupId)
            .andThen(
                authService.getSessionKey(response.authorizerUrl, lockGroupId)
                    .flatMap { sessionKey ->
                        setSessionToken(sessionData, sessionKey)
                    }
            )
    }

    private fun setSessionToken(sessionData: SessionData, token: String)
            : Single<SessionData> {
        // Mutates the shared session object in place, so every later request in the chain sends
        // the new bearer token.
        sessionData.authToken = "Bearer $token"
        return Single.just(sessionData)
    }

    // Fetch the user info of every stored lock group.
    private fun checkLockGroups(sessionData: SessionData)
            : Single<SessionData> {
        // Set inside the first flatMap and read in flatMapCompletable; this holds because the
        // single emitted list passes through the stages in order.
        var lockGroupCount = 0
        return getAllLockGroups()
            .toObservable()
            .flatMap {
                lockGroupCount = it.size
                Observable
                    .fromIterable(it)
                    .map { lockGroup ->
                        authService
                            .getUserInfo(lockGroup.authorizerUrl!!, lockGroup.lockGroupId!!)
                            .flatMap { userInfo ->
                                Single.just(userInfo.userName)
                            }.onErrorResumeNext {
                                // A failed lookup becomes an empty user name instead of an error,
                                // so one bad group neither fails the session nor hides the others.
                                Single.just("")
                            }
                    }
                    .toList()
                    .toObservable()
            }
            .flatMap {
                // Single.merge subscribes to all lookups and collects their names into one list.
                Single
                    .merge(it)
                    .toList()
                    .toObservable()
            }
            .flatMapCompletable {
                var validCount = 0
                var hasEmpty = false
                for (token in it) {
                    if (token.isNotEmpty()) {
                        validCount++
                    } else {
                        hasEmpty = true
                    }
                }
                // Once every stored group has its own user info, the one stored without a lock
                // group before version 8 is no longer needed.
                if (validCount == lockGroupCount && !hasEmpty) {
                    // With zero stored groups both counts are 0 and nothing is empty, so removal
                    // runs then too. Removal errors are ignored, and the stream ends with the same
                    // session object either way.
                    authService
                        .removeAuthentication("")
                        .onErrorComplete()
                } else {
                    Completable.complete()
                }
            }
            .toSingleDefault(sessionData)
    }

    fun killSession(sessionId: String, url: String): Completable {
        // Ends the server session; errors go to the caller.
        return credentialApiService.killSession("${url}deviceapi/v3/Phone/KILLSESSION", sessionId)
    }

    /**
     * Runs one full key sync. Order matters: the session comes first, the key packet is stored and
     * confirmed before lock group packets are fetched, lock tasks follow the phone task check, and
     * acks are flushed before KILLSESSION. Any error skips the later steps, KILLSESSION included,
     * and is mapped by handleSessionError; only RESULT_OK records the time difference.
     */
    fun syncKey(baseUrl: String, authToken: String, createSessionRequest: CreateSessionRequest,
                authorizerUrl: String)
            : Single<IloqMobileApiResult.SyncKeyResult> {
        return startSession(baseUrl, authToken, createSessionRequest, authorizerUrl)
            .flatMap { sessionData ->
                Single.zip(
                    Single.just(sessionData),
                    Single.fromCallable { credentialDao.countKeyPackets(sessionData.lockGroupId) }
                ) { data, count ->
                    Pair(data, count)
                }
            }
            .flatMap {
                // No stored key packet for the group makes syncLockTasks fetch lock tasks even
                // when the phone tasks report none; the flag lives on the shared session object.
                if (it.second == 0) it.first.enableForceLockTasksUpdate()
                Single.just(it.first)
            }
            .flatMap { fetchAndSaveKey(it) }
            .flatMap { sessionData ->
                fetchLockGroupProgrammingPackets(sessionData).toSingleDefault(sessionData)
            }
            .flatMap { sessionData ->
                Single.zip(
                    Single.just(sessionData),
                    credentialApiService.getPhoneTasks(
                        "${sessionData.baseUrl}deviceapi/v3/Phone/GETPHONETASKS",
                        sessionData.sessionId)
                ) { data, response ->
                    Pair(data, response)
                }
            }
            .flatMap { syncLockTasks(it.first, it.second) }
            .flatMap { sessionData ->
                sendAcksToServer(sessionData).flatMap { Single.just(sessionData) }
            }
            .flatMap { sessionData ->
                credentialApiService.killSession(
                    "${sessionData.baseUrl}deviceapi/v3/Phone/KILLSESSION",
                    sessionData.sessionId)
                    .toSingleDefault(IloqMobileApiResult.SyncKeyResult(sessionData.lockGroupId,
                        IloqMobileApiResult.CredentialSyncResult.RESULT_OK))
            }
            .onErrorResumeNext { handleSessionError(createSessionRequest, it) }
            .doAfterSuccess {
                // doAfterSuccess runs after the result has been handed to the subscriber.
                if (it.result == IloqMobileApiResult.CredentialSyncResult.RESULT_OK) saveTimeDiff()
            }
    }

    /**
     * Checks whether the stored key packet is still current without resyncing it. A missing key
     * packet makes getKeyPacket fail, which ends as RESULT_FAILED. A key judged valid also
     * refreshes the lock group programming packets, whose failures are swallowed. The session is
     * then killed, and the result carries RESULT_OK whether the key is valid or not.
     */
    fun validateKey(baseUrl: String, authToken: String, createSessionRequest: CreateSessionRequest,
                    authorizerUrl: String)
            : Single<IloqMobileApiResult.ValidateKeyResult> {
        return startSession(baseUrl, authToken, createSessionRequest, authorizerUrl)
            .flatMap { sessionData ->
                Single.zip(
                    Single.just(sessionData),
                    getKeyPacket(createSessionRequest.lockGroupId)
                ) { data, keyPacket ->
                    Pair(data, keyPacket)
                }
            }
            .flatMap { checkKeyValidity(it.first, it.second) }
            .flatMap {
                Single.zip(
                    Single.just(it.first),
                    Single.just(IloqMobileApiResult.ValidateKeyResult(createSessionRequest.lockGroupId,
                        it.second, IloqMobileApiResult.CredentialSyncResult.RESULT_OK))
                ) { data, validateKeyResult ->
                    Pair(data, validateKeyResult)
                }
            }
            .flatMap {
                // Only a valid key triggers the refresh; toSingleDefault passes the same result
                // object through, so the refresh never changes the outcome.
                if (it.second.isKeyValid) {
                    Single.zip(
                        Single.just(it.first),
                        fetchLockGroupProgrammingPackets(it.first).toSingleDefault(it.second)
                    ) { data, validateKeyResult ->
                        Pair(data, validateKeyResult)
                    }
                } else {
                    Single.zip(
                        Single.just(it.first),
                        Single.just(it.second)
                    ) { data, validateKeyResult ->
                        Pair(data, validateKeyResult)
                    }
                }
            }
            .flatMap {
                credentialApiService.killSession(
                    "${it.first.baseUrl}deviceapi/v3/Phone/KILLSESSION",
                    it.first.sessionId)
                    .toSingleDefault(it.second)
            }
            .onErrorResumeNext { validateKeyError(createSessionRequest, it) }
            .doAfterSuccess {
                if (it.result == IloqMobileApiResult.CredentialSyncResult.RESULT_OK) saveTimeDiff()
            }
    }

    /**
     * RegistrationPendingException and KeyNotProgrammedException delete the local key packet and
     * lock group before reporting; any other error keeps local data and reports RESULT_FAILED.
     */
    private fun handleSessionError(createSessionRequest: CreateSessionRequest,
                                   error: Throwable)
            : Single<IloqMobileApiResult.SyncKeyResult> {
        when (error) {
            is RegistrationPendingException -> {
                return deleteKeyPacketAndLockGroup(createSessionRequest.lockGroupId)
                    .toSingleDefault(IloqMobileApiResult.SyncKeyResult(createSessionRequest.lockGroupId,
                        IloqMobileApiResult.CredentialSyncResult.RESULT_REGISTRATION_PENDING))
            }
            is KeyNotProgrammedException -> {
                return deleteKeyPacketAndLockGroup(createSessionRequest.lockGroupId)
                    .toSingleDefault(IloqMobileApiResult.SyncKeyResult(createSessionRequest.lockGroupId,
                        IloqMobileApiResult.CredentialSyncResult.RESULT_KEY_NOT_PROGRAMMED))
            }
            else -> {
                return Single.just(IloqMobileApiResult.SyncKeyResult(createSessionRequest.lockGroupId,
                    IloqMobileApiResult.CredentialSyncResult.RESULT_FAILED))
            }
        }
    }

    /**
     * Same mapping as handleSessionError, with isKeyValid false in every error result.
     */
    private fun validateKeyError(createSessionRequest: CreateSessionRequest,
                                 error: Throwable)
            : Single<IloqMobileApiResult.ValidateKeyResult> {
        when (error) {
            is RegistrationPendingException -> {
                return deleteKeyPacketAndLockGroup(createSessionRequest.lockGroupId)
                    .toSingleDefault(
                        IloqMobileApiResult.ValidateKeyResult(createSessionRequest.lockGroupId, false,
                            IloqMobileApiResult.CredentialSyncResult.RESULT_REGISTRATION_PENDING))
            }
            is KeyNotProgrammedException -> {
                return deleteKeyPacketAndLockGroup(createSessionRequest.lockGroupId)
                    .toSingleDefault(
                        IloqMobileApiResult.ValidateKeyResult(createSessionRequest.lockGroupId, false,
                            IloqMobileApiResult.CredentialSyncResult.RESULT_KEY_NOT_PROGRAMMED))
            }
            else -> {
                return Single.just(
                    IloqMobileApiResult.ValidateKeyResult(createSessionRequest.lockGroupId, false,
                        IloqMobileApiResult.CredentialSyncResult.RESULT_FAILED))
            }
        }
    }

    /**
     * Sends each queued ack for the session's lock group, one blocking request at a time inside
     * Single.create. Each row's try counter is raised before sending; a successful send deletes
     * the row, a failed one leaves it for a later call. An exception outside the per-type
     * handlers, such as a null id or counter, makes the Single emit false through
     * onErrorReturnItem.
     */
    fun sendAcksToServer(sessionData: SessionData): Single<Boolean> {
        return Single.create<Boolean> { emitter ->
            try {
                // The rows are read once, so rows queued while this runs wait for the next call.
                val acks = credentialDao.getAckToServerByLockGroupId(sessionData.lockGroupId)
                var count = acks.size
                for (data in acks) {

                    // Increment the acknowledgement counter.
                    credentialDao.updateAckTriedToSend(
                        data.triedToSend!!.toInt() + 1,
                        data.id!!.toInt()
                    )

                    val payload = data.packetData
                    // Types 1 and 3 both go to MANAGELOCKLOGPACKET and differ only in the first
                    // request argument, 0 or 1; type 2 goes to the programming ack endpoint. Any
                    // other type is never sent and only ages through the counter below, and a null
                    // payload is skipped without deleting the row.
                    when (data.packetType) {
                        "1" -> {
                            try {
                                if (payload != null) {
                                    credentialApiService
                                        .manageLockLogPacket(
                                            "${sessionData.baseUrl}deviceapi/v3/Phone/MANAGELOCKLOGPACKET",
                                            sessionData.sessionId, sessionData.authToken,
                                            ManageLockLogPacketRequest(0, payload)
                                        ).blockingAwait()
                                    // Deleted only after blockingAwait returns, so a failed
                                    // request leaves the row queued.
                                    credentialDao.deleteAckToServer(data)
                                }
                            } catch (e: Throwable) {
                                // Just leave the command for the next invocation.
                            }
                        }
                        "2" -> {
                            try {
                                if (payload != null) {
                                    credentialApiService
                                        .manageLockProgrammingPacket(
                                            "${sessionData.baseUrl}deviceapi/v3/Phone/MANAGELOCKPROGRAMMINGACKPACKET",
                                            sessionData.sessionId, sessionData.authToken,
                                            ManageLockProgrammingPacketRequest(payload)
                                        ).blockingAwait()
                                    credentialDao.deleteAckToServer(data)
                                }
                            } catch (e: Throwable) {
                                // Just leave the command for the next invocation.
                            }
                        }
                        "3" -> {
                            try {
                                if (payload != null) {
                                    credentialApiService
                                        .manageLockLogPacket(
                                            "${sessionData.baseUrl}deviceapi/v3/Phone/MANAGELOCKLOGPACKET",
                                            sessionData.sessionId, sessionData.authToken,
                                            ManageLockLogPacketRequest(1, payload)
                                        ).blockingAwait()
                                    credentialDao.deleteAckToServer(data)
                                }
                            } catch (e: Throwable) {
                                // Just leave the command for the next invocation.
                            }
                        }
                    }

                    // Remove this from the db if it is stuck.
                    if (data.triedToSend!!.toInt() > 10) {
                        // The check reads triedToSend as loaded before this pass's increment: a
                        // row read with 11 is raised to 12 and then removed since 11 > 10, while
                        // one read with 10 stays for another pass.
                        credentialDao.deleteAckToServer(data)
                        count--
                    }
                }
                // Emits true only when more than one row remains counted: three rows with one
                // removed as stuck give 2 and true, while a single row gives false. syncKey
                // ignores the value.
                emitter.onSuccess(count > 1)
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
            .doOnSuccess {
            }.doOnError {
            }.onErrorReturnItem(false)
    }

    /**
     * Fetches the key packet, stores it, then reports programming through SETKEYPROGRAMMING and
     * MANAGEKEYPROGRAMMED, each step handing the key id to the next.
     */
    private fun fetchAndSaveKey(sessionData: SessionData): Single<SessionData> {
        return credentialApiService
            .getKeyPacket("${sessionData.baseUrl}deviceapi/v3/Phone/GETKEYPROGRAMMINGPACKETS",
                sessionData.sessionId, sessionData.authToken)
            .flatMap { saveKeyPacketLocally(sessionData, it) }
            .flatMap { setKeyProgrammed(sessionData, it) }
            .flatMap { manageKeyProgrammed(sessionData, it) }
            .flatMapCompletable {
                // The body must be exactly 0 or 1: 1 raises KeyNotProgrammedException, which leads
                // to deleting local data, and anything else, such as a quoted value, becomes an
                // IllegalStateException and RESULT_FAILED.
                when (val programmed = it.string()) {
                    "0" -> Completable.complete()
                    "1" -> Completable.error(KeyNotProgrammedException(
                        "Key not programmed."))
                    else -> Completable.error(IllegalStateException(
                        "Unknown programmed value: $programmed"))
                }
            }
            .toSingleDefault(sessionData)
    }

    private fun saveKeyPacketLocally(sessionData: SessionData,
                                     response: KeyPacketResponse)
            : Single<String> {
        // The timestamp is epoch seconds minus 1167609600, turned into a Double and then text:
        // 1,200,000,000 seconds gives 32390400.0, which Double.toString writes as 3.23904E7. Every
        // timestamp this class stores uses this form.
        val keyPacket = KeyPacket(sessionData.lockGroupId,
            ((System.currentTimeMillis() / 1000 - 1167609600).toDouble()).toString(),
            response.lnKeyId, response.packetData)
        // The key id is emitted only after the upsert, so SETKEYPROGRAMMING is not sent for a
        // packet that failed to store.
        return Completable.fromCallable {
            credentialDao
                .upsertKeyPacket(keyPacket)
        }
            .toSingleDefault(response.lnKeyId)
    }

    private fun setKeyProgrammed(sessionData: SessionData, lnKeyId: String)
            : Single<String> {
        // toSingleDefault turns the Completable into a Single carrying the key id on to
        // manageKeyProgrammed.
        return credentialApiService
            .setKeyProgramming("${sessionData.baseUrl}deviceapi/v3/Phone/SETKEYPROGRAMMING",
                sessionData.sessionId, sessionData.authToken,
                SetKeyProgrammingRequest(lnKeyId)
            )
            .toSingleDefault(lnKeyId)
    }

    private fun manageKeyProgrammed(sessionData: SessionData, lnKeyId: String)
            : Single<ResponseBody> {
        // Reuses SetKeyProgrammingRequest as the body; fetchAndSaveKey reads the raw ResponseBody.
        return credentialApiService
            .manageKeyProgrammed("${sessionData.baseUrl}deviceapi/v3/Phone/MANAGEKEYPROGRAMMED",
                sessionData.sessionId, sessionData.authToken, SetKeyProgrammingRequest(lnKeyId))
    }

    /**
     * Fetches the lock group's programming packets, acknowledges any blacklist and replaces the
     * stored set. onErrorComplete swallows every failure, so neither syncKey nor validateKey fails
     * on this step.
     */
    private fun fetchLockGroupProgrammingPackets(sessionData: SessionData): Completable {
        return credentialApiService
            .getLockGroupProgrammingPackets(
                "${sessionData.baseUrl}deviceapi/v3/Phone/GETLOCKGROUPPROGRAMMINGPACKETS",
                sessionData.sessionId, sessionData.authToken
            )
            .flatMap { fetchLockGroupProgramming(sessionData, it) }
            .flatMapCompletable { saveLockGroupProgramming(sessionData, it) }
            .onErrorComplete()
    }

    private fun fetchLockGroupProgramming(sessionData: SessionData,
                                          response: LockGroupProgrammingPacketResponse)
            : Single<LockGroupProgrammingPacketResponse> {
        val blackList = response.blackListPacketId
        // Both null and the text null mean no blacklist; otherwise BLACKLISTRECEIVED is sent
        // before saveLockGroupProgramming stores the packets.
        return if (blackList != null && blackList != "null") {
            credentialApiService
                .setBlackListReceived("${sessionData.baseUrl}deviceapi/v3/Phone/BLACKLISTRECEIVED",
                    sessionData.sessionId, BlackListReceivedRequest(blackList))
                .andThen(Single.just(response))
        } else {
            Single.just(response)
        }
    }

    private fun saveLockGroupProgramming(sessionData: SessionData,
                                         response: LockGroupProgrammingPacketResponse): Completable {
        val lockGroupId = sessionData.lockGroupId
        // Packets are mapped when this method is called, not on subscription; the type is stored
        // as text and the last field as an empty string.
        val packets = response.packetList.map {
            LockGroupProgrammingPacket(
                lockGroupId, it.packetType.toString(),
                it.packetData, "")
        }
        return Completable.fromCallable {
            // All stored packets for the group are deleted before the new ones are upserted, so
            // the table holds only the latest list; an empty list clears it.
            credentialDao.deleteLockGroupProgrammingPackets(lockGroupId)
            packets.forEach {
                credentialDao.upsertLockGroupProgrammingPacket(it)
            }
        }
    }

    /**
     * Fetches lock tasks, prunes and stores the cached programming packets, fetches packets for
     * new or changed locks in chunks, and confirms with LOCKTASKSRECEIVED only when every chunk
     * succeeded. Errors other than chunk failures propagate and fail the sync.
     */
    private fun syncLockTasks(sessionData: SessionData, phoneTasks: GetPhoneTasksResponse)
            : Single<SessionData> {
        // Skipped when the server reports no lock tasks, unless syncKey forced an update because
        // no key packet was stored.
        if (!phoneTasks.hasLockTasks() && !sessionData.forceLockTasksUpdate) {
            return Single.just(sessionData)
        }
        return credentialApiService
            .getLockTasks(
                "${sessionData.baseUrl}deviceapi/v3/Phone/GETLOCKTASKS",
                sessionData.sessionId, sessionData.authToken
            )
            .flatMap { saveLockTasks(sessionData, it) }
            .flatMapObservable { getNewLockSerialNumbers(sessionData, it) }
            .flatMap { fetchLockProgrammingPackets(sessionData, it) }
            .flatMapCompletable { results ->
                // Confirm the lock tasks only when every chunk was fetched.
                if (results.all { it }) {
                    // With no serial numbers there are no chunks, so results is empty, all returns
                    // true and the tasks are confirmed. The request date was put on the session by
                    // saveLockTasks earlier in this chain.
                    credentialApiService.setLockTaskReceived(
                        "${sessionData.baseUrl}deviceapi/v3/Phone/LOCKTASKSRECEIVED",
                        sessionData.sessionId, sessionData.authToken,
                        LockTasksReceivedRequest(sessionData.lockTaskServerRequestDateUtc))
                } else {
                    Completable.complete()
                }
            }
            .toSingleDefault(sessionData)
    }

    /**
     * Records the server's request date on the session for the later LOCKTASKSRECEIVED, removes
     * cached packets the new list makes stale, and then upserts one cached entry per task.
     */
    private fun saveLockTasks(sessionData: SessionData, response: LockTasksResponse)
            : Single<LockTasksResponse> {
        sessionData.lockTaskServerRequestDateUtc = response.requestDateUtc
        val lockGroupId = sessionData.lockGroupId
        return getCachedPrgPackets(lockGroupId)
            .toObservable()
            .flatMap { cachedPrgPackets ->
                Observable.fromIterable(cachedPrgPackets)
                    .map { removeChangedPrgPacket(response, lockGroupId, it) }
                    .toList()
                    .toObservable()
            }
            .flatMapCompletable {
                Completable.merge(it)
            }
            .andThen(Completable.fromCallable {
                // saveLockTasksLocally runs only after every removal merged above has completed.
                saveLockTasksLocally(response, lockGroupId)
            }.toSingleDefault(response))
    }

    // Delete the cached packet unless the server still lists its lock with an unchanged ack.
    private fun removeChangedPrgPacket(lockTaskServer: LockTasksResponse, lockGroupId: String,
                                       cachedPrgPacket: CachedPrgPacket): Completable {
        var found = false
        var changed = false
        for (lockRequest in lockTaskServer.lockTaskList) {
            if (cachedPrgPacket.cachedSerial != lockRequest.lockSerialNumber) {
                continue
            }
            found = true
            val existingAck = cachedPrgPacket.lLockId!!
            val newAck = lockRequest.lLockId
            // A change counts only when both ack ids are known: cached A and server B delete the
            // packet, while an empty cached id or a null server id keeps it. A lock missing from
            // the list is deleted as well.
            if (existingAck.isNotEmpty() &&
                newAck != null &&
                existingAck != newAck) {
                changed = true
            }
            // Only the first task with a matching serial number is compared.
            break
        }
        if (found && !changed) {
            return Completable.complete()
        }
        return deleteCachedPrgPacket(cachedPrgPacket.cachedSerial!!, lockGroupId)
    }

    private fun saveLockTasksLocally(response: LockTasksResponse, lockGroupId: String) {
        // One timestamp is shared by every row written in this call.
        val unixTimeStamp = ((System.currentTimeMillis() / 1000 -
                1167609600).toDouble())
        for (packet in response.lockTaskList) {
            // requestTypeMask goes through Integer.parseInt, so a non-numeric mask throws and the
            // sync ends as RESULT_FAILED.
            credentialDao.upsertCachedPrgPacket(
                CachedPrgPacket(unixTimeStamp.toString(),
                    packet.lockSerialNumber, packet.versionNumber, "", lockGroupId,
                    Integer.parseInt(packet.requestTypeMask), ""))
        }
    }

    // Serial numbers of the locks whose programming packets have to be fetched.
    private fun getNewLockSerialNumbers(sessionData: SessionData, response: LockTasksResponse)
            : Observable<List<String>> {
        // Runs checkLockRequest for every task, merges the answers and drops empty strings, so the
        // emitted list holds only serial numbers that need programming packets.
        val lockGroupId = sessionData.lockGroupId
        return Single.just(response.lockTaskList)
            .toObservable()
            .flatMap { lockRequests ->
                Observable.fromIterable(lockRequests)
                    .map { checkLockRequest(lockGroupId, it) }
                    .toList()
                    .toObservable()
            }
            .flatMap {
                Single
                    .merge(it)
                    .filter { serialNumber -> serialNumber.isNotEmpty() }
                    .toList()
                    .toObservable()
            }
    }

    /**
     * Compares the cached ack id with the server's: a differing id returns the serial number, an
     * equal one returns an empty string that is filtered out later. A missing cached row makes
     * getCachedPrgPacket error, which counts as a new lock.
     */
    private fun checkLockRequest(lockGroupId: String, lockRequest: LockRequestResponse)
            : Single<String> {
        return getCachedPrgPacket(lockRequest.lockSerialNumber, lockGroupId)
            .flatMap {
                if (it.lLockId != lockRequest.lLockId) {
                    Single.just(lockRequest.lockSerialNumber)
                } else {
                    Single.just("")
                }
            }.onErrorReturn {
                // Assume a new command.
                lockRequest.lockSerialNumber
            }
    }

    private fun fetchLockProgrammingPackets(sessionData: SessionData,
                                            serialNumbers: List<String>)
            : Observable<List<Boolean>> {
        // Serial numbers go out in chunks of 50, e.g. 120 serials make three requests of 50, 50
        // and 20, and results holds one Boolean per chunk.
        return Single
            .just(serialNumbers.chunked(50))
            .toObservable()
            .flatMap { serialNumberListChunk ->
                Observable.fromIterable(serialNumberListChunk)
                    .map { lockTasksSingleChunk(sessionData, it) }
                    .toList()
                    .toObservable()
            }
            .flatMap {
                // Single.merge runs the chunk requests and gathers their results into one list; a
                // failed chunk shows up as false, not as an error.
                Single.merge(it)
                    .toList()
                    .toObservable()
            }
    }

    /**
     * Fetches programming packets for one chunk and writes them into the cached rows; any failure
     * of the request or the database writes becomes false.
     */
    private fun lockTasksSingleChunk(sessionData: SessionData, serialNumberList: List<String>)
            : Single<Boolean> {
        // Copies the chunk into an ArrayList for the request body.
        val sendList = ArrayList(serialNumberList)
        val lockGroupId = sessionData.lockGroupId
        return credentialApiService.getLockProgrammingPackets(
            "${sessionData.baseUrl}deviceapi/v3/Phone/GETLOCKPROGRAMMINGPACKETS",
            sessionData.sessionId, sessionData.authToken,
            GetLockProgrammingPacketsRequest(sendList)
        ).flatMap { cachedLockTaskServer ->
            Completable.fromCallable {
                cacheLockTasksResponse(cachedLockTaskServer, lockGroupId)
            }
                .toSingleDefault(true)
        }.onErrorReturn {
            false
        }
    }

    private fun cacheLockTasksResponse(cachedLockTaskServer: CachedLockTasksResponse,
                                       lockGroupId: String) {
        // One timestamp for all packets in this response.
        val timeStamp = ((System.currentTimeMillis() / 1000 - 1167609600).toDouble())
        for (packet in cachedLockTaskServer.cachedLockTaskList) {
            val prgPacket = packet.packetData
            val serialNumber = packet.lockSerialNumber
            val lLockId = packet.lLockId
            // Updates the cached row matched by serial number and lock group with the packet data,
            // ack id and timestamp.
            credentialDao.updateCachedPrgPacketData(
                prgPacket, lLockId, timeStamp.toString(),
                serialNumber, lockGroupId
            )
        }
    }

    /**
     * The key counts as valid only when the server accepts the packet, no lock tasks are pending
     * and no acks are queued.
     */
    private fun checkKeyValidity(sessionData: SessionData, keyPacket: KeyPacket)
            : Single<Pair<SessionData, Boolean>> {
        // A stored packet without key id fails here, and validateKey reports RESULT_FAILED.
        val lnKeyId = keyPacket.lnKeyId!!
        // countAckToServer takes no lock group, so a queued ack for any group makes this key
        // invalid.
        val keyValidity = credentialApiService
            .isKeyProgrammingPacketValid(
                "${sessionData.baseUrl}deviceapi/v3/Phone/ISKEYPROGRAMMINGPACKETVALID",
                sessionData.sessionId, IsKeyProgrammingPacketValidRequest(lnKeyId))
            .flatMap { getKeyPacketValidity(keyPacket, it) }
            .flatMap { checkPhoneTasksValidity(sessionData, it) }
            .flatMap { valid ->
                Single.zip(
                    Single.just(valid),
                    Single.fromCallable { credentialDao.countAckToServer() > 0 }
                ) { keyValid, hasAcks ->
                    Pair(keyValid, hasAcks)
                }
            }
            .flatMap {
                // The key counts as valid only while no acks are waiting to be sent.
                if (it.first && !it.second) {
                    Single.just(true)
                } else {
                    Single.just(false)
                }
            }
        // The session is zipped back in so validateKey can refresh packets and kill the session
        // afterwards.
        return Single.zip(Single.just(sessionData), keyValidity) { data, valid ->
            Pair(data, valid)
        }
    }

    private fun getKeyPacketValidity(keyPacket: KeyPacket,
                                     response: IsKeyProgrammingPacketValidResponse)
            : Single<IsKeyProgrammingPacketValidResponse> {
        // Only a valid packet gets its stored timestamp refreshed, by its row id.
        if (response.valid) {
            // Same offset and text format as saveKeyPacketLocally; the row is found by the
            // packet's id, which must not be null.
            val timeStamp = (System.currentTimeMillis() / 1000 - 1167609600).toDouble()
            return Completable.fromCallable {
                credentialDao
                    .updateKeyPacketTimestamp(timeStamp.toString(),
                        keyPacket.id!!.toInt())
            }
                .toSingleDefault(response)
        } else {
            return Single.just(response)
        }
    }

    private fun checkPhoneTasksValidity(sessionData: SessionData,
                                        response: IsKeyProgrammingPacketValidResponse)
            : Single<Boolean> {
        // An invalid packet answers false without calling GETPHONETASKS.
        if (!response.valid) return Single.just(false)
        return credentialApiService
            .getPhoneTasks("${sessionData.baseUrl}deviceapi/v3/Phone/GETPHONETASKS",
                sessionData.sessionId)
            .flatMap {
                // Pending lock tasks make the answer false.
                if (!it.hasLockTasks())
                    Single.just(true)
                else
                    Single.just(false)
            }
    }
}
