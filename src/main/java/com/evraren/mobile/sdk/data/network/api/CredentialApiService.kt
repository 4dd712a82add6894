/*
 * Declares the credential server calls, each taking its full relative path per call, most sending
 * a SessionId header and some an Authorization header too; results arrive as RxJava 3 Single or
 * Completable. create builds an OkHttp client with fixed timeouts, pinned certificates and an
 * interceptor that records the server's Date header with a local monotonic clock reading in shared
 * preferences. It then wraps that client in a Retrofit proxy using Gson conversion.
 */
package com.evraren.mobile.sdk.data.network.api

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

import com.evraren.mobile.sdk.data.CertificatePinningData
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
import com.evraren.mobile.sdk.data.network.response.credential.LockTasksResponse

import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

import java.util.concurrent.TimeUnit

import okhttp3.CertificatePinner
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

internal interface CredentialApiService {

    /**
     * Only a body is sent here; no SessionId or Authorization header is attached.
     */
    @Headers("Content-Type: application/json")
    @POST("{url}")
    fun createSession(@Path("url", encoded = true) url: String, @Body request: CreateSessionRequest): Single<CreateSessionResponse>

    /**
     * Completable only signals success or failure; any response body is not handed to the caller.
     */
    @GET("{url}")
    fun killSession(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String): Completable

    @POST("{url}")
    fun createSilentAuthorizerLink(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String): Single<CreateSilentAuthorizerLinkResponse>

    @GET("{url}")
    fun getLockTasks(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String, @Header("Authorization") authorization: String): Single<LockTasksResponse>

    @GET("{url}")
    fun getKeyPacket(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String, @Header("Authorization") authorization: String): Single<KeyPacketResponse>

    @POST("{url}")
    fun manageLockLogPacket(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String, @Header("Authorization") authorization: String, @Body request: ManageLockLogPacketRequest): Completable

    @Headers("Content-Type: application/json")
    @POST("{url}")
    fun setKeyProgramming(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String, @Header("Authorization") authorization: String, @Body request: SetKeyProgrammingRequest): Completable

    @Headers("Content-Type: application/json")
    @POST("{url}")
    fun manageKeyProgrammed(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String, @Header("Authorization") authorization: String, @Body request:SetKeyProgrammingRequest): Single<ResponseBody>

    @GET("{url}")
    fun getLockGroupProgrammingPackets(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String, @Header("Authorization") authorization: String): Single<LockGroupProgrammingPacketResponse>

    /**
     * Two overloads share this name; this one omits Authorization, the next one adds it, with
     * path, session header and body otherwise the same.
     */
    @Headers("Content-Type: application/json")
    @POST("{url}")
    fun getLockProgrammingPackets(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String, @Body request: GetLockProgrammingPacketsRequest): Single<CachedLockTasksResponse>

    @Headers("Content-Type: application/json")
    @POST("{url}")
    fun getLockProgrammingPackets(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String, @Header("Authorization") authorization: String, @Body request: GetLockProgrammingPacketsRequest): Single<CachedLockTasksResponse>

    /**
     * Carries the session header only, without Authorization.
     */
    @POST("{url}")
    fun setBlackListReceived(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String, @Body request: BlackListReceivedRequest): Completable

    @POST("{url}")
    fun manageLockProgrammingPacket(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String, @Header("Authorization") authorization: String, @Body request: ManageLockProgrammingPacketRequest): Completable

    @Headers("Content-Type: application/json")
    @POST("{url}")
    fun isKeyProgrammingPacketValid(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String, @Body request:IsKeyProgrammingPacketValidRequest): Single<IsKeyProgrammingPacketValidResponse>

    @Headers("Content-Type: application/json")
    @POST("{url}")
    fun setLockTaskReceived(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String, @Header("Authorization") authorization: String, @Body request: LockTasksReceivedRequest): Completable

    @GET("{url}")
    fun getPhoneTasks(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String): Single<GetPhoneTasksResponse>

    @Headers("Content-Type: application/json")
    @POST("{url}")
    fun getUrl(@Path("url", encoded = true) url: String, @Body request: GetUrlRequest): Single<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("{url}")
    fun linkToAuthorizerKeyId(@Path("url", encoded = true) url: String, @Header("SessionId") sessionId: String, @Header("Authorization") authorization: String): Single<LinkToAuthorizerKeyIdResponse>

    companion object {

        // Forwards a rebuilt copy of the request and, when the response carries a Date header,
        // stores that text under serverDate with SystemClock.elapsedRealtime() under
        // elapsedRealTime. A reader can then estimate server time as the stored date plus the
        // elapsed time since: a date saved at 10,000 ms and read at 25,000 ms puts the server
        // about 15 s past the stored date. Without a Date header nothing is written and earlier
        // values stay.
        private fun saveServerDate (sharedPrefs: SharedPreferences, chain :Interceptor.Chain) : Response {
            val request = chain.request()
            val newRequest = request.newBuilder().build()
            val response = chain.proceed(newRequest)
            val date = response.header("Date")
            // Both keys go into one edit, so apply() commits them together and they never describe
            // different responses.
            with(sharedPrefs.edit()) {
                if(date != null) {
                    // elapsedRealtime counts from boot and ignores wall-clock changes, so changing
                    // the device time does not skew the pair.
                    putLong("elapsedRealTime", SystemClock.elapsedRealtime())
                    putString("serverDate", date)
                    apply()
                }
            }
            // The response is returned unchanged whether or not a date was saved.
            return response
        }

        fun create(okHttpBuilder: OkHttpClient.Builder, baseUrl:HttpUrl, context: Context,
                   certificatePinningList: List<CertificatePinningData>): CredentialApiService {
            // The same preferences file that saveServerDate writes; MODE_PRIVATE limits it to this
            // app.
            val sharedPrefs = context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE)

            /**
             * Config OkHttpClient timeouts
             */
            val okHttpClient: OkHttpClient.Builder = OkHttpClient.Builder()
            okHttpClient.connectTimeout(15, TimeUnit.SECONDS)
            // Reads may take up to 60 s, four times the 15 s allowed for connecting and writing.
            okHttpClient.readTimeout(60, TimeUnit.SECONDS)
            okHttpClient.writeTimeout(15, TimeUnit.SECONDS)

            val certBuilder = CertificatePinner.Builder()
            certificatePinningList.forEach { certBuilder.add(it.serverDomain, it.sha256Hash) }

            // As an application interceptor it runs once per call and sees the final response
            // after any redirects.
            okHttpClient.addInterceptor { chain ->
                saveServerDate(sharedPrefs, chain)
            }
            // An empty pinning list yields a pinner without pins, so no certificate pinning is
            // enforced.
            val client = okHttpClient.certificatePinner(certBuilder.build()).build()

            return Retrofit.Builder()
                    .client(client)
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(baseUrl)
                    .build()
                    .create(CredentialApiService::class.java)
        }
    }
}
