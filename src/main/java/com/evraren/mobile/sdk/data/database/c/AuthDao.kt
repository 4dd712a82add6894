/*
 * Wraps the authorizer network calls and the VerifyDataDao storage in RxJava types, so callers
 * only see Single and Completable results. activate and verify first call AuthorizerApiService,
 * then upsert the response keyed by authorizer URL and lock group, and only then emit it. The read
 * methods wrap DAO lookups in fromCallable, so a missing row fails through the !! and reaches the
 * subscriber as an error instead of a null. toKeyPair rebuilds a KeyPair from stored signing key
 * strings.
 */
package com.evraren.mobile.sdk.data.database.c

import android.util.Base64
import com.evraren.mobile.sdk.data.database.entity.UserInfoEntity
import com.evraren.mobile.sdk.data.database.entity.VerifyResponseEntity
import com.evraren.mobile.sdk.data.network.api.AuthorizerApiService
import com.evraren.mobile.sdk.data.network.request.ActivateAccountRequest
import com.evraren.mobile.sdk.data.network.response.authorizer.ActivationResponse
import com.evraren.mobile.sdk.data.network.response.authorizer.VerifyResponse
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import java.security.KeyFactory
import java.security.KeyPair
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import kotlin.text.Charsets

/**
 * DAO of the verify_response, user_info and signing_keys tables, implemented by VerifyDataDaoImpl.
 */
interface VerifyDataDao {

    fun getUserInfo(authorizerUrlPattern: String?, lockgroupIdPattern: String?): UserInfoEntity?
    fun insertUserInfo(item: UserInfoEntity): Long
    fun upsertUserInfo(item: UserInfoEntity, lockGroupId: String)
    fun updateVerifyResponse(item: VerifyResponseEntity)
    fun getVerifyResponse(authorizerUrlPattern: String?): VerifyResponseEntity?
    fun updateUserInfo(item: UserInfoEntity)

    fun insertVerifyResponse(item: VerifyResponseEntity): Long
    fun upsertVerifyResponse(item: VerifyResponseEntity)
    fun insertSigningKey(signingKey: SigningKeyDao.SigningKeys)
    fun getSigningKey(): SigningKeyDao.SigningKeys?
    fun deleteVerifyResponse(lockgroupId: String?)
    fun deleteUserInfo(lockgroupId: String?)

    /**
     * The DAO work in every method is wrapped in fromCallable, so it runs only when the returned
     * Single or Completable is subscribed.
     */
    class AuthRepository internal constructor(private val authDao: VerifyDataDao, private val authorizerApiService: AuthorizerApiService) {
        // link is the request target, while url is the value stored as the authorizer URL. A
        // failing database write turns the emission into an error, even though the network call
        // succeeded.
        fun activate(link: String, url: String, body: ActivateAccountRequest, lockGroupId: String): Single<ActivationResponse> =
            authorizerApiService.activate(link, body).flatMap { saveActivation(url, lockGroupId, it) }
        // The body goes out as a raw string. authorizerUrl, not url, is the key the saved response
        // is stored under.
        fun verify(url: String, authorizerUrl: String, body: String, lockGroupId: String): Single<VerifyResponseEntity> =
            authorizerApiService.verify(url, body).flatMap { saveVerify(authorizerUrl, lockGroupId, it) }
        // Fails with a NullPointerException error when the DAO finds no user info for this URL and
        // lock group.
        fun getActivation(authorizerUrl: String, lockGroupId: String): Single<UserInfoEntity> =
            Single.fromCallable { authDao.getUserInfo(authorizerUrl, lockGroupId)!! }
        fun saveSigningKeys(signingKeys: SigningKeyDao.SigningKeys): Completable =
            Completable.fromCallable { authDao.insertSigningKey(signingKeys) }
        // Fails with an error when no signing keys are stored, so callers do not need a null
        // check.
        fun getSigningKeys(): Single<SigningKeyDao.SigningKeys> = Single.fromCallable { authDao.getSigningKey()!! }
        // The verify response is deleted before the user info. If the first delete throws, andThen
        // stops the chain and the user info stays.
        fun deleteAuthentication(lockGroupId: String): Completable
            = Completable.fromCallable { authDao.deleteVerifyResponse(lockGroupId) }
            .andThen(Completable.fromCallable { authDao.deleteUserInfo(lockGroupId) })
        // The stored row and the emitted value both come from the same activation. Only the
        // userInfo part of the activation is persisted.
        private fun saveActivation(authorizerUrl: String, lockGroupId: String, activation: ActivationResponse): Single<ActivationResponse> =
            Completable.fromCallable { authDao.upsertUserInfo(UserInfoEntity(activation.userInfo, authorizerUrl, lockGroupId), lockGroupId) }
                .toSingleDefault(activation)
        private fun saveVerify(authorizerUrl: String, lockGroupId: String, verify: VerifyResponse) : Single<VerifyResponseEntity> {
            // The emitted entity is a second instance built from the same three arguments, not the
            // object handed to the DAO.
            return Completable.fromCallable { authDao.upsertVerifyResponse(VerifyResponseEntity(verify, authorizerUrl, lockGroupId)) }
                .toSingleDefault(VerifyResponseEntity(verify, authorizerUrl, lockGroupId))
        }

        companion object {
            // Rebuilds the RSA key pair from the Base64-encoded X.509 public and PKCS#8 private keys
            @JvmStatic
            fun SigningKeyDao.SigningKeys.toKeyPair() : KeyPair? {
                val publicKeyStr = publicKey
                val privateKeyStr = privateKey
                // If either string is empty, null is returned without trying to decode anything.
                if (publicKeyStr.isNotEmpty() && privateKeyStr.isNotEmpty()) {
                    val rsaPublicKey: PublicKey
                    val rsaPrivateKey: PrivateKey
                    try {
                        val keyBytes = Base64.decode(publicKeyStr.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
                        rsaPublicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
                        val key = Base64.decode(privateKeyStr.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
                        rsaPrivateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(key))
                    } catch (e: Exception) {
                        return null
                    }
                    return KeyPair(rsaPublicKey, rsaPrivateKey)
                }
                return null
            }
        }
    }
}
