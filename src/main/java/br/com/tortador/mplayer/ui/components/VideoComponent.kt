package br.com.tortador.mplayer.ui.components

import android.view.TextureView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import br.com.tortador.mplayer.engine.PlayerController

/**
 * Vídeo do ExoPlayer do PlayerController numa TextureView que preenche a caixa do conteúdo,
 * girada por grausRotacao como as imagens.
 */
@Composable
fun VideoComponent(
    playerController: PlayerController,
    grausRotacao: Float,
    orientacao: String,
    containerWidth: Int,
    containerHeight: Int,
    rotacaoDispositivo: Int
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { contexto -> TextureView(contexto).also { playerController.setVideoTextureView(it) } },
            modifier = modificadorRotacao(grausRotacao)
        )
    }
}
