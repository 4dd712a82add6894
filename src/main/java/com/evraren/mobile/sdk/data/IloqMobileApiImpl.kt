/*
 * Acts as the SDK facade: most calls first need a validated API key, then go to the
 * authentication, registration, credential and NFC lock services. Most of these calls run as
 * RxJava streams subscribed on the io scheduler and observed on the Android main thread. On
 * construction it loads stored push data and compares the stored device Android ID, wiping keys
 * and lock groups when that ID changed. start() must then succeed before any guarded call, and it
 * may swap in certificate-pinned service instances. Sync and validation results reach listener
 * fields that persist between calls, and lock opening picks its path from the NFC intent text and
 * may enqueue an acknowledgement worker and a follow-up sync.
 */
package com.evraren.mobile.sdk.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.nfc.Tag
import android.nfc.tech.NfcA
import android.provider.Settings
import androidx.work.Data
import androidx.work.WorkManager
import com.evraren.mobile.sdk.data.IloqMobileApiResult.AdminMessageEntity
import com.evraren.mobile.sdk.data.IloqMobileApiResult.KeyExpiryResult
import com.evraren.mobile.sdk.data.IloqMobileApiResult.LockGroupEntity
import com.evraren.mobile.sdk.data.IloqMobileApiResult.LockInfo
import com.evraren.mobile.sdk.data.IloqMobileApiResult.LockOpeningResult
import com.evraren.mobile.sdk.data.IloqMobileApiResult.LockOpeningResultData
import com.evraren.mobile.sdk.data.IloqMobileApiResult.NfcDeviceNotProvidedException
import com.evraren.mobile.sdk.data.IloqMobileApiResult.SyncKeyResult
import com.evraren.mobile.sdk.data.credentials.credential.CredentialService
import com.evraren.mobile.sdk.data.database.IloqDatabase
import com.evraren.mobile.sdk.data.database.c.SigningKeyDao
import com.evraren.mobile.sdk.data.database.c.VerifyDataDao
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.database.entity.AdminMessage
import com.evraren.mobile.sdk.data.network.api.AuthorizerApiService
import com.evraren.mobile.sdk.data.network.api.CredentialApiService
import com.evraren.mobile.sdk.data.network.b.OkHttpBuilderHolder
import com.evraren.mobile.sdk.data.d.AuthService
import com.evraren.mobile.sdk.data.credentials.b.RegistrationService
import com.evraren.mobile.sdk.data.credentials.credential.CredentialRepository
import com.evraren.mobile.sdk.data.credentials.credential.worker.AckWorkScheduler
import com.evraren.mobile.sdk.data.credentials.credential.worker.CredentialSyncScheduler
import com.evraren.mobile.sdk.b.NfcReaderProvider
import com.evraren.mobile.sdk.data.c.NfcLockInfoReader
import com.evraren.mobile.sdk.data.c.e.NfcLockOpener
import com.evraren.mobile.sdk.data.c.c.LockOpeningHandler
import com.evraren.mobile.sdk.data.c.c.d.NfcTagSession
import com.paulinasadowska.rxworkmanagerobservers.extensions.getWorkDataByIdSingle
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.util.UUID

/**
 * authService and credentialService are var because start() replaces both when pins are given; the
 * other dependencies stay as passed to the constructor.
 */
internal class IloqMobileApiImpl(
    private val context: Context,
    private var authService: AuthService,
    private val registrationService: RegistrationService,
    private var credentialService: CredentialService,
    private val iLoqDatabase: IloqDatabase,
    private val apiKeyValidator: ApiKeyValidator
) {
    /**
     * Set from the validator result in start(); guarded methods throw IllegalStateException while
     * it is false, so the object is unusable until start succeeds with a valid key.
     */
    private var apiStarted: Boolean
    /**
     * Holds the applicationId given to start() and stays empty until then; within this class it is
     * only written.
     */
    private var parentApplicationId: String
    /**
     * Private preferences file shared by the Android ID check and the push data load and store; it
     * is ready before the init block because property initialisers and init blocks run in
     * declaration order.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE)

    /**
     * Id of the pending scheduled sync work, shared by both schedule methods; while it is
     * non-null, further schedule calls return without enqueuing anything.
     */
    private var synCredentialsWorkId: UUID? = null

    val versionCode: Int
        get() = 71
    val versionName: String
        get() = "1.59.0"
    /**
     * Always assigned in init through initPushNotificationData, so it is set before any method
     * reads it; later replaced only by updatePushNotificationData.
     */
    private lateinit var pushNotificationData: PushNotificationData
    /**
     * Kept across calls: the sync methods leave it unchanged when given null, and callbacks read
     * it when results arrive, not when the sync starts.
     */
    private var credentialSyncListener: CredentialSyncListener? = null
    private var validateKeysListener: ValidateKeysListener? = null

    /**
     * Push data is loaded before the Android ID check, and that check uses the
     * constructor-supplied credentialService because start() has not run yet.
     */
    init {
        apiStarted = false
        parentApplicationId = ""
        initPushNotificationData()
        checkAndroidId()
    }

    fun start(
        apiKey: String,
        applicationId: String,
        certificatePinningList: MutableList<CertificatePinningData>
    ) {
        // The validator result is stored before the throw, so an invalid key also turns an earlier
        // successful start back into not started.
        this.apiStarted = apiKeyValidator.validate(apiKey)
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        parentApplicationId = applicationId

        // With an empty pinning list the constructor services stay in use; otherwise both network
        // services are built from one OkHttpBuilderHolder builder together with the pins.
        if (certificatePinningList.isNotEmpty()) {
            val networkFactory = OkHttpBuilderHolder()
            val authApiService = AuthorizerApiService.create(
                networkFactory.okHttpBuilder,
                "http://localhost/".toHttpUrl(),
                certificatePinningList
            )
            // AuthService is rebuilt first because the new CredentialRepository and
            // CredentialService both take it, which keeps auth and credential calls on the same
            // pinned instance.
            authService =
                AuthService(VerifyDataDao.AuthRepository(iLoqDatabase.verifyDataDao(), authApiService))
            val credentialApiService = CredentialApiService.create(
                networkFactory.okHttpBuilder,
                "http://localhost/".toHttpUrl(),
                context,
                certificatePinningList
            )
            val credentialDataSource = CredentialRepository(
                iLoqDatabase.sdkDao(),
                credentialApiService,
                authService,
                context
            )

            // Later calls use this replacement; the Android ID check in init has already run
            // against the earlier credentialService.
            credentialService = CredentialService(context, credentialDataSource, authService)
        }
    }

    fun updatePushNotificationData(pushNotificationData: PushNotificationData) {
        // Persists first so the values survive a restart, since init reads them back; then it
        // updates the field that registration, sync and lock opening pass along. apply writes the
        // preferences asynchronously.
        storePushNotificationData(pushNotificationData)
        this.pushNotificationData = pushNotificationData
    }

    /**
     * Checks if user is authenticated to given authorizerUrl
     * @param authorizerUrl Full url of iLOQ Authorizer to recognize user
     * @return Single which emits [Single<Boolean>] -> true if user is authenticated
     * otherwise false.
     */
    fun isAuthenticated(authorizerUrl: String, lockGroupId: String): Single<Boolean> {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        // Looks up user info for the lock group and, on any error, retries once with an empty lock
        // group id. A success from either call maps to true, and an error from the retry maps to
        // false. Example: the first lookup fails and the retry succeeds, giving true.
        return authService.getUserInfo(authorizerUrl, lockGroupId)
            .onErrorResumeNext { authService.getUserInfo(authorizerUrl, "") }
            .flatMap { Single.just(true) }
            .onErrorReturn { false }
    }

    /**
     * Registers new device with new lock group.
     * @param registrationData String which holds registration data published by iLOQ Installer app.
     * NOTE: isAuthenticated is also called inside register method.
     * @return [Single] which holds [LockGroupEntity] if registration is success. In the error cases it returns
     * [Single.error]
     *
     */
    fun registerDevice(registrationData: String): Single<LockGroupEntity> {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        val registrationDataUri = Uri.parse(registrationData)
        // Uri.parse marks input as absolute only when it carries a scheme, so a full link of the
        // form scheme:payload is rejected and only the bare payload passes.
        if (registrationDataUri?.isAbsolute == true) throw IllegalArgumentException("registrationData contains URI. registrationData should contain only plain encrypted registration data part from the URI.")
        // After registration, the lock group's authorizerUrl and lockGroupId, both required
        // non-null, feed isAuthenticated. isAuthenticated maps its own failures to false, so the
        // Single fails only on registration errors or a missing field.
        return registrationService.register(registrationData, pushNotificationData)
            .flatMap {
                Single.zip(
                    Single.just(it),
                    isAuthenticated(it.authorizerUrl!!, it.lockGroupId!!)
                ) { lockGroup: LockGroup, isRegistrationAuthenticated: Boolean ->
                    Pair(lockGroup, isRegistrationAuthenticated)
                }
            }
            .flatMap { Single.just(LockGroupEntity(it.first, it.second)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getActivationCode(lockGroupId: String): Single<String> {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        // A null activationCode in the response is treated as an already-activated lock group and
        // becomes an error, not an empty string.
        return registrationService.createActivationCode(lockGroupId, pushNotificationData)
            .flatMap { if (it.activationCode != null) Single.just(it.activationCode!!) else Single.error(Exception("Activation is already done for given lock group.")) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Authenticates user to given serverUrl
     * @param serverUrl Full url of iLOQ Authorizer to authenticate user.
     * @param activationCode String which holds activation code produced from activation.
     * @param oneTimeCode String which holds onetime code produced from activation.
     * @return [Completable] emits onComplete if activation is success.
     * In the error cases it returns an exception error![Completable.error].
     */
    fun authenticate(
        serverUrl: String,
        activationCode: String,
        oneTimeCode: String,
        lockGroupId: String
    ): Completable {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        return authService.authenticate(serverUrl, activationCode, oneTimeCode, lockGroupId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Subscribes internally and returns nothing; the outcome arrives on the main thread as
     * credentialsSynced with the full result list, or as credentialsSyncFailed.
     */
    fun syncCredentialsForAllLockGroups(credentialSyncListener: CredentialSyncListener?) {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        // A null argument keeps the previously stored listener, so a caller can rerun the sync
        // without passing it again.
        credentialSyncListener?.let {
            this.credentialSyncListener = it
        }
        credentialService
            .syncAllCredentials(pushNotificationData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                "syncCredentialsForAllLockGroups done: $result"
                // Delivered to whatever listener is stored at this moment; after
                // disposeCredentialSyncListener the result is dropped.
                this.credentialSyncListener?.credentialsSynced(result) ?: return@subscribe
            }, {
                "syncCredentialsForAllLockGroups failed: ${it.message}"
                this.credentialSyncListener?.credentialsSyncFailed(it) ?: return@subscribe
            })
    }

    /**
     * Same listener handling as the all-groups sync, limited to one lock group.
     */
    fun syncCredentials(
        credentialSyncListener: CredentialSyncListener?,
        lockGroupId: String
    ) {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        credentialSyncListener?.let {
            this.credentialSyncListener = it
        }
        credentialService
            .syncKey(lockGroupId, pushNotificationData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                "syncCredentials done: $result"
                // The single result is wrapped in a one-element list so the listener gets the same
                // List shape as the all-groups sync.
                val results = mutableListOf<SyncKeyResult>()
                results.add(0, result)
                this.credentialSyncListener?.credentialsSynced(results) ?: return@subscribe
            }, {
                "syncCredentials failed: ${it.message}"
                this.credentialSyncListener?.credentialsSyncFailed(it) ?: return@subscribe
            })
    }

    /**
     * Enqueues background sync through CredentialSyncScheduler and watches the work's data only to
     * clear the pending guard afterwards.
     */
    fun scheduleCredentialSyncForAllLockGroups(
        syncIconResourceId: Int,
        notificationTitle: String
    ) {
        // Shares the guard with scheduleCredentialSync, so while any scheduled sync is pending
        // this call returns without enqueuing.
        if (synCredentialsWorkId != null) return
        // Passes no lock group id; scheduleCredentialSync hands its lockGroupId to the same
        // scheduler instead.
        val id = CredentialSyncScheduler.enqueueCredentialSync(context, null, syncIconResourceId, notificationTitle)
        synCredentialsWorkId = id

        val workManager = WorkManager.getInstance(context)
        // Clears the guard on either outcome of the work data Single, so a failed worker does not
        // block later scheduling.
        workManager.getWorkDataByIdSingle(id)
            .subscribe(
                { result: Data ->
                    synCredentialsWorkId = null
                },
                { error: Throwable ->
                    synCredentialsWorkId = null
                })
    }

    fun scheduleCredentialSync(
        lockGroupId: String,
        syncIconResourceId: Int,
        notificationTitle: String
    ) {
        // Same pending-work guard as the all-groups variant, so the two schedule calls never run
        // side by side.
        if (synCredentialsWorkId != null) return
        val id = CredentialSyncScheduler.enqueueCredentialSync(context, lockGroupId, syncIconResourceId, notificationTitle)
        synCredentialsWorkId = id

        val workManager = WorkManager.getInstance(context)
        workManager.getWorkDataByIdSingle(id)
            .subscribe(
                { result: Data ->
                    synCredentialsWorkId = null
                },
                { error: Throwable ->
                    synCredentialsWorkId = null
                })
    }

    fun validateCredentials(validateKeysListener: ValidateKeysListener?) {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        // Unlike the sync methods, the argument always replaces the stored listener, so passing
        // null clears it.
        this.validateKeysListener = validateKeysListener

        // Results go through keysValidated or keysValidateFailed on the main thread, read from the
        // field when they arrive.
        credentialService.validateKeys(pushNotificationData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                "validateCredentials done: $result"
                this.validateKeysListener?.keysValidated(result) ?: return@subscribe
            }, {
                "validateCredentials failed: ${it.message}"
                this.validateKeysListener?.keysValidateFailed(it) ?: return@subscribe
            })
    }

    fun syncLogs(lockGroupId: String): Single<Boolean>  {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        // Returned without subscribeOn or observeOn, so the caller's subscription decides
        // threading; the stream-returning sync overloads and the lock group and admin message
        // reads behave the same way.
        return credentialService.syncLogs(lockGroupId, pushNotificationData)
    }

    fun syncCredentialsForAllLockGroups(): Observable<List<SyncKeyResult>> {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        return credentialService
            .syncAllCredentials(pushNotificationData)
    }

    fun syncCredentials(lockGroupId: String): Single<SyncKeyResult> {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        return credentialService
            .syncKey(lockGroupId, pushNotificationData)
    }

    /** Returns [Single] that emits lock groups data.
     * In the error cases it returns [Single.error]
     */
    fun getLockGroups(): Single<List<LockGroupEntity>> {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        // Each stored lock group gets its own isAuthenticated check, and flatMap merges these as
        // they finish, so list order follows completion rather than storage order. An empty store
        // gives an empty list, and a group with a null authorizerUrl or lockGroupId fails the
        // whole Single.
        return credentialService.getAllLockGroups()
            .flatMap { list ->
                Observable.fromIterable(list)
                    .flatMap {
                        Single.zip(
                            Single.just(it),
                            isAuthenticated(it.authorizerUrl!!, it.lockGroupId!!)
                        ) { lockGroup: LockGroup, isLockGroupAuthenticated: Boolean ->
                            Pair(lockGroup, isLockGroupAuthenticated)
                        }.toObservable()
                    }
                    .map { item -> LockGroupEntity(item.first, item.second) }
                    .toList()
            }
    }

    /** Returns [Single] lock group data.
     * In the error cases it returns [Single.error]
     */
    fun getLockGroup(lockGroupId: String): Single<LockGroupEntity> {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        // Uses the same pairing as registerDevice, for one stored lock group.
        return credentialService.getLockGroup(lockGroupId)
            .flatMap {
                Single.zip(
                    Single.just(it),
                    isAuthenticated(it.authorizerUrl!!, it.lockGroupId!!)
                ) { lockGroup: LockGroup, isLockGroupAuthenticated: Boolean ->
                    Pair(lockGroup, isLockGroupAuthenticated)
                }
            }
            .flatMap { Single.just(LockGroupEntity(it.first, it.second)) }
    }

    fun openLock(tag: Tag?, intent: Intent, openTimeInSeconds: Int): Single<LockOpeningResultData> {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        // The text read from the intent picks the path: the reader identifier goes to the NfcA
        // reader flow, the lock identifier goes to the lock opener, and any other value yields a
        // NfcDeviceNotProvidedException error.
        return when (SigningKeyDao.SigningKeys.parseNfcText(intent)) {
            "com.evraren:nfcreader" -> {
                openNfcReader(tag)
            }
            "com.evraren:nfclock" -> {
                openNfcLock(tag, openTimeInSeconds)
            }
            else -> {
                Single.error(
                    NfcDeviceNotProvidedException("Provided NFC device cannot be handled.")
                )
            }
        }
    }

    fun openLock(
        tag: Tag?,
        intent: Intent,
        openTimeInSeconds: Int,
        openLockProgressPublisher: PublishSubject<Int>
    ): Single<LockOpeningResultData> {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        // Same dispatch, but the progress subject reaches only the lock path; the reader path does
        // not receive it.
        return when (SigningKeyDao.SigningKeys.parseNfcText(intent)) {
            "com.evraren:nfcreader" -> {
                openNfcReader(tag)
            }
            "com.evraren:nfclock" -> {
                openNfcLock(tag, openTimeInSeconds, openLockProgressPublisher)
            }
            else -> {
                Single.error(
                    NfcDeviceNotProvidedException("Provided NFC device cannot be handled.")
                )
            }
        }
    }

    fun disposeCredentialSyncListener() {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        // Clearing the field drops the results of syncs still in flight, since their callbacks
        // read the field when they finish.
        credentialSyncListener = null
    }

    fun disposeValidateKeysListener() {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        validateKeysListener = null
    }

    fun readLockInfo(tag: Tag?): Single<LockInfo> {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        // The reader runs on io and its result is observed on the main thread; a null tag is
        // passed through as given.
        return NfcLockInfoReader.readLockInfo(tag)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getKeyExpiryTimes(): Observable<List<KeyExpiryResult>> {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        return credentialService.getKeyExpiryTimes()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun addAdminMessage(adminMessageEntity: AdminMessageEntity): Completable {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        // Converts the public entity into the database AdminMessage before storing it.
        return credentialService.addAdminMessage(AdminMessage(adminMessageEntity))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getAllAdminMessages(): Single<List<AdminMessageEntity>> {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        // Maps each stored message back to the public entity; an empty store yields an empty list.
        return credentialService.getAllAdminMessages()
            .flatMap { list ->
                Observable.fromIterable(list)
                    .map { item -> AdminMessageEntity(item) }
                    .toList()
            }
    }

    fun deleteAllAdminMessages(): Completable {
        if (!apiStarted) throw IllegalStateException("IloqMobileApiImpl is not started. Please call IloqMobileApiImpl.start() first with a valid api key before using api.")
        return credentialService.deleteAllAdminMessages()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    @Deprecated(
        "This method is replaced with: start(apiKey: String, applicationId: String)",
        ReplaceWith("start(apiKey: String, applicationId: String, certificatePinningList: List<CertificatePinningData>)")
    )
    fun start(apiKey: String) {
        // The delegated start validates again and throws for an invalid key. With an empty
        // application id and an empty pinning list, the constructor-supplied services stay in
        // place.
        apiStarted = apiKeyValidator.validate(apiKey)
        start(apiKey, "", ArrayList())
    }

    @Deprecated(
        "This method is replaced with: openLock(tag, intent, openTimeInSeconds)",
        ReplaceWith("openLock(tag, intent, openTimeInSeconds)")
    )
    fun openLock(
        tag: Tag?,
        intent: Intent,
        openTimeInSeconds: Int,
        firebaseToken: String
    ): Single<LockOpeningResultData> {
        // Delegates without the token; the push data used comes from the stored
        // pushNotificationData.
        return openLock(tag, intent, openTimeInSeconds)
    }

    @Deprecated(
        "This method is replaced with: syncCredentialsForAllLockGroups(credentialSyncListener)",
        ReplaceWith("syncCredentialsForAllLockGroups(credentialSyncListener)")
    )
    fun syncCredentialsForAllLockGroups(listener: CredentialSyncListener?, firebaseToken: String) {
        // Delegates to the listener-only overload, so a null listener still keeps the stored one.
        syncCredentialsForAllLockGroups(listener)
    }

    @Deprecated(
        "This method is replaced with: syncCredentials(credentialSyncListener, lockGroupId)",
        ReplaceWith("syncCredentials(credentialSyncListener, lockGroupId)")
    )
    fun syncCredentials(listener: CredentialSyncListener?, lockGroupId: String, firebaseToken: String) {
        // Delegates to the listener-only overload with the same lock group.
        syncCredentials(listener, lockGroupId)
    }

    @Deprecated(
        "This method is replaced with: scheduleCredentialSyncForAllLockGroups(syncIconResourceId, notificationTitle)",
        ReplaceWith("scheduleCredentialSyncForAllLockGroups(syncIconResourceId, notificationTitle)")
    )
    fun scheduleCredentialSyncForAllLockGroups(
        firebaseToken: String,
        syncIconResourceId: Int,
        notificationTitle: String
    ) {
        // Delegates to the token-free overload, which applies the shared pending-work guard.
        scheduleCredentialSyncForAllLockGroups(syncIconResourceId, notificationTitle)
    }

    @Deprecated(
        "This method is replaced with: scheduleCredentialSync(lockGroupId, syncIconResourceId, notificationTitle)",
        ReplaceWith("scheduleCredentialSync(lockGroupId, syncIconResourceId, notificationTitle)")
    )
    fun scheduleCredentialSync(
        lockGroupId: String,
        firebaseToken: String,
        syncIconResourceId: Int,
        notificationTitle: String
    ) {
        // Delegates to the token-free overload for the given lock group.
        scheduleCredentialSync(lockGroupId, syncIconResourceId, notificationTitle)
    }

    @Deprecated(
        "This method is replaced with: validateCredentials(validateKeysListener)",
        ReplaceWith("validateCredentials(validateKeysListener)")
    )
    fun validateCredentials(listener: ValidateKeysListener?, firebaseToken: String) {
        // Delegates to the listener-only overload, where null clears the stored listener.
        validateCredentials(listener)
    }

    /**
    Private methods
     */

    private fun openNfcLock(tag: Tag?, openTimeInSeconds: Int): Single<LockOpeningResultData> {
        // Creates a reader with no progress subject, then runs the lock opener with the current
        // credential service and push data; the work runs on io and the result is handled on the
        // main thread.
        return NfcReaderProvider(tag).createReader(null)
            .flatMap {
                NfcLockOpener(
                    it,
                    tag,
                    credentialService, context, openTimeInSeconds, pushNotificationData
                ).open()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { result: LockOpeningResultData ->
                if (result.result == LockOpeningResult.RESULT_OPEN_OK ||
                    result.result == LockOpeningResult.RESULT_OPEN_FAILED ||
                    result.result == LockOpeningResult.RESULT_LOCK_TIME_RESTRICTIONS_EXCEEDED ||
                    result.result == LockOpeningResult.RESULT_LOCK_ONLINE_CHECK_FAILED_INVALID_KEY_PACKET
                ) {
                    // Only these four outcomes enqueue an acknowledgement for the result's lock
                    // group, which must be non-null here; other results enqueue no ack.
                    val id = AckWorkScheduler.enqueueAck(context, result.lockGroupId!!)
                    val workManager = WorkManager.getInstance(context)
                    // When the ack work reports its data, the boolean ackResult (false if absent)
                    // decides whether a follow-up sync runs. That sync passes a null listener, so
                    // it reuses the stored one, and ack errors are ignored.
                    workManager.getWorkDataByIdSingle(id)
                        .subscribe(
                            { workerResult: Data ->
                                val syncRequired =
                                    workerResult.getBoolean("ackResult", false)
                                "Ack sync OK! | need sync: $syncRequired"

                                if (syncRequired) syncCredentials(null, result.lockGroupId)
                            },
                            { }
                        )
                }
            }
    }

    private fun openNfcLock(
        tag: Tag?,
        openTimeInSeconds: Int,
        openLockProgressPublisher: PublishSubject<Int>
    ): Single<LockOpeningResultData> {
        // Same flow as the other openNfcLock, except the progress subject is handed to the reader
        // it creates.
        return NfcReaderProvider(tag).createReader(openLockProgressPublisher)
            .flatMap {
                NfcLockOpener(
                    it,
                    tag,
                    credentialService, context, openTimeInSeconds, pushNotificationData
                ).open()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { result: LockOpeningResultData ->
                if (result.result == LockOpeningResult.RESULT_OPEN_OK ||
                    result.result == LockOpeningResult.RESULT_OPEN_FAILED ||
                    result.result == LockOpeningResult.RESULT_LOCK_TIME_RESTRICTIONS_EXCEEDED ||
                    result.result == LockOpeningResult.RESULT_LOCK_ONLINE_CHECK_FAILED_INVALID_KEY_PACKET
                ) {
                    // Same ack rule: the four listed outcomes enqueue an ack, and ackResult true
                    // triggers a sync for that lock group.
                    val id = AckWorkScheduler.enqueueAck(context, result.lockGroupId!!)
                    val workManager = WorkManager.getInstance(context)
                    workManager.getWorkDataByIdSingle(id)
                        .subscribe(
                            { workerResult: Data ->
                                val syncRequired =
                                    workerResult.getBoolean("ackResult", false)
                                "Ack sync OK! | need sync: $syncRequired"

                                if (syncRequired) syncCredentials(null, result.lockGroupId)
                            },
                            { }
                        )
                }
            }
    }

    private fun openNfcReader(tag: Tag?): Single<LockOpeningResultData> {
        // Takes the NfcA view of the tag and wraps it in a session for LockOpeningHandler, whose
        // opening runs on io.
        val nfcTag = NfcA.get(tag)
        return LockOpeningHandler(NfcTagSession(nfcTag), credentialService, context)
            .openLock()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun checkAndroidId() {
        val androidId: String = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        val storedAndroidId = sharedPreferences.getString("androidId", "")

        // A stored non-empty id that differs from the current one wipes all keys and lock groups,
        // and the new id is saved only after the wipe succeeds, so a failed wipe is tried again on
        // the next construction. Example: stored a1 and current b2 leads to a wipe and then b2 is
        // stored; stored b2 and current b2 does nothing.
        if (storedAndroidId != null && storedAndroidId.isNotEmpty()) {
            if (androidId != storedAndroidId) {
                credentialService.removeAllKeysAndLockGroups()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { lockGroups: List<LockGroup> ->
                            "removeAllKeysAndLockGroups: OK. | $lockGroups"
                            val editor = sharedPreferences.edit()
                            editor.putString("androidId", androidId)
                            editor.apply()
                        },
                        { error: Throwable ->
                            "removeAllKeysAndLockGroups: FAILED: ${error.message}"
                        }
                    )
            }
        } else {
            // On first run, or when the stored value is empty, the current id is recorded without
            // any wipe.
            val editor = sharedPreferences.edit()
            editor.putString("androidId", androidId)
            editor.apply()
        }
    }

    private fun initPushNotificationData() {
        val type = sharedPreferences.getString("pushNotificationType", "")
        val token = sharedPreferences.getString("pushNotificationToken", "")

        // Both values must be non-empty. If either is missing, for example a saved type with an
        // empty token, the NOPUSHNOTIFICATIONS type with an empty token is used instead.
        if (token.isNullOrEmpty() || type.isNullOrEmpty()) {
            pushNotificationData = PushNotificationData(
                "NOPUSHNOTIFICATIONS",
                ""
            )
        } else {
            pushNotificationData = PushNotificationData(type, token)
        }
    }

    private fun storePushNotificationData(pushNotificationData: PushNotificationData) {
        val sharedPrefs = sharedPreferences.edit()
        // These key names must match the ones read in initPushNotificationData, or the values are
        // not restored on the next construction.
        sharedPrefs.putString("pushNotificationType", pushNotificationData.senderType)
        sharedPrefs.putString(
            "pushNotificationToken",
            pushNotificationData.pushNotificationToken
        )
        sharedPrefs.apply()
    }
}
