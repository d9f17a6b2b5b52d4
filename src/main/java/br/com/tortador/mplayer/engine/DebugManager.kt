/*
 * Holds the latest playback debug snapshot as Compose state, so anything reading debugInfo redraws
 * when atualizar replaces it or limpar sets it back to null.
 */
package br.com.tortador.mplayer.engine

import androidx.compose.runtime.mutableStateOf

import br.com.tortador.mplayer.model.DebugInfo
import br.com.tortador.mplayer.model.PlaylistItem

class DebugManager {

    val debugInfo = mutableStateOf<DebugInfo?>(null)

    fun atualizar(
        item: PlaylistItem,
        index: Int,
        total: Int,
        timeLeft: Int,
        nomePonto: String
    ) {

        debugInfo.value =
            DebugInfo(

                nomeDoPonto = nomePonto,

                indiceAtual = index,

                totalItens = total,

                tipoMidia = item.tipo.replaceFirstChar {
                    // Only the first character is uppercased, so "video" shows as "Video" and an
                    // empty tipo stays empty.
                    it.uppercase()
                },

                segundosAtual = timeLeft
            )
    }

    fun limpar() {

        debugInfo.value = null
    }

}
