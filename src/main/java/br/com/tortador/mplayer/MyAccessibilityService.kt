package br.com.tortador.mplayer

import android.accessibilityservice.AccessibilityService
import android.util.Log
import android.view.accessibility.AccessibilityEvent

/**
 * Handles no events. It only logs when the system connects or interrupts the service.
 */
class MyAccessibilityService : AccessibilityService() {

    //  Chamado quando o serviço é ativado com sucesso pelo usuário
    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.d("MPlayerService", "Serviço de Acessibilidade Conectado!")
    }

    //  Chamado sempre que algo acontece na tela (cliques, janelas, etc.)
    // Nenhum evento é tratado aqui.
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {

    }

    //  Chamado se o serviço for interrompido pelo sistema
    override fun onInterrupt() {
        Log.d("MPlayerService", "Serviço Interrompido")
    }
}
