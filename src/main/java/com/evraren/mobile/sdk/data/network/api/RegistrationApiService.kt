/*
 * Declares Retrofit endpoints for registration, session creation and session teardown, and builds
 * the service with RxJava3 and Gson so calls return Single or Completable. Callers pass each
 * endpoint's relative path, which is resolved against the baseUrl given to create. getSha256Hash
 * opens a TLS connection to a server and returns base64 SHA-256 hashes of its certificates' public
 * keys. The blocking handshake sits inside a Single, so it runs only on subscription.
 */
package com.evraren.mobile.sdk.data.network.api

import android.net.Uri
import android.util.Base64

import com.evraren.mobile.sdk.data.network.request.credential.CreateSessionRequest
import com.evraren.mobile.sdk.data.network.request.registration.RegistrationRequest
import com.evraren.mobile.sdk.data.network.response.credential.CreateSessionResponse
import com.evraren.mobile.sdk.data.network.response.registration.RegistrationResponse

import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface RegistrationApiService {

    /**
     * encoded = true leaves slashes in url unescaped, so a multi-segment path resolves against the
     * base URL instead of becoming one escaped segment; the other endpoints work the same way.
     */
    @POST("{url}")
    fun register(
        @Path(value = "url", encoded = true) url: String,
        @Body request: RegistrationRequest
    ): Single<RegistrationResponse>

    /**
     * The reply stays a raw ResponseBody with no Gson conversion, and Retrofit leaves out the
     * SessionId header when sessionId is null.
     */
    @POST("{url}")
    fun createAuthorizerLink(
        @Path(value = "url", encoded = true) url: String,
        @Header("SessionId") sessionId: String?
    ): Single<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("{url}")
    fun createSession(
        @Path(value = "url", encoded = true) url: String,
        @Body request: CreateSessionRequest
    ): Single<CreateSessionResponse>

    /**
     * Completable drops the response body and signals only completion, or an error such as a
     * non-2xx status.
     */
    @GET("{url}")
    fun killSession(
        @Path(value = "url", encoded = true) url: String,
        @Header("SessionId") sessionId: String?
    ): Completable

    companion object {
        fun create(
            okHttpBuilder: OkHttpClient.Builder,
            baseUrl: HttpUrl
        ): RegistrationApiService {
            // A fresh builder is used; the passed one is not configured
            val builder = OkHttpClient.Builder()
            builder.connectTimeout(15, TimeUnit.SECONDS)
            builder.readTimeout(60, TimeUnit.SECONDS)
            builder.writeTimeout(15, TimeUnit.SECONDS)
            // Retrofit rejects a baseUrl whose path does not end in a slash.
            return Retrofit.Builder()
                .client(builder.build())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(baseUrl)
                .build()
                .create(RegistrationApiService::class.java)
        }

        fun getSha256Hash(serverAddress : String): Single<String> =
            Single.fromCallable { hashPeerCertificates(serverAddress) }

        // Concatenates "sha256/<base64>" of each peer certificate's public key
        private fun hashPeerCertificates(serverAddress : String) : String {
            // Only the host is kept, so any port or path in serverAddress is ignored and the
            // socket always targets port 443.
            val host = Uri.parse(serverAddress).host
            val socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
            return try {
                val sslSocket = socketFactory.createSocket(host, 443) as SSLSocket
                // use closes the socket after the handshake, once the certificate chain has been
                // read from the session.
                val cert = sslSocket.use { it.startHandshake(); it.session.peerCertificates }
                val hash = StringBuilder()
                cert.forEach {
                    it.let { certificate ->
                        val hashPublicKey = MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded)
                        // Base64.DEFAULT ends each encoding with a newline, so two certificates
                        // give two sha256/ entries with only that newline between them.
                        val encodedHash = String(Base64.encode(hashPublicKey, Base64.DEFAULT))
                        hash.append("sha256/$encodedHash")
                    }
                }
                hash.toString()
            } catch (e: IOException) {
                // Any IOException, including a failed handshake, makes the Single emit an empty
                // string instead of an error.
                e.printStackTrace()
                ""
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                ""
            }
        }
    }
}
