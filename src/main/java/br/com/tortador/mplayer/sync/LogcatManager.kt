package br.com.tortador.mplayer.sync

import android.content.Context
import android.util.Log
import br.com.tortador.mplayer.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Envia o log do aparelho (logcat) ao painel a cada intervalo. Uma nova chamada de iniciar
 * substitui o loop em execução.
 */
class LogcatManager(private val context: Context) {

    private val TAG = "LOGCAT_MANAGER"
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null

    fun iniciar(hardwareId: String, intervalo: Int) {
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                delay(intervalo * 1000L)
                try {
                    // -t: só as linhas mais recentes do buffer
                    val processo = ProcessBuilder("logcat", "-d", "-t", "500").redirectErrorStream(true).start()
                    val texto = processo.inputStream.bufferedReader().use { it.readText() }
                    val resposta = RetrofitClient.create(context).enviarLogcat(hardwareId, mapOf("logs" to texto))
                    Log.d(TAG, "📤 Logcat enviado | HTTP ${resposta.code()}")
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Falha ao enviar logcat", e)
                }
            }
        }
    }

    fun parar() {
        job?.cancel()
    }
}
