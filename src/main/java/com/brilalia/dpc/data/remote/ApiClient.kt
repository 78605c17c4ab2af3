package com.brilalia.dpc.data.remote

import android.content.Context
import com.brilalia.dpc.data.local.SecurePreferences
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Singleton HTTP client for the backend.
 *
 * All requests use HTTPS with certificate pinning.
 * The base URL is configurable via [setBaseUrl].
 */
object ApiClient {

    @Volatile
    private var apiService: PandoraApiService? = null

    @Volatile
    private var baseUrl: String = "https://backend.example/"

    /**
     * Epoch milliseconds of the most recent successful HTTP response.
     * Updated by an OkHttp application interceptor in [okHttpClient].
     */
    @Volatile
    var lastSuccessAtMs: Long = 0L
        internal set

    private val moshi: Moshi by lazy {
        Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()
    }

    // ---- Certificate Pinning ----
    private const val PINNED_HOST = "backend.example"

    /**
     * SPKI SHA-256 pins: connections to [PINNED_HOST] are trusted only when
     * the presented certificate chain contains one of these public keys.
     *
     * To regenerate a pin:
     *   openssl s_client -connect backend.example:443 -showcerts < /dev/null 2>/dev/null \
     *     | openssl x509 -pubkey -noout \
     *     | openssl pkey -pubin -outform der \
     *     | openssl dgst -sha256 -binary | openssl enc -base64
     */
    private val certificatePinner: CertificatePinner by lazy {
        // Pins bind only the exact host PINNED_HOST, so a base URL on another host connects
        // without pinning. A handshake to PINNED_HOST fails unless some key in the presented chain
        // matches one of these.
        CertificatePinner.Builder()
            .add(PINNED_HOST, "sha256/brzvtCELCIZUo4sD/qPX0ccRtPsd3DY6RfmxpOU9oB4=")
            .add(PINNED_HOST, "sha256/sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=")
            .add(PINNED_HOST, "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=")
            .add(PINNED_HOST, "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=")
            .build()
    }

    internal val okHttpClient: OkHttpClient by lazy {
        // Request lines and headers only: bodies carry the enrollment token and the returned
        // device token, which also comes back in the x-device-token header.
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.HEADERS
            redactHeader("Authorization")
            redactHeader("x-device-token")
        }

        // Application-level interceptor stamps lastSuccessAtMs on every
        // 2xx response.
        val successStampInterceptor = Interceptor { chain ->
            val response = chain.proceed(chain.request())
            // isSuccessful means a 2xx code. Other codes, and exceptions thrown by proceed, leave
            // the stamp unchanged.
            if (response.isSuccessful) {
                lastSuccessAtMs = System.currentTimeMillis()
            }
            response
        }

        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .certificatePinner(certificatePinner)
            .addInterceptor(loggingInterceptor)
            .addInterceptor(successStampInterceptor)
            .build()
    }

    fun getService(context: Context? = null): PandoraApiService {
        // Lazy initialization with configurable URL from SecurePreferences
        context?.let {
            // Any exception from reading preferences or switching the URL is swallowed, and the
            // previously built service, if any, is returned.
            try {
                val prefs = SecurePreferences.getInstance(it)
                val stableUrl = prefs.backendUrl
                if (!stableUrl.isNullOrBlank()) {
                    setBaseUrl(stableUrl)
                }
            } catch (_: Exception) {}
        }
        
        // Double-checked locking: the unsynchronized read returns the cached service, and the
        // second check under the lock stops concurrent first callers from building two instances.
        return apiService ?: synchronized(this) {
            apiService ?: createRetrofit(baseUrl)
                .create(PandoraApiService::class.java)
                .also { apiService = it }
        }
    }

    fun setBaseUrl(newBaseUrl: String) {
        synchronized(this) {
            val url = if (newBaseUrl.endsWith("/")) newBaseUrl else "$newBaseUrl/"
            // The service is rebuilt only on change, so repeated getService(context) calls that
            // read an unchanged stored URL keep the same instance.
            if (url != baseUrl) {
                baseUrl = url
                apiService = createRetrofit(url)
                    .create(PandoraApiService::class.java)
            }
        }
    }

    private fun createRetrofit(url: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(url)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }
}
