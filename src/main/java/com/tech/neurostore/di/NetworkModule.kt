/*
 * Registers Koin factories for an OkHttpClient and for two Retrofit APIs that get that client
 * through get(). Because each entry is a factory, every injection builds a new client and a new
 * Retrofit instance instead of sharing one. Both APIs use the same timeouts, headers and Gson
 * converter and differ only in base URL. Each base URL is read from a system property, with a
 * default used when the property is not set.
 */
package com.tech.neurostore.di

import android.os.Build
import android.util.Log

import com.tech.neurostore.data.network.api.NeuroshopApi
import com.tech.neurostore.data.network.api.TouchcardApi

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import org.koin.dsl.module

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val networkModule = module {
    factory { provideHttpClient() }
    factory { provideNeuroshopApi(get()) }
    factory { provideTouchcardApi(get()) }
}

/**
 * These are getters, so each Retrofit build reads the property again, and a property set before
 * injection takes effect.
 */
private val BASE_FRIDGE_URL: String get() = System.getProperty("neurostore.api.url", "https://api.shop.example/")
private val BASE_TOUCHCARD_URL: String get() = System.getProperty("neurostore.cards.url", "https://cards.service.example/")

/**
 * Both values are in seconds, because the builder below applies them with TimeUnit.SECONDS.
 */
private const val CONNECT_TIMEOUT = 45L
private const val READ_TIMEOUT = 45L

private const val APP_VERSION = "1.3.2"

fun provideHttpClient(): OkHttpClient {
    val logger = HttpLoggingInterceptor()
    // At Level.NONE the interceptor passes every call through without logging anything.
    logger.level = HttpLoggingInterceptor.Level.NONE

    // This produces "QRPay/1.3.2 (MODEL; Android RELEASE)", where MODEL and RELEASE are filled in
    // with the device's Build values.
    val userAgent = String.format(
        "QRPay/%s (%s; Android %s)",
        APP_VERSION,
        Build.MODEL,
        Build.VERSION.RELEASE
    )

    Log.d("USER", userAgent)

    return OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .addInterceptor(logger)
        .addInterceptor(object : Interceptor {
            // header() replaces any existing value for that name, so every request through this
            // client carries exactly these Content-Type and User-Agent values.
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                    .newBuilder()
                    .header("Content-Type", "application/json")
                    .header("User-Agent", userAgent)
                    .build()
                return chain.proceed(request)
            }
        })
        .build()
}

/**
 * Retrofit requires the base URL to end with "/", which both defaults do.
 */
fun provideNeuroshopApi(client: OkHttpClient): NeuroshopApi =
    Retrofit.Builder()
        .baseUrl(BASE_FRIDGE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .client(client)
        .build()
        .create(NeuroshopApi::class.java)

/**
 * This is built the same way as provideNeuroshopApi, but it uses its own base URL and its own
 * Retrofit instance.
 */
fun provideTouchcardApi(client: OkHttpClient): TouchcardApi =
    Retrofit.Builder()
        .baseUrl(BASE_TOUCHCARD_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .client(client)
        .build()
        .create(TouchcardApi::class.java)
