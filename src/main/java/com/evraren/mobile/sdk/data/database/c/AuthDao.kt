package com.evraren.mobile.sdk.data.database.c

import android.util.Base64
import com.evraren.mobile.sdk.data.database.entity.ActivationEntity
import com.evraren.mobile.sdk.data.database.entity.VerifyEntity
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

interface AuthDao {

    fun findActivation(authorizerUrl: String, lockGroupId: String): ActivationEntity?
    fun insertActivation(activation: ActivationEntity): Long
    fun insertActivation(activation: ActivationEntity, lockGroupId: String)
    fun deleteVerify(verify: VerifyEntity)
    fun findVerify(lockGroupId: String): VerifyEntity
    fun deleteActivation(activation: ActivationEntity)

    fun insertVerify(verify: VerifyEntity): Long
    fun saveVerify(verify: VerifyEntity)
    fun upsertKeys(signingKeys: SigningKeyDao.SigningKeys)
    fun getSigningKeys(): SigningKeyDao.SigningKeys
    fun deleteVerify(lockGroupId: String)
    fun deleteActivation(lockGroupId: String)

    class AuthRepository(private val authDao: AuthDao, private val authorizerApiService: AuthorizerApiService) {
        fun activate(serverUrl: String, authorizerUrl: String, body: ActivateAccountRequest, lockGroupId: String): Single<ActivationResponse> =
            authorizerApiService.activate(serverUrl, body).flatMap { saveActivation(authorizerUrl, lockGroupId, it) }
        fun verify(serverUrl: String, authorizerUrl: String, assertion: String, lockGroupId: String): Single<VerifyEntity> =
            authorizerApiService.verify(serverUrl, assertion).flatMap { saveVerify(authorizerUrl, lockGroupId, it) }
        fun getActivation(authorizerUrl: String, lockGroupId: String): Single<ActivationEntity?> =
            Single.fromCallable { authDao.findActivation(authorizerUrl, lockGroupId) }
        fun saveSigningKeys(signingKeys: SigningKeyDao.SigningKeys): Completable =
            Completable.fromCallable { authDao.upsertKeys(signingKeys) }
        fun getSigningKeys(): Single<SigningKeyDao.SigningKeys> = Single.fromCallable { authDao.getSigningKeys() }
        fun deleteLock(lockGroupId: String): Completable
            = Completable.fromCallable { authDao.deleteVerify(lockGroupId) }
            .andThen(Completable.fromCallable { authDao.deleteActivation(lockGroupId) })
        private fun saveActivation(authorizerUrl: String, lockGroupId: String, activation: ActivationResponse): Single<ActivationResponse> =
            Completable.fromCallable { authDao.insertActivation(ActivationEntity(activation.component2(), authorizerUrl, lockGroupId), lockGroupId) }
                .toSingleDefault(activation)
        private fun saveVerify(authorizerUrl: String, lockGroupId: String, verify: VerifyResponse) : Single<VerifyEntity> {
            return Completable.fromCallable { authDao.saveVerify(VerifyEntity(verify, authorizerUrl, lockGroupId)) }
                .toSingleDefault(VerifyEntity(verify, authorizerUrl, lockGroupId))
        }

        companion object {
            // Rebuilds the RSA key pair from the Base64-encoded X.509 public and PKCS#8 private keys
            @JvmStatic
            fun SigningKeyDao.SigningKeys.toKeyPair() : KeyPair? {
                val publicKeyStr = publicKey
                val privateKeyStr = privateKey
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
