package br.com.tortador.mplayer.logs

import android.content.Context
import android.util.Log

import br.com.tortador.mplayer.model.LogRequest
import br.com.tortador.mplayer.network.RetrofitClient
import br.com.tortador.mplayer.storage.StorageManager
import br.com.tortador.mplayer.util.DeviceUtils
import br.com.tortador.mplayer.util.HardwareUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * LogManager é responsável por:
 * - Consolidar eventos de exibição (via log enxuto)
 * - Enviar logs ao backend
 * - Manter histórico local até confirmação
 * - Desacoplar reprodução da operação de rede
 */
class LogManager(
    private val context: Context,
    private val storageManager: StorageManager
) {

    private val TAG = "LOG_MANAGER"
    /**
     * Guards against overlapping sends; it is reset in finally, even on early return or failure.
     */
    private val isSending = AtomicBoolean(false)

    // O LogManager possui seu próprio escopo de Coroutine
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Registra a linha de log bruta no formato:
     * log_id|timestamp|ponto_id|titulo|tipo|midia_id|campanha_id
     */
    fun registrarLinha(linha: String) {
        // Stored as given; it must hold the seven pipe-separated fields that enviarLogsInterno
        // parses.
        storageManager.salvarLogExibicao(linha)
        Log.d(TAG, "📝 LOG REGISTRADO LOCALMENTE: $linha")
    }

    /**
     * Lógica de envio com unificação de Telemetria e proteção contra duplicidade.
     */
    suspend fun enviarLogsInterno(hardware_id: String) {

        // PROTEÇÃO CONTRA CHAMADA DUPLICADA
        if (!isSending.compareAndSet(false, true)) {
            Log.w(TAG, "⏳ ENVIO EM ANDAMENTO - IGNORANDO CHAMADA DUPLICADA")
            return
        }

        try {
            val logsBrutos = storageManager.carregarLogs()
            if (logsBrutos.isEmpty()) {
                Log.d(TAG, "⚠️ NENHUM LOG PARA ENVIAR")
                // This return still runs finally, so the guard is released.
                return
            }

            Log.d(TAG, "📦 PREPARANDO ENVIO DE ${logsBrutos.size} LOGS")

            // Conversão de formato bruto para objetos enviados ao backend
            val logsConvertidos = logsBrutos.mapNotNull { linha ->
                val p = linha.split("|")
                // Lines with fewer than seven fields are skipped; extra fields are ignored.
                if (p.size < 7) return@mapNotNull null

                // A timestamp that cannot be parsed is replaced by the current time. Formatting
                // uses the device time zone, e.g. 0 gives "1970-01-01 00:00:00" under UTC.
                val timestamp = p[1].toLongOrNull() ?: System.currentTimeMillis()
                val dataHora = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(Date(timestamp))

                mapOf(
                    "log_id" to p[0],
                    "data_hora_exibicao" to dataHora,
                    "ponto_midia_id" to p[2],
                    "titulo" to p[3],
                    "tipo" to p[4],
                    "midia_id" to p[5],
                    "campanha_id" to p[6]
                )
            }

            // Coleta de telemetria
            val telemetriaMap = HardwareUtils.coletarDados(context).toMutableMap()
            // FORÇA O IP LOCAL REAL FORNECIDO PELO UTILITÁRIO
            val ipAtual = DeviceUtils.getIpAddress()
            // Overrides any ip_local value returned by coletarDados.
            telemetriaMap["ip_local"] = ipAtual
            
            Log.d(TAG, "🔍 IP CAPTURADO PARA TELEMETRIA: ${telemetriaMap["ip_local"]}")

            val payload = LogRequest(
                hardware_id = hardware_id,
                logs = logsConvertidos,
                telemetria = telemetriaMap
            )

            val api = RetrofitClient.create(context)
            Log.d(TAG, "🌐 ENVIANDO ${logsConvertidos.size} LOGS PARA O BACKEND...")

            // hardware_id goes both as a call argument and inside the payload.
            val response = api.storeLogs(hardware_id, payload)

            // Only the lines sent are cleared, and only after a successful HTTP response; a failure
            // keeps them for the next attempt, and lines stored during the send stay for the next.
            if (response.isSuccessful) {
                Log.d(TAG, "✅ LOGS ENVIADOS COM SUCESSO. LIMPANDO ARQUIVO LOCAL.")
                storageManager.limparLogsExibicao(logsBrutos.size)
            } else {
                Log.e(TAG, "❌ FALHA NO ENVIO DO LOG | HTTP ${response.code()}")
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ ERRO CRÍTICO AO ENVIAR LOGS", e)
        } finally {
            // Libera o bloqueio para permitir novos envios
            isSending.set(false)
            Log.d(TAG, "🔓 CICLO DE LOG FINALIZADO")
        }
    }

    /**
     * Gatilho manual disparado externamente
     */
    fun enviarManual(hardware_id: String) {
        // The send runs on the manager's own IO scope, so callers do not wait for the network.
        scope.launch {
            enviarLogsInterno(hardware_id)
        }
    }
}
