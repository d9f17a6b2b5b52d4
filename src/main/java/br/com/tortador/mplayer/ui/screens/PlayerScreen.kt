/*
 * Builds the full-screen player: a black box splits its space between the brand bar and a content
 * area according to the rotation angle, then overlays debug and download information when the
 * config turns debug on. PlayerScreen observes the controller's current media type and passes it,
 * with the playlist item and config, to RenderConteudo. RenderConteudo chooses between the waiting
 * screen and the video, image or web view component. The same RenderConteudo call appears in all
 * four layout branches, so any change to its arguments must be repeated in each of them.
 */
package br.com.tortador.mplayer.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import br.com.tortador.mplayer.download.DownloadManager
import br.com.tortador.mplayer.download.DownloadStatus
import br.com.tortador.mplayer.engine.MediaType
import br.com.tortador.mplayer.engine.PlayerController
import br.com.tortador.mplayer.model.ConfigModel
import br.com.tortador.mplayer.model.DebugInfo
import br.com.tortador.mplayer.model.PlaylistItem
import br.com.tortador.mplayer.ui.components.AguardandoConteudo
import br.com.tortador.mplayer.ui.components.BarraMarca
import br.com.tortador.mplayer.ui.components.DebugBar
import br.com.tortador.mplayer.ui.components.ImageComponent
import br.com.tortador.mplayer.ui.components.VideoComponent
import br.com.tortador.mplayer.ui.components.WebViewComponent

@Composable
fun PlayerScreen(
    playerController: PlayerController,
    item: PlaylistItem?,
    downloadManager: DownloadManager,
    debugInfo: DebugInfo?,
    config: ConfigModel?,
    itemTimeLeft: Long,
    syncInterval: Int,
    downloadStatus: DownloadStatus?,
    aguardandoConteudo: Boolean,
    syncTimer: Long,
    grausRotacao: Float // Valor em graus (ex: 90.0f, 180.0f)
) {
    // collectAsState recomposes the screen whenever the controller's media type flow emits, which
    // is how moving to another item swaps the component shown.
    val mediaType by playerController.currentMediaType.collectAsState()
    // The screen size in dp comes from this configuration and reaches VideoComponent as its
    // container size, rather than the size of the weighted content box.
    val configuration = LocalConfiguration.current
    
    // Define se a barra deve ser vertical (esquerda/direita) ou horizontal (topo/baixo)
    val isVerticalBar = grausRotacao == 90.0f || grausRotacao == 270.0f

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        
        // The bar sits at the side only when the angle is exactly 90f or 270f, since these are
        // exact float comparisons; any other value, such as 45f, takes the Column branch.
        if (isVerticalBar) {
            // Layout Horizontal (Barra ao lado)
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Only 270f puts the content first, so within this Row any other angle places the
                // bar on the left.
                if (grausRotacao == 270.0f) {
                    // 270 graus: Conteúdo na ESQUERDA, Barra na DIREITA
                    Box(modifier = Modifier.weight(1f).fillMaxHeight().clipToBounds()) {
                        RenderConteudo(mediaType, playerController, item, grausRotacao, configuration, config, aguardandoConteudo)
                    }
                    BarraMarca(rotacao = grausRotacao)
                } else {
                    // 90 graus: Barra na ESQUERDA, Conteúdo na DIREITA
                    BarraMarca(rotacao = grausRotacao)
                    // weight(1f) gives the content every bit of the width that BarraMarca does not
                    // measure for itself, and clipToBounds keeps the content's drawing inside that
                    // box so it cannot spill over the bar.
                    Box(modifier = Modifier.weight(1f).fillMaxHeight().clipToBounds()) {
                        RenderConteudo(mediaType, playerController, item, grausRotacao, configuration, config, aguardandoConteudo)
                    }
                }
            }
        } else {
            // Layout Vertical (Barra em cima/baixo)
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Inside the Column, every angle other than 180f, including 0f and uncommon
                // values, gets the content above and the bar below.
                if (grausRotacao == 180.0f) {
                    // 180 graus: Barra no TOPO, Conteúdo EMBAIXO
                    BarraMarca(rotacao = grausRotacao)
                    Box(modifier = Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
                        RenderConteudo(mediaType, playerController, item, grausRotacao, configuration, config, aguardandoConteudo)
                    }
                } else {
                    // 0 graus: Conteúdo em CIMA, Barra em BAIXO
                    Box(modifier = Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
                        RenderConteudo(mediaType, playerController, item, grausRotacao, configuration, config, aguardandoConteudo)
                    }
                    BarraMarca(rotacao = grausRotacao)
                }
            }
        }

        // Barras de debug (topo) e download (base), exibidas apenas no modo debug
        if (config?.show_debug == true) {
            // When debugInfo is null, a placeholder DebugInfo still lets the bar render. Because
            // it is declared after the layout in the Box, it is drawn on top of the content.
            DebugBar(
                debug = debugInfo ?: DebugInfo("N/A", 0, 0, "none", 0),
                itemTimeLeft = itemTimeLeft,
                syncInterval = syncInterval,
                syncTimer = syncTimer,
                modifier = Modifier.align(Alignment.TopCenter)
            )

            // The download strip appears only when a status exists, and it is anchored to the
            // bottom edge over whatever is rendered there.
            downloadStatus?.let { status ->
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.75f))
                        .padding(10.dp)
                ) {
                    Text("Baixando ${status.nome} - ${status.percentual}%", color = Color.White)
                }
            }
        }
    }
}

@Composable
fun RenderConteudo(
    mediaType: MediaType,
    playerController: PlayerController,
    item: PlaylistItem?,
    grausRotacao: Float,
    configuration: Configuration,
    config: ConfigModel?,
    aguardandoConteudo: Boolean
) {
    // The waiting flag takes precedence even when a media type is already set, and the title falls
    // back to "Aguardando..." when there is no item.
    if (aguardandoConteudo || mediaType == MediaType.NONE) {
        AguardandoConteudo(titulo = item?.titulo ?: "Aguardando...", rotacao = grausRotacao)
    } else {
        // NONE is already handled above, so any other MediaType value not listed below reaches the
        // else branch and draws nothing.
        when (mediaType) {
            MediaType.VIDEO -> {
                // With no config, video defaults to "landscape" orientation and a device rotation
                // of 0.
                val orientacao = config?.orientacao ?: "landscape"
                VideoComponent(
                    playerController = playerController,
                    grausRotacao = grausRotacao,
                    orientacao = orientacao,
                    containerWidth = configuration.screenWidthDp,
                    containerHeight = configuration.screenHeightDp,
                    rotacaoDispositivo = config?.rotacao ?: 0
                )
            }
            // Images are loaded from the item's url, while web content uses its localPath instead.
            MediaType.IMAGE -> ImageComponent(item?.url ?: "", grausRotacao)
            MediaType.WEBVIEW -> WebViewComponent(item?.localPath ?: "", grausRotacao)
            else -> {}
        }
    }
}
