/*
 * Renders one line of debug text on a translucent black strip, built from DebugInfo plus the item
 * and sync counters passed in.
 */
package br.com.tortador.mplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.tortador.mplayer.model.DebugInfo

// Barra de debug no topo: ponto, item atual, tipo, tempo do item e contagem do sync
@Composable
fun DebugBar(debug: DebugInfo, itemTimeLeft: Long, syncInterval: Int, syncTimer: Long, modifier: Modifier) {
    // indiceAtual is zero-based, hence the +1. Index 0 of 2 items shows "Item 1/2", the form
    // PlayerTest waits for.
    Text(
        text = "${debug.nomeDoPonto} | Item ${debug.indiceAtual + 1}/${debug.totalItens} | ${debug.tipoMidia} | " +
            "${debug.segundosAtual}s (restam ${itemTimeLeft}s) | Sync em ${syncTimer}s de ${syncInterval}s",
        color = Color.White,
        modifier = modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.75f)).padding(10.dp)
    )
}
