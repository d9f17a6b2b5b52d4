/*
 * Runs a repeating background loop that, for one hardware id, asks the backend for sync data,
 * saves and publishes the resulting configuration, passes any restart or reset commands on, and
 * then triggers a log upload. iniciar starts the loop on an IO scope and cancels any earlier loop
 * first; parar cancels it. Between cycles the loop counts down the configured interval one second
 * at a time through timeLeft. configState holds the latest configuration and is seeded from
 * storage at construction. An HTTP 404 or an inactive response deactivates the device through
 * ActivationManager.
 */
package br.com.tortador.mplayer.sync

import android.content.Context
import android.util.Log

import br.com.tortador.mplayer.activation.ActivationManager
import br.com.tortador.mplayer.commands.CommandManager
import br.com.tortador.mplayer.logs.LogManager
import br.com.tortador.mplayer.model.ConfigModel
import br.com.tortador.mplayer.network.RetrofitClient
import br.com.tortador.mplayer.storage.StorageManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncManager(
    private val context: Context,
    private val storage: StorageManager,
    private val commandManager: CommandManager,
    private val logManager: LogManager
) {
    private var job: Job? = null
    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope, so iniciar can launch
     * a new loop after parar.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val syncMutex = Mutex()

    private val _timeLeft = MutableStateFlow(0L)
    val timeLeft = _timeLeft.asStateFlow()

    // Configuração exposta como StateFlow para que a UI reaja a mudanças
    private val _configState = MutableStateFlow(storage.lerConfig())
    val configState = _configState.asStateFlow()

    companion object { private var instanceCount = 0 }

    init {
        instanceCount++
        Log.e("SYNC_DEBUG", "💥 INSTÂNCIA DO SYNC_MANAGER CRIADA! Contador atual: $instanceCount")
    }

    fun iniciar(hardwareId: String) {
        job?.cancel()
        job = scope.launch {
            Log.d("SYNC_DEBUG", "🚀 SyncManager iniciado. Disparando primeiro ciclo agora.")
            while (isActive) {
                // The mutex keeps sync rounds from overlapping. executarSync catches its own
                // exceptions, so a failed round does not end the loop.
                syncMutex.withLock { executarSync(hardwareId) }

                // Lê o intervalo da configuração atual
                val intervalo = _configState.value?.sync_interval?.toLong() ?: 650L
                Log.d("SYNC_DEBUG", "🔍 Intervalo lido do Storage: $intervalo segundos")

                // Força um tempo mínimo de 5s entre ciclos
                val tempoEspera = if (intervalo < 5L) 5L else intervalo

                var segundosRestantes = tempoEspera
                while (segundosRestantes > 0 && isActive) {
                    _timeLeft.value = segundosRestantes
                    delay(1000)
                    segundosRestantes--
                }
                _timeLeft.value = 0
            }
        }
    }

    private suspend fun executarSync(hardwareId: String) {
        try {
            Log.d("SYNC_DEBUG", "📤 ENVIANDO REQUEST DE SYNC PARA O BACKEND...")
            val api = RetrofitClient.create(context)
            val response = api.syncApp(hardwareId, 100)
            if (!response.isSuccessful) {
                Log.e("SYNC_DEBUG", "❌ Erro HTTP na rede: ${response.code()}")
                // Only a 404 deactivates the device; other HTTP errors just end this round, and
                // the next cycle tries again.
                if (response.code() == 404) ActivationManager.desativarDispositivo(context)
                return
            }

            val body = response.body() ?: return
            if (body.ativo == false) { ActivationManager.desativarDispositivo(context); return }

            // The base is the response config, else the stored one, else a default ConfigModel.
            // When the response has a config, each copied field falls back to that same config's
            // value, so the result equals it except that a null rotacao becomes 0.
            val configAtual = body.config ?: storage.lerConfig() ?: ConfigModel()
            val novaConfig = configAtual.copy(
                orientacao = body.config?.orientacao ?: configAtual.orientacao,
                sync_interval = body.config?.sync_interval ?: configAtual.sync_interval,
                log_interval = body.config?.log_interval ?: configAtual.log_interval,
                show_toolbar = body.config?.show_toolbar ?: configAtual.show_toolbar,
                show_debug = body.config?.show_debug ?: configAtual.show_debug,
                show_clock = body.config?.show_clock ?: configAtual.show_clock,

                // Rotação vem da resposta; sem config na resposta, volta a 0
                rotacao = body.config?.rotacao ?: 0
            )

            storage.salvarConfig(novaConfig)
            _configState.value = novaConfig

            body.comandos?.let { commandManager.processarComandos(it.restart_device, it.reset_device) }

            Log.d("SYNC_DEBUG", "✅ SYNC FINALIZADO - Resposta processada com ROTAÇÃO: ${novaConfig.rotacao}")
            // Log upload runs only when the round gets this far; early returns and caught
            // exceptions skip it.
            logManager.enviarLogsInterno(hardwareId)
        } catch (e: Exception) { Log.e("SYNC_DEBUG", "❌ Erro fatal no Sync", e) }
    }

    fun parar() {
        Log.d("SYNC_DEBUG", "🛑 SyncManager parado")
        // Only the loop is cancelled; the scope stays alive, so iniciar can start a new loop.
        job?.cancel()
    }
}
