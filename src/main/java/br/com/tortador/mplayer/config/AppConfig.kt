package br.com.tortador.mplayer.config

import android.content.Context

/**
 * Endereço do painel. Fica num arquivo de preferências próprio, fora de "mplayer_prefs",
 * para que o reset_device (StorageManager.limparTudo) não apague o servidor.
 */
object AppConfig {

    const val PREFS_SERVIDOR = "mplayer_servidor"
    const val KEY_SERVER_URL = "server_url"
    private const val SERVIDOR_PADRAO = "http://127.0.0.1:8000/"

    fun getServerUrl(context: Context): String {
        val url = context.getSharedPreferences(PREFS_SERVIDOR, Context.MODE_PRIVATE)
            .getString(KEY_SERVER_URL, null) ?: SERVIDOR_PADRAO
        // O Retrofit exige que a URL base termine em "/"
        return if (url.endsWith("/")) url else "$url/"
    }
}
