/*
 * Activates this device against an authorizer server and builds signed session tokens from a
 * locally stored RSA signing key pair. authenticate runs blocking repository calls in a fixed
 * order inside one Completable. It loads or creates and saves the key pair, clears any stored
 * authentication for the lock group, and sends the public key with the one-time code to activate.
 * It then signs a JWT for the returned user and has the server verify it. getSessionKey builds a
 * token on demand from the same stored keys and activation record, while getUserInfo and
 * removeAuthentication pass straight through to AuthRepository.
 */
package com.evraren.mobile.sdk.data.d

import com.evraren.mobile.sdk.b.JwtTokenFactory
import com.evraren.mobile.sdk.data.IloqMobileApiResult
import com.evraren.mobile.sdk.data.database.c.VerifyDataDao.AuthRepository
import com.evraren.mobile.sdk.data.database.c.VerifyDataDao.AuthRepository.Companion.toKeyPair
import com.evraren.mobile.sdk.data.database.c.SigningKeyDao.SigningKeys
import com.evraren.mobile.sdk.data.database.entity.UserInfoEntity
import com.evraren.mobile.sdk.data.network.request.ActivateAccountRequest
import io.jsonwebtoken.SignatureAlgorithm
import io.jsonwebtoken.io.Encoders
import io.jsonwebtoken.security.Keys
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.BiFunction
import java.security.KeyPair
import retrofit2.HttpException

class AuthService(
    private val authRepository: AuthRepository
) {

    fun authenticate(
        authorizerUrl: String,
        activationCode: String,
        oneTimeCode: String,
        lockGroupId: String
    ): Completable {
        // Every repository call inside blocks with blockingGet or blockingAwait, so the work runs
        // on whatever thread subscribes, and each step sees the result of the one before it.
        return Completable.create { emitter ->
            var keysPair: SigningKeys? = null
            var keyPair: KeyPair? = null

            try {
                // A failed lookup is handled the same as having no stored keys, so control goes on
                // to generate a fresh pair below.
                keysPair = authRepository.getSigningKeys().blockingGet()
            } catch (e: Exception) {
            }

            if (keysPair == null) {
                // New keys are kept as Base64 of the encoded public and private key bytes, so
                // SigningKeys holds strings rather than key objects.
                keyPair = Single.fromCallable { createKeyPair() }.blockingGet()
                val pubKey = Encoders.BASE64.encode(keyPair.public.encoded)
                val pKey = Encoders.BASE64.encode(keyPair.private.encoded)
                keysPair = SigningKeys(pubKey,pKey)
               "Keys created: PublicKey(${pubKey.substring(0, 6)}), " +
                        "PrivateKey(${pKey.substring(0, 6)}). Saving keys..."


                try {
                    authRepository.saveSigningKeys(keysPair).blockingAwait()
                } catch (e: Exception) {
                }

            } else {
                // Stored keys are turned back into a KeyPair; a null result is caught by the check
                // below.
                keyPair = keysPair.toKeyPair()
            }

            // Ends the stream with an error before any network call when neither branch produced a
            // complete key pair.
            if (keyPair == null || keyPair.private == null || keyPair.public == null) {
                emitter.onError(Exception("Activation failed. Key pair creation failed."))
                return@create
            }

            // Remove old OAuth before activation.

            try {
                // deleteAuthentication runs only after getActivation finds a stored activation for
                // this lock group; a failure in either call is ignored, so activation still goes
                // ahead.
                authRepository.getActivation(authorizerUrl, lockGroupId).blockingGet()
                authRepository.deleteAuthentication(lockGroupId).blockingAwait()
            } catch (e: Exception) {
            }


            // keysPair is non-null on both branches by now; the server receives only the Base64
            // public key string, never the private key.
            val publicKeyForRequest = keysPair!!.publicKey
            val request = ActivateAccountRequest(
                oneTimeCode = oneTimeCode,
                publicKey = publicKeyForRequest
            )

            var session: UserInfoEntity? = null
            try {
                // The activation code becomes the last path segment, so authorizerUrl must end
                // with a slash; base x/ and code A1 give x/api/onetimelink/activate/A1.
                val endPoint = "${authorizerUrl}api/onetimelink/activate/${activationCode}"
                val activationResponse = authRepository.activate(
                    link = endPoint,
                    url = authorizerUrl,
                    body = request,
                    lockGroupId = lockGroupId
                ).blockingGet()
               "Activate response: $activationResponse"
                // session stays null on any failure, which skips the verification block below, so
                // the emitter gets only the single error signalled in the catch.
                session = UserInfoEntity(activationResponse.userInfo, authorizerUrl, lockGroupId)
            } catch (e: Exception) {
                // 401 means user has entered invalid PIN code.
                if (e is HttpException && e.code() == 401) {
                    emitter.onError(
                        IloqMobileApiResult.InvalidOneTimeCodeException(
                            "Activation failed. Check PIN code."
                        )
                    )
                } else {
                    emitter.onError(Exception("Activation failed"))
                }

            }


            // Builds a JWT signed with the private key for the user name that activation returned
            // and posts it; only a successful verify response completes the stream.
            session?.let { userSession ->
                try {
                    // Verify the authorizer on server

                    val verificationToken = JwtTokenFactory.buildToken(
                        privateKey = keyPair.private,
                        userName = userSession.userName
                    )

                    // Built the same way as the activation URL, so it relies on the same trailing
                    // slash on authorizerUrl.
                    val verifyTokenUrl = "${authorizerUrl}oauth/verify/verify"
                    val resp = authRepository.verify(
                        url = verifyTokenUrl,
                        authorizerUrl = authorizerUrl,
                        body = verificationToken,
                        lockGroupId = lockGroupId
                    ).blockingGet()
                    "Verify response: $resp"
                    emitter.onComplete()
                } catch (e: Exception) {
                    emitter.onError(
                        Exception("Verification failed. Verification to server failed.")
                    )

                }
            }
        }
    }

    /**
     * Looks up the activation for lockGroupId and, if that lookup fails, retries with an empty
     * lock group id. Any failure, including missing keys or a null key pair, yields an empty
     * string instead of an error, so callers must test for "" rather than rely on onError.
     */
    fun getSessionKey(
        authorizerUrl: String,
        lockGroupId: String
    ): Single<String> {
        return authRepository.getSigningKeys()
            .flatMap { keys ->
                Single.zip(
                    Single.just(keys),

                    authRepository.getActivation(authorizerUrl, lockGroupId)
                        .onErrorResumeNext { authRepository.getActivation(authorizerUrl, "") },

                    BiFunction<
                            SigningKeys,
                            UserInfoEntity,
                            Pair<SigningKeys, UserInfoEntity>
                            > { authKeys, oauth ->
                        authKeys to oauth
                    }
                )
            }.flatMap { (authKeys, oauth) ->
                val keyPair2 = authKeys.toKeyPair()
                // A null keyPair2 throws here, and onErrorReturn turns that into the empty result.
                val verifiedToken = JwtTokenFactory.buildToken(privateKey = keyPair2?.private!!,
                    userName = oauth.userName)
                Single.just(verifiedToken)
            }
            .onErrorReturn { "" }
    }

    /**
     * Returns the stored activation record unchanged; any repository error passes through to the
     * subscriber.
     */
    fun getUserInfo(
        authorizerUrl: String,
        lockGroupId: String
    ): Single<UserInfoEntity> {
        return authRepository.getActivation(authorizerUrl, lockGroupId)
    }


    fun removeAuthentication(lockGroupId: String): Completable {
        return authRepository.deleteAuthentication(lockGroupId)
    }

    private fun createKeyPair(): KeyPair {
        // Keys.keyPairFor returns an RSA key pair sized for the RS256 signature algorithm.
        return Keys.keyPairFor(SignatureAlgorithm.RS256)
    }


}
