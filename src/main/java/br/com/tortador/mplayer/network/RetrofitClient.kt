/*
 * Builds a new OkHttp client and Retrofit-backed ApiService on every call, reading the server URL
 * from AppConfig each time. A changed server choice therefore applies to the next call, and
 * nothing is kept between calls.
 */
package br.com.tortador.mplayer.network

import android.content.Context
import android.util.Log
import br.com.tortador.mplayer.config.AppConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    fun create(context: Context): ApiService {

        val baseUrl = AppConfig.getServerUrl(context) // <-- Usa o servidor escolhido
        Log.d("MPlayerLog", "SERVIDOR: $baseUrl")
        // BODY level writes full request and response bodies to logcat, including playlist and log
        // payloads.
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()


        // Retrofit throws in build() unless the base URL ends with "/", because the endpoint paths
        // are relative.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(ApiService::class.java)
    }
}
