/*
 * Declares two authorizer POST calls, activate and verify, whose whole relative path is passed per
 * call, plus a factory that builds their client. create adds an interceptor that appends the
 * JWT-bearer grant_type query parameter to each outgoing request and pins certificates from the
 * given list. It then returns a Retrofit proxy that yields RxJava 3 Single results and converts
 * bodies with Gson.
 */
package com.evraren.mobile.sdk.data.network.api

import com.evraren.mobile.sdk.data.CertificatePinningData
import com.evraren.mobile.sdk.data.network.request.ActivateAccountRequest
import com.evraren.mobile.sdk.data.network.response.authorizer.ActivationResponse
import com.evraren.mobile.sdk.data.network.response.authorizer.VerifyResponse

import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory

import io.reactivex.rxjava3.core.Single

import okhttp3.CertificatePinner
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface AuthorizerApiService {

    /**
     * encoded = true keeps slashes in url as path separators instead of escaping them, so a
     * multi-segment path resolves against baseUrl.
     */
    @POST("{url}")
    fun activate(@Path("url", encoded = true) url: String, @Body request: ActivateAccountRequest): Single<ActivationResponse>

    @POST("{url}")
    fun verify(@Path("url", encoded = true) url: String, @Query("assertion") accessToken: String): Single<VerifyResponse>

    companion object {

        fun create(okHttpBuilder: OkHttpClient.Builder, baseUrl:HttpUrl,
                   certificatePinningList: List<CertificatePinningData>): AuthorizerApiService {
            // Every request through this client gains grant_type, activate included, not only
            // verify with its assertion.
            val addGrantTypeInterceptor = Interceptor { chain: Interceptor.Chain ->

                val newUrl = chain.request().url.newBuilder()
                        .addQueryParameter("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer")
                        .build()

                val newRequest = chain.request().newBuilder()
                        .url(newUrl)
                        .build()

                chain.proceed(newRequest)
            }

            val certBuilder = CertificatePinner.Builder()
            certificatePinningList.forEach { certBuilder.add(it.serverDomain, it.sha256Hash) }

            // The caller's builder is changed in place, so it keeps this interceptor and pinner
            // after create returns.
            val client = okHttpBuilder
                    .addInterceptor(addGrantTypeInterceptor)
                    .certificatePinner(certBuilder.build())
                    .build()

            return Retrofit.Builder()
                    .client(client)
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(AuthorizerApiService::class.java)
        }
    }
}
