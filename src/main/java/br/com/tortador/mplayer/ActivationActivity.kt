/*
 * Gates the player behind activation: a set cached flag goes straight to the player, otherwise it
 * registers a callback on the shared ActivationManager, starts polling and shows the Compose
 * activation screen. When the server confirms activation, the callback opens PlayerActivity.
 * onDestroy clears the callback so the singleton drops this activity.
 */
package br.com.tortador.mplayer

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import br.com.tortador.mplayer.activation.ActivationManager
import br.com.tortador.mplayer.ui.screens.ActivationScreen
import br.com.tortador.mplayer.ui.theme.MPlayerTheme

class ActivationActivity : ComponentActivity() {

    companion object {
        private const val TAG = "MPlayerLog"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "DEBUG: ActivationActivity iniciada.")

        // 1. Verifica o cache rápido (mesma lógica do MainActivity)
        if (ActivationManager.isDispositivoAtivado(this)) {
            Log.d(TAG, "DEBUG: Dispositivo já ativado. Redirecionando sem carregar UI.")
            iniciarPlayer()
            return
        }

        // 2. Configura os ouvintes do gerenciador
        Log.d(TAG, "DEBUG: Iniciando monitoramento de ativação.")

        // Set before monitoring starts so a server confirmation always finds a handler.
        ActivationManager.onDeviceActivated = {
            Log.d(TAG, "DEBUG: Dispositivo ativado pelo servidor.")
            iniciarPlayer()
        }

        // Inicia o ping para a API
        ActivationManager.iniciarMonitoramento(applicationContext)

        // Exibe a interface
        setContent {
            MPlayerTheme {
                ActivationScreen()
            }
        }
    }

    private fun iniciarPlayer() {
        Log.d(TAG, "DEBUG: Abrindo PlayerActivity.")

        val intent = Intent(this, PlayerActivity::class.java).apply {
            // Clearing the task removes this screen, so Back from the player cannot return here.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        }
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "DEBUG: ActivationActivity destruída.")
        // Limpa a referência para permitir a coleta de lixo
        ActivationManager.onDeviceActivated = null
    }
}
