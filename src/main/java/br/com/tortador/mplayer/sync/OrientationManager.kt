package br.com.tortador.mplayer.sync

import android.app.Activity
import android.content.pm.ActivityInfo

class OrientationManager(private val activity: Activity) {

    // "landscape" ou "portrait", sem diferenciar maiúsculas; outros valores não mudam nada
    fun aplicarOrientacao(orientacao: String) {
        when (orientacao.lowercase()) {
            "landscape" -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "portrait" -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
