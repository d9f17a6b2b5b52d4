package br.com.tortador.mplayer.activation

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import br.com.tortador.mplayer.ActivationActivity
import br.com.tortador.mplayer.model.DeviceModel
import br.com.tortador.mplayer.network.ApiService
import br.com.tortador.mplayer.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Process-wide singleton. One polling job, one navigation callback and one set of Compose states
 * are shared by every screen.
 */
object ActivationManager {

    private const val PREFS_NAME = "mplayer_prefs"
    private const val KEY_IS_ACTIVATED = "is_activated"
    private const val TAG = "ActivationManager"

    // Estado global para a UI
    val statusText = mutableStateOf("Verificando...")
    val activationCode = mutableStateOf("...")
    /**
     * Seconds left before the next poll, counting 30 down to 1. It is set to 0 once the device is
     * activated.
     */
    val timerCounter = mutableStateOf(30)

    private var job: Job? = null

    //  Callback de navegação
    var onDeviceActivated: (() -> Unit)? = null

    //  Verificação Síncrona Rápida
    // Chamada pela MainActivity e ActivationActivity para decidir a rota imediata
    fun isDispositivoAtivado(context: Context): Boolean {
        // A missing key reads as false, so a fresh install always starts on the activation screen.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_IS_ACTIVATED, false)
    }

    // Salva estado
    private fun salvarEstadoAtivacao(context: Context, ativo: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_IS_ACTIVATED, ativo).apply()
    }

    // Lógica de Monitoramento (Background)
    fun iniciarMonitoramento(context: Context) {

        // A cached activation navigates at once. Polling still starts so the server can confirm or
        // revoke it.
        if (isDispositivoAtivado(context)) {
            dispararNavegacao()
        }

        // Only one loop runs. A second call keeps the first job and the context that job captured.
        if (job?.isActive == true) {
            Log.d(TAG, "Monitoramento já está em execução.")
            return
        }

        // The job has its own scope, tied to no activity. It ends only on activation or
        // pararMonitoramento.
        job = CoroutineScope(Dispatchers.IO).launch {
            val api = RetrofitClient.create(context)
            val hardwareId = getHardwareId(context)

            while (isActive) {
                try {
                    Log.d(TAG, "Verificando status na API...")
                    val response = api.checarAtivacao(DeviceModel(hardwareId)).execute()

                    // A non-2xx reply changes nothing, and the loop just waits and retries.
                    if (response.isSuccessful) {
                        // A null body or a null ativo counts as not activated.
                        val estaAtivoNoServidor = response.body()?.ativo == true
                        val estaAtivoNoCache = isDispositivoAtivado(context)

                        // It navigates only when the cache was stale. This avoids a second launch
                        // when the cached check already routed to the player.
                        if (estaAtivoNoServidor) {
                            // SUCESSO: Servidor diz que está ativo
                            if (!estaAtivoNoCache) {
                                // Se cache desatualizado, avisa Main Thread
                                salvarEstadoAtivacao(context, true)
                                dispararNavegacao()
                            }
                            statusText.value = "Dispositivo Ativado!"
                            timerCounter.value = 0
                            // The job then completes, so a later iniciarMonitoramento starts a
                            // fresh loop.
                            break // Para o loop

                        } else {
                            // AGUARDANDO: Servidor diz que NÃO está ativo

                            //  Remove do cache para o usuário voltar para a tela de ativação
                            if (estaAtivoNoCache) {
                                // This only clears the flag and nothing navigates here. The next
                                // cached check routes to activation.
                                salvarEstadoAtivacao(context, false)
                            }

                            // Gera um novo código de ativação
                            gerarCodigoInterno(api, hardwareId)
                            statusText.value = "Aguardando ativação no painel"
                        }
                    }
                } catch (e: Exception) {
                    // Failures leave the cached flag untouched, so an activated device still
                    // routes to the player while offline.
                    statusText.value = "Offline. Tentando novamente..."
                    Log.e(TAG, "Erro de rede: ${e.message}")
                }

                // Contagem regressiva visual e delay
                for (i in 30 downTo 1) {
                    if (!isActive) break // Verificação extra se job foi cancelado
                    timerCounter.value = i
                    delay(1000)
                }
            }
        }
    }

    /**
     * The flag is cleared first so ActivationActivity's cached check does not bounce straight back
     * to the player.
     */
    fun desativarDispositivo(context: Context) {
        // 1. Erase the Disk/Prefs immediately
        salvarEstadoAtivacao(context, false)

        // 2. Trigger the Navigation (Back to Activation)
        abrirAtivacao(context)
    }

    /**
     * The callback is read when the Main post runs, not when it is queued. With no activity
     * registered it only logs.
     */
    private fun dispararNavegacao() {
        // Garante que a ação vá para a Main Thread (importante para UI)
        CoroutineScope(Dispatchers.Main).launch {
            onDeviceActivated?.invoke() ?: run {
                Log.e(TAG, "Erro: onDeviceActivated nulo")
            }
        }
    }

    private suspend fun gerarCodigoInterno(api: ApiService, hardwareId: String) {
        try {
            val response = api.gerarCodigo(DeviceModel(hardwareId)).execute()
            if (response.isSuccessful && response.body() != null) {
                // A body with a null codigo shows "ERRO".
                activationCode.value = response.body()?.codigo ?: "ERRO"
            }
        } catch (e: Exception) {
            statusText.value = "Falha ao gerar código."
        }
    }

    //  Navegação segura
    fun abrirAtivacao(context: Context) {
        // Verifica se o contexto já não é a Activity de ativação para evitar stack desnecessário
        if (context !is ActivationActivity) {
            // NEW_TASK is required when the context is not an Activity, such as the application
            // context.
            val intent = Intent(context, ActivationActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            context.startActivity(intent)
        }
    }

    fun getHardwareId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }

    //  Para o job de monitoramento, se houver
    fun pararMonitoramento() {
        // A blocking execute() already in flight finishes before cancellation takes effect.
        // Clearing job lets iniciarMonitoramento start anew.
        job?.cancel()
        job = null
    }
}
