package br.com.tortador.mplayer

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import br.com.tortador.mplayer.activation.ActivationManager

/**
 * Launch router with no UI of its own. It picks PlayerActivity or ActivationActivity from the
 * cached flag alone, so the route never waits on the network.
 */
class MainActivity : ComponentActivity() {

    companion object {
        private const val TAG = "MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        //  1. Instala a Splash Screen ANTES do super.onCreate
        val splashScreen = installSplashScreen()

        //  2. Chama o super para carregar a estrutura da Activity
        super.onCreate(savedInstanceState)

        //  3. Não mantém a splash na tela: o destino é decidido logo abaixo,
        //     sem chamar 'setContent'.
        splashScreen.setKeepOnScreenCondition { false }

        // Monitoring starts here first, so ActivationActivity's later call finds the job running
        // and returns without starting a second loop.
        Log.d(TAG, "App iniciado - Redirecionamento rápido")

        // Garante que o monitor rode em background
        ActivationManager.iniciarMonitoramento(this)

        // Verifica e decide o destino instantaneamente
        if (ActivationManager.isDispositivoAtivado(this)) {
            Log.d(TAG, "Dispositivo ativado, indo para PlayerActivity")
            irParaActivity(PlayerActivity::class.java)
        } else {
            Log.d(TAG, "Dispositivo não ativado, indo para ActivationActivity")
            irParaActivity(ActivationActivity::class.java)
        }
    }

    /**
     * Used for both destinations. Back from either one exits the app rather than returning here.
     */
    private fun irParaActivity(clazz: Class<*>) {
        val intent = Intent(this, clazz).apply {
            //Garante que não fique preso na pilha de atividades
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        }
        startActivity(intent)
        finish()
    }

}
