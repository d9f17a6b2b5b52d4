package br.com.tortador.mplayer.commands

import android.content.Context
import android.content.Intent
import android.util.Log
import br.com.tortador.mplayer.MainActivity
import br.com.tortador.mplayer.storage.StorageManager

/**
 * Executa os comandos remotos recebidos no sync. Reiniciar o aparelho exige permissões de
 * sistema, então restart_device reabre o app pelo MainActivity numa tarefa nova e limpa.
 */
class CommandManager(
    private val context: Context,
    private val storageManager: StorageManager
) {

    fun processarComandos(restart_device: Boolean, reset_device: Boolean) {
        if (reset_device) {
            Log.d("COMMANDS", "🧹 reset_device recebido")
            // Apaga config, playlist hash, logs e a flag de ativação
            storageManager.limparTudo()
        }
        if (restart_device || reset_device) {
            Log.d("COMMANDS", "🔄 Reiniciando o app")
            val intent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            context.startActivity(intent)
        }
    }
}
